/*
 * Holds two attribute resource ids as mutable static ints in an abstract class that cannot be
 * instantiated.
 */
package app.ui;

public abstract class AttrIds {

	public static int accentColor = 2130968625;
	public static int attrLayout = 2130968640;
}
