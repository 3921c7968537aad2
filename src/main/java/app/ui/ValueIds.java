/*
 * Holds resource ids for stored values as mutable static ints in an abstract class that cannot be
 * instantiated; code reads each one by its field name.
 */
package app.ui;

public abstract class ValueIds {

	/**
	 * The values in this group rise in order, and gaps such as the one after value7f080008 are
	 * values with no field here.
	 */
	public static int value7f080000 = 2131230720;
	public static int value7f080001 = 2131230721;
	public static int value7f080002 = 2131230722;
	public static int value7f080003 = 2131230723;
	public static int value7f080004 = 2131230724;
	public static int value7f080005 = 2131230725;
	public static int value7f080006 = 2131230726;
	public static int value7f080007 = 2131230727;
	public static int value7f080008 = 2131230728;
	public static int value7f08000a = 2131230730;
	public static int value7f08000b = 2131230731;
	public static int value7f08000c = 2131230732;
	public static int value7f08000e = 2131230734;
	public static int value7f08000f = 2131230735;
	public static int value7f080010 = 2131230736;
	public static int value7f080011 = 2131230737;
	public static int value7f080012 = 2131230738;		
	
	/**
	 * The named ids from defaultId to defaultFavorite take consecutive values one apart,
	 * continuing straight after value7f080012.
	 */
	public static int defaultId = 2131230739;
	public static int defaultTimeout = 2131230740;
	public static int defaultGmtDiff = 2131230741;
	public static int defaultDevice = 2131230742;
	public static int defaultGpsDistance = 2131230743;
	public static int defaultNRow = 2131230744;
	public static int defaultDataSecurity = 2131230745;
	public static int defaultDeviceType = 2131230746;
	public static int defaultFavorite = 2131230747;
}
