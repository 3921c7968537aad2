/*
 * Holds view ids as mutable static ints passed to findViewById and to fragment transactions. Of
 * the ids used here, container is the view group whose fragment MainFragment and WebFragment
 * replace, pager and webView are looked up by those fragments in their inflated views, and
 * labelText, valueText and iconImage are looked up by MenuAdapter in each row. findViewById
 * returns null when the id is not in the searched layout, so each id must match the layout it is
 * searched in.
 */
package app.ui;

public abstract class ViewIds {
	
	public static int view7f070041 = 2131165249;
	public static int view7f070043 = 2131165251;
	public static int view7f070047 = 2131165255;
	/**
	 * MainFragment finds this in the view it inflates from layoutList.
	 */
	public static int pager = 2131165256;
	public static int view7f07004d = 2131165261;
	public static int view7f07004e = 2131165262;
	public static int view7f07004f = 2131165263;
	public static int view7f070050 = 2131165264;
	public static int view7f070051 = 2131165265;
	public static int view7f070052 = 2131165266;
	public static int view7f07005e = 2131165278;
	public static int view7f070065 = 2131165285;
	public static int view7f070067 = 2131165287;
	public static int view7f070068 = 2131165288;
	public static int view7f070069 = 2131165289;
	public static int view7f07006a = 2131165290;
	public static int view7f07006b = 2131165291;
	public static int view7f07006c = 2131165292;
	public static int view7f07006d = 2131165293;
	/**
	 * MenuAdapter looks this up in both row layouts, so both must contain a view with this id,
	 * while valueText is searched only in layoutValueItem and iconImage only in layoutItem.
	 */
	public static int labelText = 2131165303;
	public static int valueText = 2131165306;
	/**
	 * WebFragment searches for this in the view inflated from layoutWeb on each start.
	 */
	public static int webView = 2131165307;
	
	public static int view7f070001 = 2131165185;
	public static int view7f070002 = 2131165186;
	public static int view7f07000a = 2131165194;
	public static int view7f07000c = 2131165196;
	public static int view7f070012 = 2131165202;
	public static int view7f070013 = 2131165203;
	public static int view7f070019 = 2131165209;
	/**
	 * Target of every replace call shown: MainFragment puts a DetailsFragment or
	 * TranspositionFragment here, and WebFragment's back key puts a PlantListFragment here, so a
	 * view with this id must be on screen when those transactions run.
	 */
	public static int container = 2131165212;
	public static int view7f07001f = 2131165215;
	public static int view7f070023 = 2131165219;
	public static int view7f070025 = 2131165221;
	public static int view7f070026 = 2131165222;
	public static int view7f070027 = 2131165223;
	public static int view7f070028 = 2131165224;
	public static int view7f070029 = 2131165225;
	public static int view7f07002a = 2131165226;
	public static int view7f07002b = 2131165227;
	public static int view7f070030 = 2131165232;
	public static int view7f070036 = 2131165238;
	public static int view7f070037 = 2131165239;
	public static int view7f070039 = 2131165241;
	public static int iconImage = 2131165243;
	public static int view7f07003d = 2131165245;
	public static int view7f07003e = 2131165246;
	public static int view7f07003f = 2131165247;
	public static int view7f070040 = 2131165248;
	
	/**
	 * The named ids from rowNumberText onward take consecutive values one apart, following
	 * webView's value; a new id must not reuse a listed value, or findViewById would match both
	 * names to one view.
	 */
	public static int rowNumberText = 2131165308;
	public static int gmtDiffPicker = 2131165309;
	public static int autoRadio = 2131165310;
	public static int orientationGroup = 2131165311;
	public static int landscapeRadio = 2131165312;
	public static int portraitRadio = 2131165313;
	public static int advancedTabScroll = 2131165314;
	public static int basicTabScroll = 2131165315;
	public static int keepScreenOnSwitch = 2131165316;
	public static int gmtDiffLabel = 2131165317;
	public static int passwordLabel = 2131165318;
	public static int serverPortLabel = 2131165319;
	public static int serverAddrLabel = 2131165320;
	public static int startScreenLabel = 2131165321;
	public static int userNameLabel = 2131165322;
	public static int firstFieldLabel = 2131165323;
	public static int actionOpenPlant = 2131165324;
	public static int connectorMenuItem = 2131165325;
	public static int gmtDiffButton = 2131165326;
	public static int deleteButton = 2131165327;
	public static int openButton = 2131165328;
	public static int serverPortEdit = 2131165329;
	public static int serverAddrEdit = 2131165330;
	public static int startScreenEdit = 2131165331;
	public static int firstFieldEdit = 2131165332;
	public static int passwordEdit = 2131165333;
	public static int userNameEdit = 2131165334;
	public static int connectorRoot = 2131165335;
	public static int screenImage = 2131165336;
	public static int keepConnectionSwitch = 2131165337;
	public static int plantList = 2131165338;
	public static int creationDateText = 2131165339;
	public static int plantIdText = 2131165340;
	public static int listEmptyText = 2131165341;
	public static int plantNameText = 2131165342;
}
