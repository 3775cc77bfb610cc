/*
 * Builds the hot-list settings screen from R.xml.prefs_hotlist and keeps each entry's title or
 * summary showing its stored value. onCreateSettingsFragment first fills in the text from the
 * current values, then installs the click handlers and the priority choices. The handlers only
 * write to the shared preferences. The visible text changes afterwards, when
 * onSharedPreferenceChanged sees the written key and reruns the matching set method. The logical
 * operator also controls the overdue-task option, so the two refresh together.
 */
package com.dg.gtd.android.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.dg.android.common.Logger;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.enums.Priority;

import java.util.ArrayList;
import java.util.List;

public class HotlistSettingsFragment extends AbstractSettingsFragment {

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    public void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
        // The text setters run before setListeners, and each reads its value with the same default
        // the handlers use: 3 days, priority code "-1" and operator "OR".
        setHotDays();
        setHotPriority();
        setHotLogicalOperator();
        setForceShowOverdueTasks();
        setListeners();
    }

    private void setHotDays() {
        Preference prefHotDays = findPreference(getString(R.string.key_pref_hot_days));
        // Stored as an int by the day picker, with 3 when unset. With 5 saved, the pref_hot_days
        // format string gets "5" for its placeholder.
        int days = mPreferences.getInt(getString(R.string.key_pref_hot_days), 3);
        prefHotDays.setTitle(String.format(getString(R.string.pref_hot_days), String.valueOf(days)));
    }

    private void setHotPriority() {
        // The priority ListPreference saves its entry value as a String, so it is read as text and
        // parsed. The label is the string resource whose name equals the Priority constant's name,
        // so each constant needs a matching resource or getString fails.
        String priority = mPreferences.getString(getString(R.string.key_pref_hot_priority), "-1");
        Preference prefHotPriority = findPreference(getString(R.string.key_pref_hot_priority));
        prefHotPriority.setTitle(String.format(getString(R.string.pref_hot_priority),
                getString(getResources().getIdentifier(
                        Priority.getPriority(Integer.parseInt(priority)).name(),
                        "string", getContext().getPackageName()))));
    }

    private void setHotLogicalOperator() {
        // Any stored value other than "AND" is shown as OR, which matches the default.
        String operator = mPreferences.getString(getString(R.string.key_pref_hot_logical_operator), "OR");
        String operatorLabel = getString(R.string.btn_operator_or);
        String operatorSummary = getString(R.string.pref_hot_or_operator_summary);
        if ("AND".equals(operator)) {
            operatorLabel = getString(R.string.btn_operator_and);
            operatorSummary = getString(R.string.pref_hot_and_operator_summary);
        }
        Preference prefHotOperator = findPreference(getString(R.string.key_pref_hot_logical_operator));
        prefHotOperator.setTitle(operatorLabel);
        prefHotOperator.setSummary(operatorSummary);
    }

    private void setForceShowOverdueTasks() {
        // The force-show-overdue option is enabled only while the operator is AND. With any other
        // value it is greyed out.
        Preference prefForceShow = findPreference(getString(R.string.key_pref_hot_force_show_overdue));
        String operator = mPreferences.getString(getString(R.string.key_pref_hot_logical_operator), "OR");
        if ("AND".equals(operator)) prefForceShow.setEnabled(true);
        else prefForceShow.setEnabled(false);
    }

    private void setListeners() {
        //day
        Preference prefHotDays = findPreference(getString(R.string.key_pref_hot_days));
        // Opens a 0–100 number picker seeded with the saved days. Only Done writes the value;
        // Cancel leaves it untouched. The title then updates through onSharedPreferenceChanged.
        prefHotDays.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                dialogBuilder.setTitle(getString(R.string.pref_hot_days_summary));
                dialogBuilder.setMessage("Message");
                dialogBuilder.setView(dialogView);
                final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(100);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_hot_days), 3));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        // Only logs the new value; nothing is saved until Done.
                        Logger.d(TAG, "onValueChange: " + i1);
                    }
                });
                dialogBuilder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        mPreferences.edit().putInt(getString(R.string.key_pref_hot_days), numberPicker.getValue()).apply();
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                return true;
            }
        });
        //priority
        Priority[] priority = Priority.values();
        int size = priority.length;
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String name = getString(getResources().getIdentifier(
                    priority[i].name(), "string", getContext().getPackageName()));
            entries.add(name);
            values.add(Integer.toString(priority[i].value()));
        }
        ListPreference prefPriority = (ListPreference) findPreference(getString(R.string.key_pref_hot_priority));
        prefPriority.setEntries(entries.toArray(new String[0]));
        prefPriority.setEntryValues(values.toArray(new CharSequence[0]));
        //operator
        Preference prefOperator = findPreference(getString(R.string.key_pref_hot_logical_operator));
        prefOperator.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                // Flips the operator. "OR", or no stored value (which reads as "OR"), becomes
                // "AND"; any other value becomes "OR".
                String operator = "OR".equals(mPreferences.getString(getString(R.string.key_pref_hot_logical_operator), "OR"))
                        ? "AND" : "OR";
                mPreferences.edit().putString(getString(R.string.key_pref_hot_logical_operator), operator).apply();
                return true;
            }
        });

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // After the base class call, only the entry whose key changed is refreshed, and each
        // branch returns. An operator change refreshes both the operator text and the overdue
        // option's enabled state.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.equals(getString(R.string.key_pref_hot_days))) {
            setHotDays();
            return;
        }
        if (key.equals(getString(R.string.key_pref_hot_priority))) {
            setHotPriority();
            return;
        }
        if (key.equals(getString(R.string.key_pref_hot_logical_operator))) {
            setHotLogicalOperator();
            setForceShowOverdueTasks();
            return;
        }
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_hotlist;
    }
}
