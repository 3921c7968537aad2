/*
 * Checks MainActivity under Robolectric: the fragment each drawer row shows, the plant list's sort
 * menu and search, the switch between connect and edit mode, deleting and dragging rows, the plant
 * editor and save, orientation and keep switches that survive a restart, and the help web pages.
 * Each test clears the AppState singleton through reflection, builds a new activity and lets the
 * main looper run. Helpers that touch the UI call idle after each action, so fragment transactions
 * and queued work are done before any assertion. Plants are added and read straight through
 * SettingsDatabase, which each helper opens and closes around its own use.
 */
package it.valtenex.appwebclient;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.PlantSettings;
import app.settings.SettingsDatabase;
import app.ui.AppState;
import app.ui.DetailsFragment;
import app.ui.OrientationSettingsFragment;
import app.ui.PlantListFragment;
import app.ui.TranspositionFragment;
import app.ui.ViewIds;
import app.ui.WebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		Field instance = AppState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs queued main-looper work so the first fragment is attached before a test begins.
		idle();
	}

	private void idle() {
		shadowOf(activity.getMainLooper()).idle();
	}

	private Fragment shown() {
		return activity.getFragmentManager().findFragmentById(ViewIds.container);
	}

	private NavigationDrawerFragment drawer() {
		return AppState.getInstance().navigationDrawer;
	}

	/**
	 * Clicks a drawer row, passing its position as the item id too.
	 */
	private void row(int position) {
		ListView rows = (ListView) activity.findViewById(R.id.drawer_list);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		idle();
	}

	/**
	 * Goes through onMenuItemSelected with the options-panel feature, the path a real menu tap
	 * takes.
	 */
	private void select(MenuItem item) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/**
	 * Measures and lays out the list at 480 by 800, because row views exist only after a layout
	 * pass. Without it, getChildCount is 0.
	 */
	private ListView list() {
		ListView list = (ListView) activity.findViewById(ViewIds.plantList);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Reads only the visible rows, in screen order. With many plants, rows past 800 pixels are
	 * left out.
	 */
	private List<String> names() {
		ListView list = list();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(ViewIds.plantNameText)).getText().toString());
		}
		return names;
	}

	/**
	 * The new plant gets nRow one past the current count, which puts it at the end of the row
	 * order. The raw UPDATE then fixes its creation date.
	 */
	private void addPlant(String name, String date) throws Exception {
		SettingsDatabase db = SettingsDatabase.getInstance(activity);
		db.open();
		long id = db.insertIntoTable(null, "tblSettings", PlantSettings.create(0, name, "localhost", "1", "Main", "u", "p", null, 500, 0, db.getAllPlants().size() + 1, 0, 0, 0).toContentValues());
		db.executeSql("UPDATE tblSettings SET DateCreation = '" + date + "' WHERE _id = " + id);
		db.close();
	}

	/**
	 * Returns null when no stored plant has that name. The database is closed on both paths.
	 */
	private PlantSettings stored(String name) {
		SettingsDatabase db = SettingsDatabase.getInstance(activity);
		db.open();
		for (Object plant : db.getAllPlants()) {
			if (((PlantSettings) plant).plantName.equals(name)) {
				db.close();
				return (PlantSettings) plant;
			}
		}
		db.close();
		return null;
	}

	private void type(int viewId, String text) {
		((EditText) activity.findViewById(viewId)).setText(text);
	}

	private void save() {
		select(drawer().menu.findItem(R.id.action_save));
	}

	/**
	 * Orders every stored plant by nRow, which is the order a drag changes, no matter which rows
	 * are visible.
	 */
	private List<String> namesByNRow() {
		SettingsDatabase db = SettingsDatabase.getInstance(activity);
		db.open();
		List<PlantSettings> plants = new ArrayList<>(db.getAllPlants());
		db.close();
		plants.sort((a, b) -> a.nRow - b.nRow);
		List<String> names = new ArrayList<>();
		for (PlantSettings plant : plants) {
			names.add(plant.plantName);
		}
		return names;
	}

	/**
	 * Sends a down at fromY, one move and an up at toY, all at x 5, spread 50 ms apart.
	 */
	private void drag(ListView list, int fromY, int toY) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 5, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, toY, 0));
		idle();
	}

	@Test
	public void listShowsTheStoredPlantsAndEachDrawerRowReachesItsScreen() {
		// At first only the default plant exists.
		assertEquals(Arrays.asList("Demo plant"), names());
		row(1);
		assertTrue(shown() instanceof OrientationSettingsFragment);
		assertEquals(1, drawer().currentPosition);
		row(2);
		assertTrue(shown() instanceof DetailsFragment);
		// The details editor adds two action bar tabs and a save item. Going back to the list
		// restores standard navigation.
		assertEquals(2, activity.getActionBar().getTabCount());
		assertTrue(drawer().menu.findItem(R.id.action_save) != null);
		row(0);
		assertTrue(shown() instanceof PlantListFragment);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
		// Rows 4 to 6 each open a WebFragment and set the mode to Home, Data and Terms in turn.
		String[] modes = {"Home", "Data", "Terms"};
		for (int position = 4; position <= 6; position++) {
			row(position);
			assertTrue(shown() instanceof WebFragment);
			assertEquals(modes[position - 4], AppState.getInstance().mode);
		}
	}

	@Test
	public void sortChoicesOrderTheRowsAndSearchKeepsTheMatches() throws Exception {
		addPlant("beta", "2030-01-01 00:00:00");
		addPlant("Alpha", "2029-01-01 00:00:00");
		row(0);
		// addPlant gave beta row 2 and Alpha row 3, with beta the later date. The lists sort by
		// row, date ascending, date descending, then name ascending and descending ignoring case.
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Demo plant", "beta", "Alpha"),
				Arrays.asList("Demo plant", "Alpha", "beta"),
				Arrays.asList("beta", "Alpha", "Demo plant"),
				Arrays.asList("Alpha", "beta", "Demo plant"),
				Arrays.asList("Demo plant", "beta", "Alpha"));
		for (int order = 0; order < 5; order++) {
			Menu menu = drawer().menu;
			for (int i = 0; i < menu.size(); i++) {
				// The sort choices are the menu items in group 1, picked by their order value 0 to
				// 4.
				if (menu.getItem(i).getGroupId() == 1 && menu.getItem(i).getOrder() == order) {
					select(menu.getItem(i));
				}
			}
			assertEquals("sort " + order, expected.get(order), names());
		}
		// "ET" matches only beta, so search ignores case. An empty query shows all three plants
		// again.
		drawer().searchView.setQuery("ET", false);
		idle();
		assertEquals(Arrays.asList("beta"), names());
		drawer().searchView.setQuery("", false);
		idle();
		assertEquals(3, names().size());
	}

	@Test
	public void modeRowSwitchesBetweenConnectAndEdit() {
		ListView rows = (ListView) activity.findViewById(R.id.drawer_list);
		// Row 3's value text shows the list mode. One tap turns "Connect" into "Edit" and sets
		// listMode to 1, and a second tap turns it back.
		assertEquals("Connect", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(ViewIds.valueText)).getText());
		row(3);
		assertEquals(1, AppState.getInstance().listMode);
		assertEquals("Edit", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(ViewIds.valueText)).getText());
		ListView list = list();
		// Delete buttons are checked only after the global-layout listeners have run.
		list.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(ViewIds.deleteButton).getVisibility());
		row(3);
		assertEquals(0, AppState.getInstance().listMode);
		assertEquals("Connect", AppState.getInstance().title);
	}

	@Test
	public void newPlantIsSavedAndATimeoutThatIsNoNumberKeepsTheStoredOne() {
		row(2);
		type(ViewIds.firstFieldEdit, "Boiler");
		type(ViewIds.serverAddrEdit, "localhost");
		type(ViewIds.serverPortEdit, "7000");
		// Save goes back to the list, which shows Boiler after the default plant, and stores the
		// typed port as text.
		save();
		assertTrue(shown() instanceof PlantListFragment);
		assertEquals(Arrays.asList("Demo plant", "Boiler"), names());
		assertEquals("7000", stored("Boiler").serverPort);

		AppState.getInstance().editedPlant = stored("Boiler");
		select(drawer().menu.findItem(ViewIds.actionOpenPlant));
		// Tab 1 shows the TranspositionFragment. Its first field gets "soon", which is not a
		// number, and the stored timeout is then expected to be 0.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		idle();
		assertTrue(shown() instanceof TranspositionFragment);
		type(ViewIds.firstFieldEdit, "soon");
		save();
		assertEquals(0, stored("Boiler").timeout);
	}

	@Test
	public void inEditModeATappedRowOpensInTheEditorAndSaveStoresTheChanges() {
		row(3);
		ListView list = list();
		// In edit mode a tap opens the editor filled with the tapped plant instead of connecting.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		idle();
		assertTrue(shown() instanceof DetailsFragment);
		assertEquals("Demo plant", ((EditText) activity.findViewById(ViewIds.firstFieldEdit)).getText().toString());
		type(ViewIds.firstFieldEdit, "Kiln");
		save();
		// Renaming keeps the other fields, so the port is still 46100.
		assertEquals("46100", stored("Kiln").serverPort);

		list = list();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		idle();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		idle();
		type(ViewIds.firstFieldEdit, "2500");
		activity.findViewById(ViewIds.gmtDiffButton).performClick();
		idle();
		NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(ViewIds.gmtDiffPicker);
		picker.setValue(15);
		// setValue does not call the change listener, so the test calls it by hand, changing 12 to
		// 15. Picker value 15 is expected to be stored as gmtDiff -3.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 12, 15);
		save();
		assertEquals(2500, stored("Kiln").timeout);
		assertEquals(-3, stored("Kiln").gmtDiff);
	}

	@Test
	public void inEditModeARowIsDeletedAndDraggedByItsHandle() throws Exception {
		addPlant("beta", "2030-01-01 00:00:00");
		addPlant("Alpha", "2029-01-01 00:00:00");
		row(3);
		ListView list = list();
		int rowHeight = list.getChildAt(0).getHeight();
		// Presses in the middle of the first row and lets go 2.5 rows down, in the third row. Demo
		// plant moves from first to last.
		drag(list, rowHeight / 2, rowHeight * 5 / 2);
		assertEquals(Arrays.asList("beta", "Alpha", "Demo plant"), names());

		list = list();
		list.getViewTreeObserver().dispatchOnGlobalLayout();
		// Deletes the second visible row, Alpha, leaving beta and Demo plant.
		list.getChildAt(1).findViewById(ViewIds.deleteButton).performClick();
		idle();
		assertEquals(Arrays.asList("beta", "Demo plant"), names());
	}

	@Test
	public void inAScrolledListADragMovesTheRowUnderTheFingerAndAReleaseOffTheRowsMovesNone() throws Exception {
		// Twenty more plants make the list taller than 800 pixels, so it can scroll.
		for (int i = 1; i <= 20; i++) {
			addPlant("p" + i, "2030-01-01 00:00:00");
		}
		row(3);
		ListView list = list();
		list.setSelection(10);
		list = list();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		int rowHeight = list.getChildAt(0).getHeight();
		List<String> expected = namesByNRow();
		// first is the position of the top visible row. The drag goes from child 0 to child 2, so
		// in nRow order that plant should move two places down.
		expected.add(first + 2, expected.remove(first));
		drag(list, list.getChildAt(0).getTop() + rowHeight / 2, list.getChildAt(2).getTop() + rowHeight / 2);
		assertEquals(expected, namesByNRow());

		list = list();
		list.setSelection(10);
		list = list();
		// A release at y 5000 is below every row, so the order must stay unchanged.
		drag(list, list.getChildAt(0).getTop() + rowHeight / 2, 5000);
		assertEquals(expected, namesByNRow());
	}

	@Test
	public void settingsPersistAcrossARestartOfTheActivity() throws Exception {
		row(1);
		((RadioButton) activity.findViewById(ViewIds.portraitRadio)).performClick();
		((Switch) activity.findViewById(ViewIds.keepScreenOnSwitch)).performClick();
		((Switch) activity.findViewById(ViewIds.keepConnectionSwitch)).performClick();
		// Calling start() again builds a new AppState and activity, so the checked states can come
		// only from stored preferences.
		controller.pause().stop().destroy();
		start();
		row(1);
		assertTrue(((RadioButton) activity.findViewById(ViewIds.portraitRadio)).isChecked());
		assertTrue(((Switch) activity.findViewById(ViewIds.keepScreenOnSwitch)).isChecked());
		assertTrue(((Switch) activity.findViewById(ViewIds.keepConnectionSwitch)).isChecked());
		((RadioButton) activity.findViewById(ViewIds.landscapeRadio)).performClick();
		// Choosing landscape stores 2 under the "screen" preference key.
		assertEquals(2, activity.getPreferences(MainActivity.MODE_PRIVATE).getInt("screen", 0));
	}

	@Test
	public void helpPagesLoadTheirBackKeyReturnsAndLinksGoToTheSystem() {
		// After row 1, row 4 sets the mode to "General", not the "Home" seen when coming from the
		// list.
		row(1);
		row(4);
		WebView page = (WebView) activity.findViewById(ViewIds.webView);
		assertEquals("General", AppState.getInstance().mode);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<html>"));
		row(6);
		page = (WebView) activity.findViewById(ViewIds.webView);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// Takes the value of the first href in the loaded page.
		String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf('"', html.indexOf("href=\"") + 6));
		// Calling the client's override directly checks that a link leaves the WebView as an
		// ACTION_VIEW intent with the same URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(link, outside.getDataString());
		View help = shown().getView();
		// A back key down and up on the help view returns to the list and sets the drawer position
		// to 0.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(shown() instanceof PlantListFragment);
		assertEquals(0, drawer().currentPosition);
	}
}
