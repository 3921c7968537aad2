/*
 * Holds string resource ids as mutable static ints that code turns into text with getString;
 * MainFragment reads the two tab titles from here. Every field is a plain int read by its name, so
 * changing a value changes which text every reader gets, and renaming a field means changing each
 * reference. The class is abstract and cannot be instantiated.
 */
package app.ui;

public abstract class StringIds {
	
	/**
	 * The fields are not final, so they are not compile-time constants and none of them can serve
	 * as a case label in a switch statement.
	 */
	public static int text7f0c0036 = 2131492918;
	public static int text7f0c0037 = 2131492919;
	public static int text7f0c0038 = 2131492920;
	public static int text7f0c003a = 2131492922;	
	public static int text7f0c003c = 2131492924;
	public static int text7f0c003d = 2131492925;
	public static int text7f0c003e = 2131492926;
	public static int text7f0c003f = 2131492927;
	public static int text7f0c0040 = 2131492928;
	public static int text7f0c0041 = 2131492929;
	public static int text7f0c0042 = 2131492930;
	public static int text7f0c0043 = 2131492931;
	public static int text7f0c0044 = 2131492932;
	public static int text7f0c0045 = 2131492933;
	public static int text7f0c0046 = 2131492934;
	public static int text7f0c0047 = 2131492935;
	public static int text7f0c0048 = 2131492936;
	public static int text7f0c0049 = 2131492937;
	public static int text7f0c004a = 2131492938;
	public static int text7f0c004b = 2131492939;
	public static int text7f0c004c = 2131492940;
	public static int text7f0c004d = 2131492941;
	public static int text7f0c004e = 2131492942;
	public static int text7f0c004f = 2131492943;
	public static int text7f0c0050 = 2131492944;
	public static int text7f0c0052 = 2131492946;
	
	public static int text7f0c0000 = 2131492864;
	public static int text7f0c0003 = 2131492867;
	public static int text7f0c0004 = 2131492868;
	public static int text7f0c0005 = 2131492869;	
	public static int text7f0c0006 = 2131492870;
	public static int text7f0c0007 = 2131492871;
	public static int text7f0c0018 = 2131492888;
	public static int text7f0c001f = 2131492895;
	public static int text7f0c0020 = 2131492896;
	public static int text7f0c0022 = 2131492898;
	public static int text7f0c0023 = 2131492899;
	public static int text7f0c0024 = 2131492900;
	public static int text7f0c0025 = 2131492901;
	public static int text7f0c0027 = 2131492903;
	public static int text7f0c0028 = 2131492904;
	public static int text7f0c0029 = 2131492905;
	public static int text7f0c002b = 2131492907;
	public static int text7f0c002d = 2131492909;
	public static int text7f0c002e = 2131492910;
	public static int text7f0c002f = 2131492911;
	public static int text7f0c0030 = 2131492912;
	public static int text7f0c0031 = 2131492913;
	public static int text7f0c0032 = 2131492914;
	public static int text7f0c0033 = 2131492915;
	public static int text7f0c0034 = 2131492916;
	public static int text7f0c0035 = 2131492917;
	
	public static int text7f0c0057 = 2131492951;
	public static int text7f0c0058 = 2131492952;
	public static int text7f0c0059 = 2131492953;
	/**
	 * MainFragment labels tab 1 with this; selecting that tab switches to Advanced mode and a
	 * TranspositionFragment.
	 */
	public static int advancedTabTitle = 2131492957;	
	/**
	 * Labels tab 0, which selects Basic mode and a DetailsFragment; MainFragment loads this mode
	 * first on every start.
	 */
	public static int basicTabTitle = 2131492958;
	public static int text7f0c005f = 2131492959;
	public static int text7f0c0060 = 2131492960;
	public static int text7f0c0061 = 2131492961;
	public static int text7f0c0062 = 2131492962;
	public static int text7f0c0063 = 2131492963;
	public static int text7f0c0064 = 2131492964;
	public static int text7f0c0065 = 2131492965;
	public static int text7f0c0066 = 2131492966;
	public static int text7f0c0067 = 2131492967;
	
	/**
	 * The named ids from here to serverErrorTitle take consecutive values one apart; each value
	 * appears once, since getString resolves purely by value and two fields sharing a value would
	 * give the same text.
	 */
	public static int defaultPlantName = 2131492968;
	public static int defaultServerAddr = 2131492969;
	public static int defaultServerPort = 2131492970;
	public static int defaultStartScreen = 2131492971;
	public static int defaultUserName = 2131492972;
	public static int defaultPassword = 2131492973;
	public static int serverReportedErrorMessage = 2131492974;
	public static int timeoutTitle = 2131492975;
	public static int noReplyMessage = 2131492976;
	public static int gmtPickerTitle = 2131492977;
	public static int labelGmtDiff = 2131492978;
	public static int labelPassword = 2131492979;
	public static int labelPlantName = 2131492980;
	public static int labelServerPort = 2131492981;
	public static int labelServerAddr = 2131492982;
	public static int labelStartScreen = 2131492983;
	public static int labelTimeout = 2131492984;
	public static int labelUserName = 2131492985;
	public static int connectingMessage = 2131492986;
	public static int builtInPlantDate = 2131492987;
	public static int enterTextTitle = 2131492988;
	public static int sessionClosedMessage = 2131492989;
	public static int serverUnreachableMessage = 2131492990;
	public static int connectionTitle = 2131492991;
	public static int communicationErrorTitle = 2131492992;
	public static int textRejectedMessage = 2131492993;
	public static int loginFailedTitle = 2131492994;
	public static int noSessionMessage = 2131492995;
	public static int wrongPasswordMessage = 2131492996;
	public static int unknownUserMessage = 2131492997;
	public static int loginFailedMessage = 2131492998;
	public static int screenErrorTitle = 2131492999;
	public static int screenOpenFailedMessage = 2131493000;
	public static int sendErrorTitle = 2131493001;
	public static int serverErrorTitle = 2131493002;
}
