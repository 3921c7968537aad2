/*
 * Holds raw resource ids as mutable static ints; WebFragment reads the Advanced, Basic, Data,
 * Default, General, Home and Terms ids as page text chosen by AppState.mode.
 */
package app.ui;

public abstract class RawIds {
	
	public static int rawAdvanced = 2131427328;
	public static int rawBasic = 2131427329;
	public static int rawData = 2131427330;
	public static int raw7f0b0003 = 2131427331;
	public static int raw7f0b0004 = 2131427332;
	public static int rawDefault = 2131427333;
	public static int rawGeneral = 2131427334;
	public static int rawHome = 2131427335;
	public static int rawTerms = 2131427336;
	public static int raw7f0b0009 = 2131427337;
	
	public static int createScript = 2131427338;
	public static int dropScript = 2131427339;
	public static int insertSetupScript = 2131427340;
}
