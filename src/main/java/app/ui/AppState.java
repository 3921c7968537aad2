/*
 * Keeps one process-wide instance of shared UI state that fragments and adapters read and write
 * directly through public fields. MainFragment stores itself, its action bar, the navigation mode
 * and the Basic or Advanced mode here. MenuAdapter shows the title from it, and WebFragment picks
 * its page from mode and takes the navigation drawer from it. Every caller reaches the state
 * through getInstance, which creates it on first use.
 */
package app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import app.settings.PlantSettings;
import it.valtenex.appwebclient.Connector;
import it.valtenex.appwebclient.NavigationDrawerFragment;
import it.valtenex.appwebclient.TouchImageView;

import java.util.ArrayList;

public class AppState {

	public boolean ready = true;
	public boolean loaded;
	public boolean menuVisible;
	public boolean firstRun = true;
	public boolean started; // application started.
	
	public int navigationMode;
	public int pageCount;
	public int backStackLevel;
	public int sortOrder = 0;
	public int listMode = 0;
	
	public String title;
	public String lastPage;
	public String mode;
	/**
	 * Starts as an empty string so MainFragment's tab listener can call equals on it before any
	 * tab has set a mode; after that it holds "Basic" or "Advanced".
	 */
	public String currentMode = "";
	public String code;
	public String simulatorId;
	public String searchSelection;
	public String searchQuery;

	public ArrayList navigationItems;
	public String[] searchSelectionArgs;
	
	public Context context;
	public Connector connector;
	public NavigationDrawerFragment navigationDrawer;
	
	public ActionBar actionBar;
	public ActionBar connectorActionBar;
	
	public DetailsFragment basicScreen;
	public TranspositionFragment advancedScreen;
	
	public SharedPreferences preferences;

	public PlantListFragment listScreen;
	public ListView listView;
	
	public MainFragment mainFragment;
	public View view;

	public PlantSettings editedPlant;
	public PlantSettings newPlant;
	public PlantSettings connectedPlant;
	
	public OrientationSettingsFragment settingsScreen;
	public TouchImageView imageView;
	public Window window;
	
	private static volatile AppState instance = null;

	/**
	 * Protected, so code outside this package that is not a subclass has to go through
	 * getInstance.
	 */
	protected AppState(){}
	
	/**
	 * Double-checked locking: the first null check skips the lock once the instance exists, the
	 * second check inside the lock stops two threads that both saw null from each creating one,
	 * and volatile makes the finished instance visible to every thread.
	 */
	public static AppState getInstance(){
		
		if(instance == null){
			synchronized(AppState.class){
				if(instance == null){
					instance = new AppState();
				}
			}
		}
		return instance;
	}
}
