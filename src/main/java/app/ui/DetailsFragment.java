/*
 * Shows a form of six labelled text fields bound to the shared AppState.editedPlant settings
 * object, and falls back to newPlant when nothing is being edited. onCreateView inflates the
 * layout, fills the fields from the plant and makes the root view swallow Back. onStart then gives
 * each field a focus listener that writes its text back into editedPlant when focus leaves it, and
 * may switch the action bar to its first tab. saveDetails copies all six fields at once, and
 * onStop hides the soft keyboard. The field references and navigationDrawer are only valid once
 * onCreateView has run.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.PlantSettings;

import it.valtenex.appwebclient.NavigationDrawerFragment;

/**
 * Edits six text settings of editedPlant. Each one is saved when its field loses focus, or all at
 * once by saveDetails().
 */
public class DetailsFragment extends Fragment {

    /**
     * Assigned in onCreateView from the inflated layout and read by saveDetails, onStart and
     * onStop, so those calls depend on onCreateView having run first.
     */
    private EditText plantNameEdit;
    private EditText serverAddrEdit;
    private EditText serverPortEdit;
    private EditText startScreenEdit;
    private EditText userNameEdit;
    private EditText passwordEdit;

    /**
     * Taken from AppState in onCreateView and used in onResume.
     */
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Registers the new fragment as basicScreen; its onDestroyView clears it again unless a newer
     * one has registered since.
     */
    public static DetailsFragment newInstance() {
        DetailsFragment fragment = new DetailsFragment();
        AppState.getInstance().basicScreen = fragment;
        return fragment;
    }

