/*
 * Drives navigation from the drawer and the action bar. Drawer rows and menu items change AppState
 * fields such as listMode, sortOrder, the search selection and the help mode. They then either
 * reload the list in place or swap the screen in ViewIds.container through showScreen.
 * currentPosition records the screen shown, and each change calls invalidateOptionsMenu so that
 * onCreateOptionsMenu rebuilds the action bar for it. The editor is added as a separate MAIN
 * fragment, and showScreen removes it. savePlant writes the edited plant through SettingsDatabase
 * and returns to the list.
 */
package it.valtenex.appwebclient;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.io.IOException;

import app.settings.PlantSettings;
import app.settings.SettingsDatabase;
import app.ui.AppState;
import app.ui.MainFragment;
import app.ui.MenuAdapter;
import app.ui.OrientationSettingsFragment;
import app.ui.PlantListFragment;
import app.ui.ViewIds;
import app.ui.WebFragment;

/**
 * The drawer's rows (plant list, settings, new plant, mode, help, data, terms) and the action bar's
 * menu for the screen shown: search, sort and open on the list, Save in the plant editor.
 * currentPosition is 0 on the list, 1 on the settings and 7 in the editor.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * The five sort items are added with id Menu.NONE, so onOptionsItemSelected recognises them
	 * only by this group.
	 */
	private static final int SORT_GROUP = 1;
	/**
	 * Not a drawer row: selectRow handles rows 0 to 6, and only openEditor sets this value.
	 */
	private static final int EDITOR = 7;

	/**
	 * Set by showScreen and openEditor; read by onCreateOptionsMenu to choose the items, by
	 * reloadList and by the help row.
	 */
	public int currentPosition;
	public Menu menu;
	public MenuInflater menuInflater;
	public SearchView searchView;
	private ListView drawerList;
	private String[] rows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rows = getResources().getStringArray(R.array.drawer_rows);
		drawerList = (ListView) inflater.inflate(R.layout.drawer_list, container, false);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectRow(position);
			}
		});
		// drawerList is assigned by now, so this call also installs the adapter; an earlier call
		// would only set the title.
		updateModeTitle();
		return drawerList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
	}

	/**
	 * Names the mode in AppState.title (Connect for listMode 0, Edit for 1) and shows it in the rows.
	 */
	public void updateModeTitle() {
		AppState state = AppState.getInstance();
		state.title = getString(state.listMode == 0 ? R.string.mode_connect : R.string.mode_edit);
		if (drawerList != null) {
			drawerList.setAdapter(new MenuAdapter(getActivity(), rows));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		menuInflater = inflater;
		// Clearing leaves only the items added below for the current position; on positions other
		// than 0 and 7 the menu ends up empty.
		menu.clear();
		if (currentPosition == 0) {
			MenuItem search = menu.add(Menu.NONE, R.id.action_search, 0, R.string.search);
			searchView = new SearchView(getActivity());
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					filterList(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Filtering on every change lets the list follow each keystroke, not only a
					// submit.
					filterList(query);
					return true;
				}
			});
			search.setActionView(searchView);
			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(Menu.NONE, ViewIds.actionOpenPlant, 1, R.string.open_plant).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			int[] sorts = {R.string.sort_custom, R.string.sort_oldest, R.string.sort_newest, R.string.sort_name_asc, R.string.sort_name_desc};
			for (int i = 0; i < sorts.length; i++) {
				// The loop index is the item's order and becomes the sort index, e.g. sort_oldest
				// gets order 1, so choosing it sets sortOrder to 1.
				menu.add(SORT_GROUP, Menu.NONE, i, sorts[i]);
			}
		} else if (currentPosition == EDITOR) {
			menu.add(Menu.NONE, R.id.action_save, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppState state = AppState.getInstance();
		int id = item.getItemId();
		// The home button toggles the drawer in whichever state it is.
		if (id == android.R.id.home) {
			DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
			return true;
		}
		// Checked before the item ids, because the sort items all share id Menu.NONE.
		if (item.getGroupId() == SORT_GROUP) {
			// The order of the item is the order of SettingsDatabase.querySettings.
			state.sortOrder = item.getOrder();
			reloadList();
			return true;
		}
		if (id == ViewIds.actionOpenPlant) {
			openEditor();
			return true;
		}
		if (id == R.id.action_save) {
			savePlant();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectRow(int position) {
		AppState state = AppState.getInstance();
		switch (position) {
		case 1:
			showScreen(OrientationSettingsFragment.newInstance(), null, 1);
			break;
		case 2:
			// With no edited plant, openEditor starts a blank one.
			state.editedPlant = null;
			openEditor();
			break;
		case 3:
			// Flips between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
			state.listMode = 1 - state.listMode;
			updateModeTitle();
			reloadList();
			break;
		case 4:
			// The help page follows the screen shown: Home on the list, General on the settings,
			// otherwise the current mode.
			state.mode = currentPosition == 0 ? "Home" : currentPosition == 1 ? "General" : state.currentMode;
			showScreen(WebFragment.newInstance(), null, position);
			break;
		case 5:
			state.mode = "Data";
			showScreen(WebFragment.newInstance(), null, position);
			break;
		case 6:
			state.mode = "Terms";
			showScreen(WebFragment.newInstance(), null, position);
			break;
		// Row 0 and any row without a case show the list.
		default:
			showList();
			break;
		}
		((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
	}

	/**
	 * The query keeps the plants whose name holds it; an empty query shows them all.
	 */
	private void filterList(String query) {
		AppState state = AppState.getInstance();
		state.searchQuery = query;
		state.searchSelection = "PlantName LIKE ?";
		// The query is bound as an argument with wildcards on both sides, e.g. "ros" becomes
		// "%ros%"; a % or _ typed by the user still acts as a wildcard.
		state.searchSelectionArgs = new String[] {"%" + query + "%"};
		reloadList();
	}

	private void reloadList() {
		PlantListFragment list = AppState.getInstance().listScreen;
		// Reloads in place only while the list is on screen and resumed; from any other screen it
		// shows a new list, which then applies the changed state.
		if (currentPosition == 0 && list != null && list.isResumed()) {
			list.reloadList(false);
		} else {
			showList();
		}
	}

	private void showList() {
		AppState.getInstance().currentMode = "Home";
		showScreen(PlantListFragment.newInstance(), "LISTA", 0);
	}

	/**
	 * Replaces the screen in the container; leaving the editor removes MainFragment, whose
	 * onDestroy takes the tabs off the bar.
	 */
	private void showScreen(Fragment fragment, String tag, int position) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		MainFragment editor = AppState.getInstance().mainFragment;
		// The editor was added outside the container, so replace alone would leave it in place.
		if (editor != null && editor.isAdded()) {
			transaction.remove(editor);
		}
		transaction.replace(ViewIds.container, fragment, tag);
		transaction.commit();
		currentPosition = position;
		// Makes onCreateOptionsMenu run again with the new currentPosition.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Opens AppState.editedPlant in the editor, or a new, empty plant when there is none.
	 */
	private void openEditor() {
		AppState state = AppState.getInstance();
		if (state.editedPlant == null) {
			// Id 0 marks a plant that is not stored yet; savePlant inserts such a plant instead of
			// updating it.
			state.newPlant = PlantSettings.create(0, "", "", "", "", "", "", null, 0, 0, 0, 0, 0, 0);
		}
		// Added without a container view, so showScreen must remove it explicitly when leaving the
		// editor.
		getFragmentManager().beginTransaction().add(MainFragment.newInstance(), "MAIN").commit();
		currentPosition = EDITOR;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Stores the plant being edited: an update for a stored plant, an insert for a new one, which
	 * takes the next place in the custom order.
	 */
	private void savePlant() {
		AppState state = AppState.getInstance();
		// The editor screens copy their fields into the plant first; a screen that was never
		// created is null and is skipped.
		if (state.basicScreen != null) {
			state.basicScreen.saveDetails();
		}
		if (state.advancedScreen != null) {
			state.advancedScreen.saveTypedValue();
		}
		PlantSettings plant = state.editedPlant;
		SettingsDatabase database = SettingsDatabase.getInstance(getActivity());
		database.open();
		try {
			if (plant.id != 0) {
				database.updatePlant(plant);
			} else {
				// Puts the new plant last in the custom order, e.g. with 4 plants stored it gets
				// nRow 5.
				plant.nRow = database.getAllPlants().size() + 1;
				database.insertIntoTable(null, "tblSettings", plant.toContentValues());
			}
		} catch (IOException e) {
			// A failure is only printed; the database is still closed and the list is shown.
			e.printStackTrace();
		} finally {
			database.close();
		}
		// Returns to the list, which sets currentPosition back to 0 and rebuilds the menu.
		showList();
	}
}
