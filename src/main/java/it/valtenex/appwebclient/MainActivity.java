/*
 * Registers the activity and its private preferences in the shared AppState, then adds the drawer
 * and the plant list only when no drawer fragment tagged DRAWER exists yet.
 */
package it.valtenex.appwebclient;

import android.app.Activity;
import android.os.Bundle;

import app.ui.AppState;
import app.ui.PlantListFragment;
import app.ui.ViewIds;

/**
 * The launcher: a drawer beside the one fragment frame, ViewIds.container, which shows the plant
 * list at start.
 */
public class MainActivity extends Activity {

	private static final String DRAWER = "DRAWER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppState state = AppState.getInstance();
		state.context = this;
		state.preferences = getPreferences(MODE_PRIVATE);
		// A recreated activity finds the restored drawer under its tag, so a second drawer and
		// list are not added.
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) getFragmentManager().findFragmentByTag(DRAWER);
		if (drawer == null) {
			drawer = new NavigationDrawerFragment();
			state.currentMode = "Home";
			getFragmentManager().beginTransaction()
					.add(R.id.navigation_drawer, drawer, DRAWER)
					.replace(ViewIds.container, PlantListFragment.newInstance(), "LISTA")
					.commit();
		}
		// Runs on both paths, so AppState always points at the drawer currently in use.
		state.navigationDrawer = drawer;
	}
}
