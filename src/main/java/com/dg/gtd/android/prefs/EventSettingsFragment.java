/*
 * Lets the user view and edit a minute count for the missed-call task due date, stored as an int
 * preference limited to 1 to 60 by the picker. setMissedCallRemind puts the current stored or
 * default value into the preference title. The click listener from setListeners opens a
 * number-picker dialog seeded with that same value. Done writes the chosen number and then
 * rebuilds the title directly.
 */
package com.dg.gtd.android.prefs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.dg.android.common.Logger;
import com.dg.gtd.android.lite.R;

public class EventSettingsFragment extends AbstractSettingsFragment {

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_event;
    }

    @Override
    public void onCreateSettingsFragment(Bundle b, String rootKey) {
        setMissedCallRemind();
        setListeners();
    }

    private void setMissedCallRemind() {
        Preference preference = findPreference(getString(R.string.key_pref_events_missed_call_create_task_due_date));
        // With no stored value, the default resource string is parsed as an int, so that string
        // must be numeric or parseInt throws.
        int p = mPreferences.getInt(getString(R.string.key_pref_events_missed_call_create_task_due_date),
                Integer.parseInt(getString(R.string.def_pref_events_missed_call_create_task_due_date)));

        // The title resource is a format string with one %s slot; a stored 15 becomes the text
        // "15" in that slot.
        String title = String.format(getString(R.string.pref_events_missed_call_create_task_due_date), String.valueOf(p));
        preference.setTitle(title);
    }

    private void setListeners() {
        Preference preference = findPreference(getString(R.string.key_pref_events_missed_call_create_task_due_date));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View vg = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                builder.setTitle(getString(R.string.lbl_minutes));
                builder.setView(vg);
                final NumberPicker numberPicker = vg.findViewById(R.id.dialog_number_picker);
                // The picker allows 1 to 60 minutes, so zero cannot be chosen here.
                numberPicker.setMaxValue(60);
                numberPicker.setMinValue(1);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_events_missed_call_create_task_due_date),
                        Integer.parseInt(getString(R.string.def_pref_events_missed_call_create_task_due_date))));
                // With wrapping off, scrolling stops at 1 and at 60 instead of cycling round.
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Logger.d(TAG, "onValueChange: " + newVal);
                    }
                });
                builder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        // apply updates the in-memory value at once, so the setMissedCallRemind
                        // call that follows reads the new number.
                        mPreferences.edit().putInt(getString(R.string.key_pref_events_missed_call_create_task_due_date), numberPicker.getValue()).apply();
                        // This class has no change listener for this key, so the title has to be
                        // refreshed explicitly here.
                        setMissedCallRemind();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
