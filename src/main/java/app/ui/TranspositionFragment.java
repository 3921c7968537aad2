/*
 * Shows the timeout and GMT offset of AppState.editedPlant, and onCreateView takes that plant from
 * newPlant when none is set. The timeout is typed into a field and parsed back into an int by
 * saveTypedValue when the field loses focus. The offset is shown on a button whose click opens a
 * dialog with a NumberPicker over the 25 entries of offsetLabels, where index i stands for an
 * offset of 12 - i. onStart turns gmtDiff into selectedIndex and the button label, onValueChange
 * turns a picker index back into gmtDiff, and the dialog's OK button calls onStart again.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.settings.PlantSettings;

import it.valtenex.appwebclient.NavigationDrawerFragment;

import java.lang.reflect.Field;

/**
 * Edits two values of editedPlant: the timeout typed into a field, and a whole-number offset from
 * -12 to +12 stored in gmtDiff and chosen with a picker.
 */
public class TranspositionFragment extends Fragment implements
        NumberPicker.OnValueChangeListener {

    /**
     * The hosting activity, stored in onCreateView; showPickerDialog builds its dialog from it, so
     * the dialog cannot be shown before then.
     */
    private Context context;

    /**
     * Picker index of the current offset, 0 for +12 down to 24 for -12; it starts at 12 in
     * onCreateView and onStart recomputes it from gmtDiff.
     */
    private int selectedIndex;
    /**
     * One four-character label per picker index, from +12 at index 0 down to -12 at index 24, with
     * the zero offset at index 12.
     */
    private static final String[] offsetLabels = {
            "+12 ", "+11 ", "+10 ", "+ 9 ", "+ 8 ",
            "+ 7 ", "+ 6 ", "+ 5 ", "+ 4 ", "+ 3 ",
            "+ 2 ", "+ 1 ", "  0 ", "- 1 ", "- 2 ",
            "- 3 ", "- 4 ", "- 5 ", "- 6 ", "- 7 ",
            "- 8 ", "- 9 ", "-10 ", "-11 ", "-12 "};

    /**
     * Taken from AppState in onCreateView and used in onResume.
     */
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Registers the new fragment as advancedScreen; its onDestroyView clears it again unless a newer
     * one has registered since.
     */
    public static Fragment newInstance() {
        TranspositionFragment fragment = new TranspositionFragment();
        AppState.getInstance().advancedScreen = fragment;
        return fragment;
    }

    /**
     * Writes the typed timeout back at once. Empty or non-numeric text throws
     * NumberFormatException, which is logged, and timeout keeps its old value. Does nothing when
     * editedPlant is null.
     */
    public void saveTypedValue() {
        if (AppState.getInstance().editedPlant == null) {
            return;
        }
        try {
            // timeoutEdit is assigned in onCreateView, so this must not run before it. For example
            // "30" stores 30, while " 30" or "3.5" throw and leave timeout unchanged.
            AppState.getInstance().editedPlant.timeout = Integer.parseInt(timeoutEdit.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker's value changes are written to gmtDiff by onValueChange while the wheel is
     * turned, before OK is pressed. OK only refreshes the screen.
     */
    public void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(StringIds.gmtPickerTitle));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container for its custom view.
        builder.setView(inflater.inflate(LayoutIds.layoutGmtPicker, null));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // onStart recomputes selectedIndex from the new gmtDiff and also
                        // reinstalls the timeout focus listener.
                        onStart(); // Refresh the displayed offset.
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // The dialog's content, including the picker and its buttons, is only created by show(),
        // so the lookups below must come after it.
        dialog.show();
        NumberPicker picker = (NumberPicker) dialog
                .findViewById(ViewIds.gmtDiffPicker);

        // Blocks focus for the picker's inner text field, so the value is chosen by scrolling
        // rather than typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range 0..24 gives 25 positions, one for each entry of offsetLabels;
        // setDisplayedValues needs at least as many labels as positions in the range.
        picker.setMaxValue(24);
        picker.setMinValue(0);
        picker.setDisplayedValues(offsetLabels);
        picker.setValue(selectedIndex); // Select the current index.
        // Scrolling stops at +12 and at -12 instead of jumping from one end to the other.
        picker.setWrapSelectorWheel(false); // Disable wrap-around.
        picker.setOnValueChangedListener(this);

        // Replace the picker's selection divider through reflection.
        for (Field f : NumberPicker.class.getDeclaredFields()) {
            // Only a field with exactly this name is changed; a NumberPicker with no such declared
            // field keeps its default divider, and the loop ends without effect.
            if (!f.getName().equals("mSelectionDivider")) {
                continue;
            }
            // setAccessible lets the reflective set reach the field whatever its access modifier.
            // Any failure while setting it is printed and ignored, and the break stops after the
            // first match.
            f.setAccessible(true);
            try {
                f.set(picker,
                        getResources().getDrawable(IconIds.pickerDivider));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            break;
        }

        // Finds the framework's title divider by its resource name; when that id is missing or not
        // part of this dialog, no view is found and the null check skips the recolouring.
        View titleDivider = dialog.findViewById(dialog
                .getContext()
                .getResources()
                .getIdentifier(
                        "android:" + "id/" + "titleDivider",
                        null, null));
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(
                    AttrIds.accentColor));
        }

        // getButton returns the button only once the dialog exists, which show() above has
        // ensured.
        Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (posButton != null) {
            posButton.setBackground(getResources().getDrawable(
                    IconIds.dialogButtonBackground));
        }
    }

    /**
     * Assigned in onCreateView. Its text becomes offsetLabels[selectedIndex] in onStart and
     * offsetLabels[newVal] after each picker change.
     */
    public Button gmtDiffButton;
    /**
     * The timeout field, read back by saveTypedValue.
     */
    private EditText timeoutEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment is attached to its activity when onCreateView runs, so getActivity gives
        // the context used later by showPickerDialog.
        context = getActivity();
        navigationDrawer = AppState.getInstance().navigationDrawer;

        View rootView = inflater.inflate(LayoutIds.layoutAdvancedTab,
                container, false);

        // General Back Button override
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Back, both its down and up events, while the root view holds focus;
                // other keys pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        };
        // The root view needs focus in touch mode to receive key events; once the timeout field
        // takes focus, keys go there instead.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(keyListener);

        // Falls back to newPlant, which may itself be null. Later steps check for null where
        // they need to.
        if (AppState.getInstance().editedPlant == null) {
            AppState.getInstance().editedPlant =
                    AppState.getInstance().newPlant;
        }

        /* The "timeout" TextEdit element */
        timeoutEdit = (EditText) rootView
                .findViewById(ViewIds.firstFieldEdit);

        // Null only when editedPlant and newPlant were both null; the field then keeps its layout
        // default.
        PlantSettings plant = AppState.getInstance().editedPlant;

        if (plant != null) {
            // String.valueOf gives the decimal text, so a timeout of 30 shows as "30", which
            // saveTypedValue can parse back.
            timeoutEdit.setText(String.valueOf(plant.timeout));
        }

        TextView timeoutLabel = (TextView) rootView
                .findViewById(ViewIds.firstFieldLabel);
        timeoutLabel.setText(getString(StringIds.labelTimeout));
        TextView gmtDiffLabel = (TextView) rootView
                .findViewById(ViewIds.gmtDiffLabel);
        gmtDiffLabel.setText(getString(StringIds.labelGmtDiff));

        gmtDiffButton = (Button) rootView
                .findViewById(ViewIds.gmtDiffButton);
        // Each click builds a new dialog that starts from the current selectedIndex.
        gmtDiffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPickerDialog();
            }
        });

        // onStart runs after onCreateView and overwrites this default whenever an edited plant
        // exists.
        selectedIndex = 12; // Index of the "  0 " label.

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Free up resources.
        super.onDestroyView();
        if (AppState.getInstance().advancedScreen == this) {
            AppState.getInstance().advancedScreen = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // navigationDrawer was assigned in onCreateView, which the lifecycle runs before onResume.
        navigationDrawer.currentPosition = 7;
    }

    @Override
    public void onStart() {
        // Called when fragment is visible to the user.
        super.onStart();

        /* Initialize the TimeZone value(UI) */
        if (AppState.getInstance().editedPlant != null) {
            // Maps an offset g to index 12 - g, so 12 gives 0 and -3 gives 15. A value outside
            // -12..12 reaches default and keeps the previous selectedIndex, which is then shown.
            switch (AppState.getInstance().editedPlant.gmtDiff) {
                case 12:
                    selectedIndex = 0;
                    break;
                case 11:
                    selectedIndex = 1;
                    break;
                case 10:
                    selectedIndex = 2;
                    break;
                case 9:
                    selectedIndex = 3;
                    break;
                case 8:
                    selectedIndex = 4;
                    break;
                case 7:
                    selectedIndex = 5;
                    break;
                case 6:
                    selectedIndex = 6;
                    break;
                case 5:
                    selectedIndex = 7;
                    break;
                case 4:
                    selectedIndex = 8;
                    break;
                case 3:
                    selectedIndex = 9;
                    break;
                case 2:
                    selectedIndex = 10;
                    break;
                case 1:
                    selectedIndex = 11;
                    break;
                case 0:
                    selectedIndex = 12;
                    break;
                case -1:
                    selectedIndex = 13;
                    break;
                case -2:
                    selectedIndex = 14;
                    break;
                case -3:
                    selectedIndex = 15;
                    break;
                case -4:
                    selectedIndex = 16;
                    break;
                case -5:
                    selectedIndex = 17;
                    break;
                case -6:
                    selectedIndex = 18;
                    break;
                case -7:
                    selectedIndex = 19;
                    break;
                case -8:
                    selectedIndex = 20;
                    break;
                case -9:
                    selectedIndex = 21;
                    break;
                case -10:
                    selectedIndex = 22;
                    break;
                case -11:
                    selectedIndex = 23;
                    break;
                case -12:
                    selectedIndex = 24;
                    break;
                default:
                    break;
            }
            // Every branch and the initial value give an index from 0 to 24, within the 25 labels.
            gmtDiffButton.setText(offsetLabels[selectedIndex]);
        }

        /* The "timeout" focus change event */
        timeoutEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Installed on every onStart, including the call from the dialog's OK button; each
            // call replaces the previous listener.
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus does nothing; only leaving the field saves.
                if (!hasFocus) {
                    // Save the new value!
                    saveTypedValue();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks to hide the soft keyboard if it is open for the timeout field's window.
        imm.hideSoftInputFromWindow(timeoutEdit.getWindowToken(), 0);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Inverse of the mapping in onStart: gmtDiff = 12 - newVal, so newVal 15 gives -3. The
        // picker is limited to 0..24, so default is not reached from this dialog. With no edited plant
        // there is nothing to write, and the label stays as onStart left it.
        if (AppState.getInstance().editedPlant == null) {
            return;
        }
        // Runs on every step of the wheel, so gmtDiff follows the picker while the dialog is still
        // open.
        switch (newVal) {
            case 0:
                AppState.getInstance().editedPlant.gmtDiff = 12;
                break;
            case 1:
                AppState.getInstance().editedPlant.gmtDiff = 11;
                break;
            case 2:
                AppState.getInstance().editedPlant.gmtDiff = 10;
                break;
            case 3:
                AppState.getInstance().editedPlant.gmtDiff = 9;
                break;
            case 4:
                AppState.getInstance().editedPlant.gmtDiff = 8;
                break;
            case 5:
                AppState.getInstance().editedPlant.gmtDiff = 7;
                break;
            case 6:
                AppState.getInstance().editedPlant.gmtDiff = 6;
                break;
            case 7:
                AppState.getInstance().editedPlant.gmtDiff = 5;
                break;
            case 8:
                AppState.getInstance().editedPlant.gmtDiff = 4;
                break;
            case 9:
                AppState.getInstance().editedPlant.gmtDiff = 3;
                break;
            case 10:
                AppState.getInstance().editedPlant.gmtDiff = 2;
                break;
            case 11:
                AppState.getInstance().editedPlant.gmtDiff = 1;
                break;
            case 12:
                AppState.getInstance().editedPlant.gmtDiff = 0;
                break;
            case 13:
                AppState.getInstance().editedPlant.gmtDiff = -1;
                break;
            case 14:
                AppState.getInstance().editedPlant.gmtDiff = -2;
                break;
            case 15:
                AppState.getInstance().editedPlant.gmtDiff = -3;
                break;
            case 16:
                AppState.getInstance().editedPlant.gmtDiff = -4;
                break;
            case 17:
                AppState.getInstance().editedPlant.gmtDiff = -5;
                break;
            case 18:
                AppState.getInstance().editedPlant.gmtDiff = -6;
                break;
            case 19:
                AppState.getInstance().editedPlant.gmtDiff = -7;
                break;
            case 20:
                AppState.getInstance().editedPlant.gmtDiff = -8;
                break;
            case 21:
                AppState.getInstance().editedPlant.gmtDiff = -9;
                break;
            case 22:
                AppState.getInstance().editedPlant.gmtDiff = -10;
                break;
            case 23:
                AppState.getInstance().editedPlant.gmtDiff = -11;
                break;
            case 24:
                AppState.getInstance().editedPlant.gmtDiff = -12;
                break;
            default:
                break;
        }
        // The label follows newVal directly. selectedIndex is only updated when onStart runs
        // again, which the dialog's OK button triggers.
        gmtDiffButton.setText(offsetLabels[newVal]);
    }

}
