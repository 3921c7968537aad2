/*
 * Shows Basic and Advanced action bar tabs and swaps the matching fragment into the container when
 * the user picks one, recording the choice in AppState. onStart builds the tabs, loads the Basic
 * fragment and only then sets tabsReady, so tab selections fired while the tabs are being added
 * only move the pager. The pager and the tabs follow each other through two listeners: picking a
 * tab moves the pager, and changing the page selects the tab. onDestroy puts the action bar back
 * into standard navigation.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends Fragment {

	public boolean tabsReady;
	public ActionBar actionBar;
	private View rootView;
	private ViewPager pager;
	private ViewPager fallbackPager = null;

	/**
	 * Records the new fragment in AppState.mainFragment so other code can reach it.
	 */
	public static MainFragment newInstance(){
		
		MainFragment f = new MainFragment();
		AppState.getInstance().mainFragment = f; 
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
				
		// Kept in rootView for onStart, which looks up the pager in it, so onCreateView has to run
		// first.
		rootView = inflater.inflate(LayoutIds.layoutList, container, false);
		return inflater.inflate(LayoutIds.layoutMain, container, false);
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// The bar and AppState's copy of its navigation mode are reset together so the two agree
		// once the tabs are gone.
		if(actionBar != null){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		
		AppState.getInstance().navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
		tabsReady = false;
	}


	@Override
	public void onStart(){
		super.onStart();
		
		AppState.getInstance().started = true;
		// Cleared before the tabs are added: the first tab added becomes selected and fires
		// onTabSelected, which must not swap fragments before the Basic fragment below is in
		// place.
		tabsReady = false;
		
		// Init a simple ViewPager.
		pager = (ViewPager)rootView.findViewById(ViewIds.pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				// Keeps the selected tab in step with the page the user swiped to.
				actionBar = getActivity().getActionBar();
				actionBar.setSelectedNavigationItem(position);
			}
			
		});
		
		// Get the Action Bar.
		actionBar = getActivity().getActionBar();		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		AppState.getInstance().navigationMode = ActionBar.NAVIGATION_MODE_TABS;
		
		// Basic or advanced mode listener.
		ActionBar.TabListener tabListener = new ActionBar.TabListener(){

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				
				// The pager follows the tab even while tabsReady is false.
				pager.setCurrentItem(tab.getPosition());
				String mode = "";
				
				if(tabsReady){
					
					// Position 0 means Basic and any other position means Advanced. Example: with
					// currentMode "Basic", picking tab 1 sets mode to "Advanced", replaces the
					// container with a TranspositionFragment and sets currentMode to "Advanced";
					// picking tab 1 again returns early and nothing is rebuilt.
					if(tab.getPosition() == 0){
						if(AppState.getInstance().currentMode.equals("Basic")) return;
						AppState.getInstance().mode = "Basic";
						FragmentTransaction t = getFragmentManager().beginTransaction();
						t.replace(ViewIds.container, DetailsFragment.newInstance());
						t.commit();
						mode = "Basic";
					}else{
						if(AppState.getInstance().currentMode.equals("Advanced")) return;
						AppState.getInstance().mode = "Advanced";
						FragmentTransaction t = getFragmentManager().beginTransaction();
						t.replace(ViewIds.container, TranspositionFragment.newInstance());
						t.commit();
						mode = "Advanced";
					}
					AppState.getInstance().currentMode = mode;
				}
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		};
		
		// onStart runs again each time the fragment restarts; without clearing, each run would add
		// two more tabs.
		if(actionBar.getTabCount() > 0){
			actionBar.removeAllTabs();
		}
		
		// ActionBar tabs.			
		actionBar.addTab(actionBar.newTab().setText(getString(StringIds.basicTabTitle)).setTabListener(tabListener));		
		actionBar.addTab(actionBar.newTab().setText(getString(StringIds.advancedTabTitle)).setTabListener(tabListener));

		FragmentManager fm = getFragmentManager();
		// For an empty back stack this stores 1.
		AppState.getInstance().backStackLevel = fm.getBackStackEntryCount() + 1;
		FragmentTransaction tra = getFragmentManager().beginTransaction();
		// The Basic fragment is loaded here directly, because the selection fired during addTab
		// was ignored while tabsReady was false.
		tra.replace(ViewIds.container, DetailsFragment.newInstance());
		tra.commit();
		
		// Both fields are set to match the fragment just committed before tabsReady lets the
		// listener compare against them.
		AppState.getInstance().mode = "Basic";		
		AppState.getInstance().currentMode = "Basic";			
		AppState.getInstance().actionBar = actionBar;
		tabsReady = true;
	}


	@Override
	public void onStop(){
		super.onStop();
	}
}
