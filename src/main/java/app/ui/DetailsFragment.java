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
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.PlantSettings;

import it.valtenex.appwebclient.NavigationDrawerFragment;

/**
 * Edits six text settings of primaryPanel. Each one is saved when its field loses focus, or all at
 * once by saveDetails().
 */
public class DetailsFragment extends Fragment {

    private EditText firstEdit;
    private EditText secondEdit;
    private EditText thirdEdit;
    private EditText fourthEdit;
    private EditText fifthEdit;
    private EditText sixthEdit;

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
     * must be called after it. Does nothing when primaryPanel is null.
     */
    public void saveDetails() {
        PlantSettings ps = AppState.getInstance().primaryPanel;
        if (ps == null)
            return;
        ps.plantName = firstEdit.getText().toString();
        ps.serverAddr = secondEdit.getText().toString();
        ps.serverPort = thirdEdit.getText().toString();
        ps.startScreen = fourthEdit.getText().toString();
        ps.userName = fifthEdit.getText().toString();
        ps.password = sixthEdit.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        navigationDrawer = AppState.getInstance().navigationDrawer;

        View rootView = inflater.inflate(LayoutIds.layoutBasicTab,
                container, false);

        ScrollView scrollView = (ScrollView) rootView
                .findViewById(ViewIds.basicTabScroll);

        // Falls back to secondaryPanel, which may itself be null.
        if (AppState.getInstance().primaryPanel == null) {
            AppState.getInstance().primaryPanel =
                    AppState.getInstance().secondaryPanel;
        }

        // General Back Button override
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        };
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(keyListener);

        /* The 6 textfields */
        TextView editTextView1 = (TextView) rootView
                .findViewById(ViewIds.firstFieldLabel);
        TextView editTextView2 = (TextView) rootView
                .findViewById(ViewIds.serverAddrLabel);
        TextView editTextView3 = (TextView) rootView
                .findViewById(ViewIds.serverPortLabel);
        TextView editTextView4 = (TextView) rootView
                .findViewById(ViewIds.startScreenLabel);
        TextView editTextView5 = (TextView) rootView
                .findViewById(ViewIds.userNameLabel);
        TextView editTextView6 = (TextView) rootView
                .findViewById(ViewIds.passwordLabel);

        firstEdit = (EditText) rootView
                .findViewById(ViewIds.firstFieldEdit);
        secondEdit = (EditText) rootView
                .findViewById(ViewIds.serverAddrEdit);
        thirdEdit = (EditText) rootView
                .findViewById(ViewIds.serverPortEdit);
        fourthEdit = (EditText) rootView
                .findViewById(ViewIds.startScreenEdit);
        fifthEdit = (EditText) rootView
                .findViewById(ViewIds.userNameEdit);
        sixthEdit = (EditText) rootView
                .findViewById(ViewIds.passwordEdit);

        PlantSettings ps = AppState.getInstance().primaryPanel;

        // Get the text labels
        editTextView1.setText(getString(StringIds.labelPlantName));
        editTextView2.setText(getString(StringIds.labelServerAddr));
        editTextView3.setText(getString(StringIds.labelServerPort));
        editTextView4.setText(getString(StringIds.labelStartScreen));
        editTextView5.setText(getString(StringIds.labelUserName));
        editTextView6.setText(getString(StringIds.labelPassword));

        // Initialize the values
        if (ps != null) {
            firstEdit.setText(ps.plantName);
            secondEdit.setText(ps.serverAddr);
            thirdEdit.setText(ps.serverPort);
            fourthEdit.setText(ps.startScreen);
            fifthEdit.setText(ps.userName);
            sixthEdit.setText(ps.password);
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
        // Same drawer position as TranspositionFragment.
        navigationDrawer.currentPosition = 7;
    }

    @Override
    public void onStart() {
        // Called when fragment is visible to the user.
        super.onStart();
        // Each listener writes only its own setting, and only on focus loss. They are attached
        // again on every start.
        firstEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Save the new value!
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.plantName
                            = firstEdit.getText().toString();
                }
            }
        });
        secondEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.serverAddr
                            = secondEdit.getText().toString();
                }
            }
        });
        thirdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.serverPort
                            = thirdEdit.getText().toString();
                }
            }
        });
        fourthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.startScreen
                            = fourthEdit.getText().toString();
                }
            }
        });
        fifthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.userName
                            = fifthEdit.getText().toString();
                }
            }
        });
        sixthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().primaryPanel == null) {
                        return;
                    }
                    AppState.getInstance().primaryPanel.password
                            = sixthEdit.getText().toString();
                }
            }
        });
        // In tab navigation, switches to the first tab whenever another is selected. This is
        // skipped when there are no tabs.
        if (AppState.getInstance().navigationMode
                == ActionBar.NAVIGATION_MODE_TABS) {
            if (AppState.getInstance().actionBar.getTabCount() > 0) {
                int curTab = AppState.getInstance().actionBar.getSelectedNavigationIndex();
                if (curTab != 0) {
                    AppState.getInstance().actionBar.setSelectedNavigationItem(0);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field has its own window token, so the keyboard is hidden using every field's token
        // in turn.
        imm.hideSoftInputFromWindow(firstEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(secondEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(thirdEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(fourthEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(fifthEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(sixthEdit.getWindowToken(), 0);
    }

}
