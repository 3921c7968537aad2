package app.ui;

/**
 * View IDs for findViewById and fragment containers. Each must match an ID in the inflated layout,
 * or findViewById returns null and the caller's next call on it throws NullPointerException.
 */
public abstract class ViewIds {
	
	public static int view7f070041 = 2131165249;
	public static int view7f070043 = 2131165251;
	public static int view7f070047 = 2131165255;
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
	 * labelText is looked up in both menu row layouts, so both must define it.
	 */
	public static int labelText = 2131165303;
	public static int valueText = 2131165306;
	public static int webView = 2131165307;
	
	public static int view7f070001 = 2131165185;
	public static int view7f070002 = 2131165186;
	public static int view7f07000a = 2131165194;
	public static int view7f07000c = 2131165196;
	public static int view7f070012 = 2131165202;
	public static int view7f070013 = 2131165203;
	public static int view7f070019 = 2131165209;
	/**
	 * container is the target of every fragment replace; the hosting layout must contain it, or
	 * the transaction fails.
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
}
