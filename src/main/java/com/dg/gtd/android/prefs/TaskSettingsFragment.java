/*
 * Builds the task settings screen from R.xml.prefs_task and keeps each entry's title or summary
 * showing its stored value. onCreateSettingsFragment fills in the text first. bindViews then
 * installs number-picker dialogs for the toolbar collapse delay, note line count and auto-delete
 * days, plus a hide-until dialog and the reminder choices. The handlers only write to the shared
 * preferences, and onSharedPreferenceChanged then reruns the setter for the changed key. The
 * reminder value also controls the auto-reminder-inbox option, which is rechecked on every change.
 * onStop sends a widget update broadcast.
 */
package com.dg.gtd.android.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.HideUntilBean;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Reminder;

import java.util.ArrayList;
import java.util.List;

public class TaskSettingsFragment extends AbstractSettingsFragment {

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    public void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
        // These setters only read preferences and set text, so their order among themselves does
        // not matter. They run before bindViews installs the handlers.
        disableAutoReminderInbox();
        setNavToolbarDelay();
        setReminder();
        setNoteVisibleLines();
        setDefaultHideUntil();
        setAutoDeleteCompletedTasks();
        bindViews();
    }

    private void disableAutoReminderInbox() {
        Preference prefReminderAutoInbox = findPreference(getString(R.string.key_pref_auto_reminder_inbox));
        // The reminder ListPreference stores its code as a String, so it is read as text and
        // parsed, with "-1" when unset. The inbox option is enabled for any reminder other than
        // Reminder.None.
        String reminder = mPreferences.getString(getString(R.string.key_pref_auto_reminder), "-1");
        if (Reminder.getReminder(Integer.parseInt(reminder)) == Reminder.None) {
            prefReminderAutoInbox.setEnabled(false);
        } else {
            prefReminderAutoInbox.setEnabled(true);
        }
    }

    private void setNavToolbarDelay() {
        String lblSeconds = getString(R.string.lbl_seconds);
        // The default comes from a string resource parsed as an integer, so that resource must
        // hold decimal digits. With 5 saved, the title reads the label, a colon, "5" and the
        // seconds label.
        int collapseNavBarDelaySeconds = mPreferences.
                getInt(getString(R.string.key_pref_nav_bar_collapse_delay),
                        Integer.valueOf(getString(R.string.def_pref_nav_bar_collapse_delay)));
        findPreference(getString(R.string.key_pref_nav_bar_collapse_delay)).
                setTitle(getString(R.string.pref_nav_bar_collapse_delay) + ": " + collapseNavBarDelaySeconds + " " + lblSeconds);
    }

    private void setReminder() {
        Preference reminder = findPreference(getString(R.string.key_pref_auto_reminder));
        // The summary is the string resource named after the Reminder constant, looked up at run
        // time. A constant without such a resource makes getString fail.
        String reminderCode = mPreferences.getString(getString(R.string.key_pref_auto_reminder), "-1");
        ((ListPreference) reminder).setSummary((getString(getResources().getIdentifier(
                Reminder.getReminder(Integer.parseInt(reminderCode)).name(),
                "string", getContext().getPackageName()))));
    }

    private void setNoteVisibleLines() {
        // Stored as an int by the note-rows picker. The title is the label, a space, then the
        // count, e.g. the label followed by " 12".
        int maxLines =
                mPreferences.getInt(getString(R.string.key_pref_task_max_note_rows), Integer.parseInt(getString(R.string.def_pref_task_max_note_rows)));
        findPreference(getString(R.string.key_pref_task_max_note_rows))
                .setTitle(getString(R.string.pref_task_max_note_rows) + " " + maxLines);
    }

    private void setDefaultHideUntil() {
        // The default hide-until code is an int, 0 when unset. It is mapped through
        // HideUntil.getHideUntil and shown using the resource named after the constant.
        int code = mPreferences.getInt(getString(R.string.key_pref_task_default_hide_until), 0);
        String label = getString(getResources().getIdentifier(
                HideUntil.getHideUntil(code).name(),
                "string", getContext().getPackageName()));
        findPreference(getString(R.string.key_pref_task_default_hide_until))
                .setSummary(label);
    }

    private void setAutoDeleteCompletedTasks() {
        // Follows the same pattern as the other day title: the saved count, or the parsed resource
        // default, fills the placeholder in pref_task_autom_del_days.
        int days = mPreferences.getInt(getString(R.string.key_pref_task_autom_del_days), Integer.valueOf(getString(R.string.def_pref_task_autom_del_days)));
        Preference prefHotDays = findPreference(getString(R.string.key_pref_task_autom_del_days));
        prefHotDays.setTitle(String.format(getString(R.string.pref_task_autom_del_days), String.valueOf(days)));
    }

    private void bindViews() {
        //delay of collapsing of toolbar
        Preference prefEditNavBar = findPreference(getString(R.string.key_pref_nav_bar_collapse_delay));
        // Opens a picker for 0–100 seconds, seeded with the saved delay or the resource default.
        // Done stores the value; Cancel stores nothing.
        prefEditNavBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                dialogBuilder.setTitle(getString(R.string.lbl_seconds));
                dialogBuilder.setMessage(getString(R.string.pref_nav_bar_collapse_delay_summary));
                dialogBuilder.setView(dialogView);
                // The same number_picker_dialog layout serves all three numeric dialogs; the
                // picker is found inside each fresh inflation.
                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(100);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_nav_bar_collapse_delay), Integer.valueOf(getString(R.string.def_pref_nav_bar_collapse_delay))));
                // Stops scrolling from the top of the range wrapping around to the bottom.
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        Logger.d(TAG, "onValueChange: " + i1);
                    }
                });
                dialogBuilder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        // apply() updates the in-memory value at once and writes to disk in the
                        // background. The change listener then updates the title.
                        mPreferences.edit().putInt(getString(R.string.key_pref_nav_bar_collapse_delay), numberPicker.getValue()).apply();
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

        //max lines in content of task
        Preference prefMaxLines = findPreference(getString(R.string.key_pref_task_max_note_rows));
        // Note rows range from 1 to 300, so zero lines cannot be chosen. This dialog sets a title
        // but no message.
        prefMaxLines.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                dialogBuilder.setTitle(getString(R.string.pref_task_max_note_rows_summary));
                dialogBuilder.setView(dialogView);
                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(300);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_task_max_note_rows), Integer.parseInt(getString(R.string.def_pref_task_max_note_rows))));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        Logger.d(TAG, "onValueChange: " + i1);
                    }
                });
                dialogBuilder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        mPreferences.edit().putInt(getString(R.string.key_pref_task_max_note_rows), numberPicker.getValue()).apply();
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

        //reminder
        Reminder[] reminders = Reminder.values();
        int size = reminders.length;
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Skipping Time means it can never be picked as the automatic reminder here.
            if (reminders[i] == Reminder.Time) continue;
            String name = getString(getResources().getIdentifier(
                    reminders[i].name(), "string", getContext().getPackageName()));
            entries.add(name);
            values.add(Integer.toString(reminders[i].value()));
        }
        ListPreference prefReminder = (ListPreference) findPreference(getString(R.string.key_pref_auto_reminder));
        // The labels are what the list shows; the entry value at the same index is the String
        // stored when that label is chosen.
        prefReminder.setEntries(entries.toArray(new String[0]));
        prefReminder.setEntryValues(values.toArray(new CharSequence[0]));

        //default hide until
        Preference prefDefaultHide = findPreference(getString(R.string.key_pref_task_default_hide_until));
        prefDefaultHide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                HideUntilBean hideUntil = new HideUntilBean();
                // Seeds the dialog with the saved code (0 when unset) and with whether
                // TaskDetailExt treats that code as a due-date radio choice.
                hideUntil.hideCode = mPreferences.getInt(getString(R.string.key_pref_task_default_hide_until), 0);
                hideUntil.hideUntilDue = TaskDetailExt.isHideUntilDuedateRadioBtn(hideUntil.hideCode);
                GuiHelper.createDialogHideUntil(getActivity(), hideUntil, false, new AdapterView.OnItemClickListener() {
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked row's tag must be the name of a HideUntil constant, or
                        // valueOf throws IllegalArgumentException. The chosen code is saved, and
                        // the summary refresh follows through onSharedPreferenceChanged.
                        int hideCode = HideUntil.valueOf((String) view.getTag()).value();
                        mPreferences.edit().putInt(getString(R.string.key_pref_task_default_hide_until), hideCode).apply();
                    }
                });
                return true;
            }
        });

        //days auto delete completed tasks
        Preference prefAutoDelete = findPreference(getString(R.string.key_pref_task_autom_del_days));
        // Opens a picker for 1–300 auto-delete days, seeded with the saved count or the parsed
        // resource default. Only Done saves.
        prefAutoDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                dialogBuilder.setTitle(getString(R.string.lbl_days));
                dialogBuilder.setMessage(getString(R.string.pref_task_autom_del_summary));
                dialogBuilder.setView(dialogView);
                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(300);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_task_autom_del_days), Integer.valueOf(getString(R.string.def_pref_task_autom_del_days))));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        Logger.d(TAG, "onValueChange: " + i1);
                    }
                });
                dialogBuilder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        mPreferences.edit().putInt(getString(R.string.key_pref_task_autom_del_days), numberPicker.getValue()).apply();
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
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The inbox check runs for every changed key, before the key tests, so it still happens
        // when a branch returns early. Each branch then refreshes only its own entry, and
        // unmatched keys change nothing more.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        disableAutoReminderInbox();

        if (key.equals(getString(R.string.key_pref_nav_bar_collapse_delay))) {
            setNavToolbarDelay();
            return;
        }
        if (key.equals(getString(R.string.key_pref_auto_reminder))) {
            setReminder();
            return;
        }
        if (key.equals(getString(R.string.key_pref_task_max_note_rows))) {
            setNoteVisibleLines();
            return;
        }
        if (key.equals(getString(R.string.key_pref_task_default_hide_until))) {
            setDefaultHideUntil();
            return;
        }
        if (key.equals(getString(R.string.key_pref_task_autom_del_days))) {
            setAutoDeleteCompletedTasks();
            return;
        }
    }

    @Override
    public void onStop() {
        // Sent before super.onStop each time the screen stops, whether or not any setting changed.
        IntentUtils.sendBroadcastWidgetUpdate(getContext());
        super.onStop();
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_task;
    }
}
