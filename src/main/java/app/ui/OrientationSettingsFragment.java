/*
 * Shows the settings screen for screen orientation and two on/off options, and keeps them in the
 * activity's private preferences under the keys "screen" (0 auto, 1 portrait, 2 landscape),
 * "switch" and "keepco". onCreateView reads the stored values into the controls, then onStart
 * attaches the listeners that write changes back with commit and, for orientation, apply it to the
 * activity at once. The back key swaps the plant list into the container and moves the shared
 * navigation drawer back to position 0, while onResume marks it at position 1. The drawer and
 * preferences are shared through the AppState singleton.
 */
package app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import it.valtenex.appwebclient.NavigationDrawerFragment;

public class OrientationSettingsFragment extends Fragment {
	
	/**
	 * Taken from AppState when the view is created; onResume and the back key both write its
	 * currentPosition, so it must be set before either runs.
	 */
	private NavigationDrawerFragment navigationDrawer;
	private RadioButton autoRadio;
    private RadioButton portraitRadio;
    private RadioButton landscapeRadio;
    private Switch keepScreenOnSwitch;
    private Switch keepConnectionSwitch;
	
	public static OrientationSettingsFragment newInstance() {
		
		OrientationSettingsFragment fragment = new OrientationSettingsFragment();
		// Registers the new instance as AppState.settingsScreen so other code can reach the screen
		// that is showing.
		AppState.getInstance().settingsScreen = fragment;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		navigationDrawer = AppState.getInstance().navigationDrawer;
		View rootView = inflater.inflate(LayoutIds.layoutSettings, container, false);
		// The root view takes focus so that its key listener receives the back key at all.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
		   @Override
		   public boolean onKey(View v, int keyCode, KeyEvent event) {
		       if (keyCode == KeyEvent.KEYCODE_BACK) {
		           // A press sends the key down and then up; only the up goes back, once.
		           if (event.getAction() != KeyEvent.ACTION_UP) {
		               return true;
		           }
		           // Displays the list of plants
		    	   PlantListFragment newFragment = PlantListFragment.newInstance();
		    	   FragmentManager fragmentManager = getFragmentManager();
	 			   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	 			   // The list replaces whatever the container holds, under the tag "LISTA"; the
	 			   // drawer is then set to position 0 and rebuilds its options menu so the menu
	 			   // matches the list screen.
	 			   fragmentTransaction.replace(ViewIds.container, newFragment, "LISTA");
	 			   fragmentTransaction.commit();
	 			   navigationDrawer.currentPosition = 0;
	 			   navigationDrawer.onCreateOptionsMenu(navigationDrawer.menu, navigationDrawer.menuInflater);
	 			   return true;
		       } else
		           return false;
		   }
		});
		
        // Get the 3 screen orientation radio buttons
        autoRadio = (RadioButton)rootView.findViewById(ViewIds.autoRadio);
        portraitRadio = (RadioButton)rootView.findViewById(ViewIds.portraitRadio);
        landscapeRadio = (RadioButton)rootView.findViewById(ViewIds.landscapeRadio);
        // Get preferences from previous settings
		AppState.getInstance().preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		// The preferences are also kept in AppState for other code, while the listeners below
		// fetch them again from the activity. A missing key reads as 0, so a first run shows
		// automatic orientation and both switches off; a stored value other than 0, 1 or 2 matches
		// no case and leaves the radios as the layout defines them.
		int prefScreen = AppState.getInstance().preferences.getInt("screen", 0);
		// Set the correct radio 
		switch(prefScreen) {
		
			case 0: autoRadio.setChecked(true); portraitRadio.setChecked(false); landscapeRadio.setChecked(false);
			break;
			
			case 1: autoRadio.setChecked(false); portraitRadio.setChecked(true); landscapeRadio.setChecked(false);
			break;
			
			case 2: autoRadio.setChecked(false); portraitRadio.setChecked(false); landscapeRadio.setChecked(true);
			break;

		}
		
		// Get the switch option
		keepScreenOnSwitch = (Switch)rootView.findViewById(ViewIds.keepScreenOnSwitch);
		// Retrieve preferences
		int isKeepScreenOn = AppState.getInstance().preferences.getInt("switch", 0);
		// Any nonzero value counts as on, though the listeners here only ever write 1 or 0.
		if(isKeepScreenOn != 0) {
			keepScreenOnSwitch.setChecked(true);
		} else {
			keepScreenOnSwitch.setChecked(false);
		}
		
		// Get the keep connection switch option
		keepConnectionSwitch = (Switch)rootView.findViewById(ViewIds.keepConnectionSwitch);
		// Retrieve preferences
		int isKeepConOn = AppState.getInstance().preferences.getInt("keepco", 0);
		if(isKeepConOn != 0) {
			keepConnectionSwitch.setChecked(true);
		} else {
			keepConnectionSwitch.setChecked(false);
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set the current position for navigation drawer
		navigationDrawer.currentPosition = 1;
	}
	
    @Override
    public void onStart() {

        super.onStart();

        // Listeners are attached here, after onCreateView has restored the stored states, so
        // restoring them neither writes the preferences back nor changes the orientation.
        keepScreenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int flag = 0;
                SharedPreferences.Editor editor;
                if (isChecked) {
                	// Both branches build the same editor; only flag differs, 1 when checked and 0
                	// otherwise, and commit writes it synchronously before the switch is set to
                	// the state it already has.
                	editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    flag = 1;
                } else {
                    editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                }
                editor.putInt("switch", flag);
                editor.commit();
                keepScreenOnSwitch.setChecked(flag != 0);
            }
        });
        
        keepConnectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int flag = 0;
                SharedPreferences.Editor editor;
                if (isChecked) {
                	editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    flag = 1;
                } else {
                    editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                }
                editor.putInt("keepco", flag);
                editor.commit();
                keepConnectionSwitch.setChecked(flag != 0);
            }
        });
        
		// The group is found through the activity rather than rootView, so the fragment's view
		// must already be attached to the activity, as it is by onStart.
		RadioGroup radioGroup = (RadioGroup)getActivity().findViewById(ViewIds.orientationGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		 
		      @Override
		      public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	  
	  			// Each branch stores the code onCreateView reads back and applies the orientation
	  			// immediately; auto maps to SCREEN_ORIENTATION_UNSPECIFIED, leaving the choice to
	  			// the system. An id matching no branch changes nothing.
	  			if(checkedId == ViewIds.autoRadio) {
	  				SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
	  				editor.putInt("screen", 0);
	  				editor.commit();
	  				autoRadio.setChecked(true);
	  				portraitRadio.setChecked(false);
	  				landscapeRadio.setChecked(false);
	  				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			      } else if(checkedId == ViewIds.portraitRadio) {
			    	  SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			    	  editor.putInt("screen", 1);
			    	  editor.commit();
			    	  autoRadio.setChecked(false);
			    	  portraitRadio.setChecked(true);
			    	  landscapeRadio.setChecked(false);
			    	  getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			      } else if(checkedId == ViewIds.landscapeRadio) {
			    	  SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			    	  editor.putInt("screen", 2);
			    	  editor.commit();
			    	  autoRadio.setChecked(false);
			    	  portraitRadio.setChecked(false);
			    	  landscapeRadio.setChecked(true);
			    	  getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			      }
		      }
		});
	    
    }
	
	@Override
	public void onStop() {
		
		super.onStop();
		
	}
	
}
