/*
 * Holds layout ids as mutable static ints that fragments and adapters pass to
 * LayoutInflater.inflate.
 */
package app.ui;

public abstract class LayoutIds {

	public static int layout7f090017 = 2131296279;
	public static int layout7f090018 = 2131296280;
	public static int layout7f090019 = 2131296281;
	public static int layoutMain = 2131296282;
	public static int layout7f09001b = 2131296283;
	public static int layout7f09001e = 2131296286;
	public static int layout7f09001f = 2131296287;
	public static int layout7f090020 = 2131296288;
	public static int layout7f090021 = 2131296289;
	/**
	 * Passed both to the ArrayAdapter constructor and to inflate for every MenuAdapter row except
	 * row 3, which uses layoutValueItem.
	 */
	public static int layoutItem = 2131296290;
	public static int layoutValueItem = 2131296291;
	public static int layout7f090024 = 2131296292;
	public static int layout7f090025 = 2131296293;
	/**
	 * MainFragment inflates this into the rootView that onStart searches for the pager.
	 */
	public static int layoutList = 2131296294;
	public static int layoutWeb = 2131296295;
	
	public static int layoutConnector = 2131296296;
	public static int layoutAdvancedTab = 2131296297;
	public static int layoutBasicTab = 2131296298;
	public static int layoutSettings = 2131296299;
	public static int layoutPlantRow = 2131296300;
	public static int layoutPlantRowDraggable = 2131296301;
	public static int layoutPlantList = 2131296302;
	public static int layoutGmtPicker = 2131296303;
}
