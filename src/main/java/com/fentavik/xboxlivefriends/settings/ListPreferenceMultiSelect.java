package com.fentavik.xboxlivefriends.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A {@link ListPreference} which remembers multiple values selected by the user.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    private boolean[] checkedItems;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sized from the XML entries, if any, so the dialog and the close handler can index it by
        // entry position; must match getEntryValues() in length.
        checkedItems = new boolean[getEntries() == null ? 0 : getEntries().length];
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Replacing the entries discards earlier ticks, since the new array starts all false.
        checkedItems = new boolean[entries.length];
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Inititalize the dialog box.
        CharSequence[] entries = getEntries();
        CharSequence[] vals = getEntryValues();
        // The checked array is indexed by entry position and matched against entryValues by the
        // same index, so both arrays must line up one to one.
        if (entries == null || vals == null || entries.length != vals.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Initialize our multi-select boolean array.
        selectCurrentValues();

        // The dialog box shows the array-defined entries as checkable items.
        builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener () {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Only the in-memory array changes here; nothing is stored until the dialog closes
                // with a positive result.
                checkedItems[which] = isChecked;
            }
        });
    }

    /**
     * Stored value is entry values joined by ";", for example "a;c". Null or empty gives null, not
     * an empty array, so callers must check for null.
     */
    public static String[] splitValues(CharSequence val) {
        if (val == null || "".equals(val)) {
            return null;
        }
        return ((String)val).split(";");
    }

    /**
     * Ticks exactly the stored values, so ticks left from an earlier cancelled dialog are cleared.
     */
    private void selectCurrentValues() {
        CharSequence[] entryValues = getEntryValues();
        String myVal = getValue();
        java.util.Arrays.fill(checkedItems, false);

        // Parse the existing value.
        String[] myValues = splitValues(myVal);
        if (myValues == null) {
            // No values configured
            return;
        }

        // Mark all selected values as selected.
        for (int i = 0; i < myValues.length; i++) {
            // Pieces are trimmed, so "a; c" still matches "c"; values with no matching entry are
            // ignored.
            String myValue = myValues[i].trim();
            for (int j = 0; j < entryValues.length; j++) {
                if (entryValues[j].equals(myValue)) {
                    checkedItems[j] = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {

            // Concatenate all selected values together.
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i]) {
                    value.append(entryValues[i]).append(";");
                }
            }
            // The listener receives the raw StringBuffer with its trailing ";", not the String
            // that gets stored.
            if (callChangeListener(value)) {
                // Set the value in preferences.
                String val = value.toString();
                // Drops the trailing separator: "a;c;" is stored as "a;c"; nothing ticked stores
                // "".
                setValue(val.length() > 0 ? val.substring(0,val.length()-";".length()) : val);
            }
        }
    }
}
