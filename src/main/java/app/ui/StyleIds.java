/*
 * Holds one style resource id as a mutable static int in an abstract class.
 */
package app.ui;

public abstract class StyleIds {

	public static int progressDialogTheme = 2131558515;
}
