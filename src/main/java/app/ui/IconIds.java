/*
 * Holds drawable ids as mutable static ints; MenuAdapter picks the icon for each menu row from
 * these by row position.
 */
package app.ui;

public abstract class IconIds {
	
	public static int icon7f06004f = 2131099727;
	public static int icon7f060062 = 2131099746;
	public static int icon7f060081 = 2131099777;
	/**
	 * Used for row position 4; there is no fourth-item icon because row 3 shows a label and a
	 * value instead of an icon.
	 */
	public static int fifthItemIcon = 2131099780;
	public static int icon7f060086 = 2131099782;
	public static int thirdItemIcon = 2131099784;
	public static int firstItemIcon = 2131099785;
	public static int icon7f06008a = 2131099786;
	public static int seventhItemIcon = 2131099790;
	public static int sixthItemIcon = 2131099793;
	public static int icon7f060099 = 2131099801;
	public static int secondItemIcon = 2131099803;	
	
	public static int inputBackground = 2131099804;
	public static int pickerDivider = 2131099805;
	public static int dialogButtonBackground = 2131099806;
}