    /**
     * Copies all six fields in one step, which also catches an edit whose field still has focus
     * and so has not been saved by its listener. The fields are assigned in onCreateView, so this
     * must be called after it. Does nothing when editedPlant is null.
     */
    public void saveDetails() {
        // editedPlant is read at call time, so the values go to whichever plant AppState holds
        // now, which onCreateView may have set from newPlant.
        PlantSettings ps = AppState.getInstance().editedPlant;
        if (ps == null)
            return;
        // A field the user has cleared is stored as an empty string, not as null.
        ps.plantName = plantNameEdit.getText().toString();
        ps.serverAddr = serverAddrEdit.getText().toString();
        ps.serverPort = serverPortEdit.getText().toString();
        ps.startScreen = startScreenEdit.getText().toString();
        ps.userName = userNameEdit.getText().toString();
        ps.password = passwordEdit.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cached here because the fragment lifecycle runs onCreateView before onResume, which
        // reads this field.
        navigationDrawer = AppState.getInstance().navigationDrawer;

        // With attachToRoot false the returned view is not yet added to container; the fragment
        // framework attaches it.
        View rootView = inflater.inflate(LayoutIds.layoutBasicTab,
                container, false);

        // Falls back to newPlant, which may itself be null.
        if (AppState.getInstance().editedPlant == null) {
            AppState.getInstance().editedPlant =
                    AppState.getInstance().newPlant;
        }

        // General Back Button override
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the Back key, both its down and up events, so it does
                // nothing while delivered here; any other key returns false and is handled as
                // usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        };
        // The root view must be focusable in touch mode and hold focus to get key events at all;
        // once an edit field takes focus, keys go to that field instead of this listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(keyListener);

        /* The 6 textfields */
        TextView plantNameLabel = (TextView) rootView
                .findViewById(ViewIds.firstFieldLabel);
        TextView serverAddrLabel = (TextView) rootView
                .findViewById(ViewIds.serverAddrLabel);
        TextView serverPortLabel = (TextView) rootView
                .findViewById(ViewIds.serverPortLabel);
        TextView startScreenLabel = (TextView) rootView
                .findViewById(ViewIds.startScreenLabel);
        TextView userNameLabel = (TextView) rootView
                .findViewById(ViewIds.userNameLabel);
        TextView passwordLabel = (TextView) rootView
                .findViewById(ViewIds.passwordLabel);

        plantNameEdit = (EditText) rootView
                .findViewById(ViewIds.firstFieldEdit);
        serverAddrEdit = (EditText) rootView
                .findViewById(ViewIds.serverAddrEdit);
        serverPortEdit = (EditText) rootView
                .findViewById(ViewIds.serverPortEdit);
        startScreenEdit = (EditText) rootView
                .findViewById(ViewIds.startScreenEdit);
        userNameEdit = (EditText) rootView
                .findViewById(ViewIds.userNameEdit);
        passwordEdit = (EditText) rootView
                .findViewById(ViewIds.passwordEdit);

        // Null only when editedPlant and newPlant were both null; the labels are still set, and
        // the fields then stay as the layout defines them.
        PlantSettings ps = AppState.getInstance().editedPlant;

        // Get the text labels
        plantNameLabel.setText(getString(StringIds.labelPlantName));
        serverAddrLabel.setText(getString(StringIds.labelServerAddr));
        serverPortLabel.setText(getString(StringIds.labelServerPort));
        startScreenLabel.setText(getString(StringIds.labelStartScreen));
        userNameLabel.setText(getString(StringIds.labelUserName));
        passwordLabel.setText(getString(StringIds.labelPassword));

        // Initialize the values
        if (ps != null) {
            // Edits flow back into the plant through the focus listeners added in onStart or
            // through saveDetails.
            plantNameEdit.setText(ps.plantName);
            serverAddrEdit.setText(ps.serverAddr);
            serverPortEdit.setText(ps.serverPort);
            startScreenEdit.setText(ps.startScreen);
            userNameEdit.setText(ps.userName);
            passwordEdit.setText(ps.password);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Free up resources.
        super.onDestroyView();
        if (AppState.getInstance().basicScreen == this) {
            AppState.getInstance().basicScreen = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, not only the first one.
        navigationDrawer.currentPosition = 7;
    }

    @Override
    public void onStart() {
        // Called when fragment is visible to the user.
        super.onStart();
        // onStart can run many times; each call replaces the field's previous focus listener, so
        // every field has exactly one.
        plantNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus is ignored. editedPlant is looked up again at the moment focus is
                // lost, not taken from onCreateView, so the write goes into whichever plant is
                // current then.
                if (!hasFocus) {
                    // Save the new value!
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.plantName
                            = plantNameEdit.getText().toString();
                }
            }
        });
        // Same pattern as the plant name field, writing serverAddr.
        serverAddrEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.serverAddr
                            = serverAddrEdit.getText().toString();
                }
            }
        });
        // Same pattern, writing serverPort as text with no number check.
        serverPortEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.serverPort
                            = serverPortEdit.getText().toString();
                }
            }
        });
        // Same pattern, writing startScreen.
        startScreenEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.startScreen
                            = startScreenEdit.getText().toString();
                }
            }
        });
        // Same pattern, writing userName.
        userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.userName
                            = userNameEdit.getText().toString();
                }
            }
        });
        // Same pattern, writing password as entered.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().editedPlant == null) {
                        return;
                    }
                    AppState.getInstance().editedPlant.password
                            = passwordEdit.getText().toString();
                }
            }
        });
        // In tab navigation, this screen moves the bar to its first tab each time it starts.
        if (AppState.getInstance().navigationMode
                == ActionBar.NAVIGATION_MODE_TABS) {
            // Selecting index 0 needs at least one tab, so an empty tab bar is left alone.
            if (AppState.getInstance().actionBar.getTabCount() > 0) {
                int curTab = AppState.getInstance().actionBar.getSelectedNavigationIndex();
                // The call is skipped when tab 0 is already selected, so it is not selected again.
                if (curTab != 0) {
                    AppState.getInstance().actionBar.setSelectedNavigationItem(0);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // getSystemService returns an Object, so it is cast to InputMethodManager.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each call asks to hide the soft keyboard if it is open for that field's window; flag 0
        // requests no special hide behaviour.
        imm.hideSoftInputFromWindow(plantNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(serverAddrEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(serverPortEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(startScreenEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

}
