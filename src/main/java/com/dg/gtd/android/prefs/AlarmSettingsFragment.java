/*
 * Alarm settings screen stored in the app's main preferences file and loaded from the alarm
 * preference XML. On creation it fills summaries and titles from stored values and attaches click
 * handlers. The sound preference opens the system ringtone picker, whose result mStartForResult
 * writes back. The wake-screen timeout and nagging interval open number-picker dialogs that write
 * directly. Every write returns through onSharedPreferenceChanged, which refreshes the shown text
 * and reschedules or cancels the next task alarm.
 */
package com.dg.gtd.android.prefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.dg.android.common.Logger;
import com.dg.android.common.NotificationHelper;
import com.dg.android.common.ResourceHelper;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.common.model.Task;

import java.util.Arrays;

public class AlarmSettingsFragment extends AbstractSettingsFragment {

  private static final String TAG = "AlarmSettingsFragment";

  @Override
  protected String getPreferenceFilename() {
    return "com.dg.gtd.android.lite_preferences";
  }

  @Override
  public void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
    // These helpers read mPreferences and findPreference, both ready because the base class set
    // the file and loaded the XML before calling this hook.
    setSoundSummary();
    setVibrateSummary();
    setWakeScreenNotification();
    setNaggingAlarmInterval();
    setListeners();
  }

  private void setSoundSummary() {
    // null means no sound was ever chosen, and an empty string is what the picker result stores
    // for Silent. When no Ringtone comes back, the summary is left empty.
    String alarmSound = this.mPreferences.getString(getString(R.string.key_pref_notification_sound), null);
    Ringtone ringtone = NotificationHelper.getRingtone(getActivity(), alarmSound);
    String summary = "";
    if (ringtone != null)
      summary = ringtone.getTitle(getActivity());
    findPreference(getString(R.string.key_pref_notification_sound)).setSummary(summary);
  }

  private void setVibrateSummary() {
    // The stored value is run through ResourceHelper before display; when nothing is stored, the
    // default resource string is used.
    String vibrate = this.mPreferences.getString(getString(R.string.key_pref_vibrate),
      getString(R.string.def_pref_vibrate_entries));
    vibrate = ResourceHelper.getStringFromKey(getActivity(), vibrate);
    findPreference(getString(R.string.key_pref_vibrate)).setSummary(vibrate);
  }

  private void setWakeScreenNotification() {
    Preference pref = findPreference(getString(R.string.key_pref_wake_screen_timeout));
    // The timeout is stored in milliseconds and shown in whole seconds by integer division: the
    // default 5000 shows as 5, and 7500 would show as 7.
    pref.setTitle(getString(R.string.pref_wake_screen_timeout) + ": " +
      (this.mPreferences.getInt(getString(R.string.key_pref_wake_screen_timeout), 5000)/1000) + " "  + getString(R.string.lbl_seconds));
  }

  private void setNaggingAlarmInterval() {
    Preference pref = findPreference(getString(R.string.key_pref_nagging_alarm_interval));
    // The interval is stored directly in minutes, with a default of 5.
    pref.setTitle(getString(R.string.pref_nagging_alarm_interval) + ": " +
      (this.mPreferences.getInt(getString(R.string.key_pref_nagging_alarm_interval), 5)) + " "  + getString(R.string.lbl_minutes));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // The base handler runs first, so alarm keys also get the backup request and any widget
    // refresh.
    super.onSharedPreferenceChanged(sharedPreferences, key);

    if (key.equals(getString(R.string.key_pref_enable_alarms))) {
      // A missing key counts as enabled.
      if (mPreferences.getBoolean(key, true)) {
        Logger.d(TAG, "alarm enabled");
        TaskAlarmManager.setNextAlarm(getContext());
      } else {
        Logger.d(TAG, "alarm disabled");
        // When alarms are turned off, the DAO finds the next alarm task from today's time, is
        // released, and then only that task's alarm is cancelled by id. If no task is found,
        // nothing is cancelled.
        TaskDAOImpl dao = new TaskDAOImpl(getContext());
        Task nextAlarmTask = dao.findNextAlarm(DateHelper.getToday().getTimeInMillis());
        dao.destroy();
        if (nextAlarmTask != null) {
          TaskAlarmManager.cancelAlarm(getContext(), nextAlarmTask.getId());
        }
      }
    } else if (key.equals(getString(R.string.key_pref_wake_screen_timeout))) {
      // The timeout only changes the label; no alarm is rescheduled.
      setWakeScreenNotification();
    } else if (key.equals(getString(R.string.key_pref_notification_sound))) {
      setSoundSummary();
    } else if (key.equals(getString(R.string.key_pref_nagging_alarm))) {
      // Both nagging settings reschedule the next alarm so the new behaviour takes effect. An
      // interval change also refreshes its title first.
      TaskAlarmManager.setNextAlarm(getContext());
    } else if (key.equals(getString(R.string.key_pref_nagging_alarm_interval))) {
      setNaggingAlarmInterval();
      TaskAlarmManager.setNextAlarm(getContext());
    }
  }

  private void setListeners() {
    /* set listener for sound preference */
    findPreference(getString(R.string.key_pref_notification_sound)).setOnPreferenceClickListener(preference -> {
      // Launch system's default Ringtone Picker
      Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
      // Restore previous selected value
      String uri = mPreferences.getString(getString(R.string.key_pref_notification_sound), null);
      // Preselection in the picker has three cases: null (never set) selects the system default
      // notification sound, an empty string selects Silent via a null URI, and anything else is
      // parsed as a URI.
      if (uri != null) {
        if (uri.length() == 0)
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        else
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
      } else {
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
      }
      // The picked sound is stored by the result callback registered in mStartForResult, not here.
      mStartForResult.launch(intent);
      return true;
    });

    /* set listener for wake screen timeout preference */
    findPreference(getString(R.string.key_pref_wake_screen_timeout)).setOnPreferenceClickListener(
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
          LayoutInflater inflater = getLayoutInflater();
          final View dialogView = inflater.inflate(R.layout.number_picker_dialog, null);
          alert.setTitle(getString(R.string.pref_wake_screen_timeout));
          alert.setMessage("Message");
          alert.setView(dialogView);
          // The picker shows these second values at positions 1 to 5, one above each array index.
          final String[] entries = { "5", "10", "20", "30", "60" };
          // For example, a stored 20000 ms becomes "20", which is index 2, so the picker opens at
          // value 3.
          int value = Arrays.asList(entries).indexOf(String.valueOf(mPreferences.getInt(getString(R.string.key_pref_wake_screen_timeout), 5000)/1000));
          final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);
          numberPicker.setMinValue(1);
          numberPicker.setMaxValue(5);
          numberPicker.setDisplayedValues(entries);
          numberPicker.setValue(value+1); // first field has index 1
          numberPicker.setWrapSelectorWheel(false);
          // The change listener only logs. Nothing is saved until Done is pressed.
          numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
              Logger.d(AlarmSettingsFragment.TAG, "onValueChange: " + newVal);
            }
          });

          alert.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              Logger.d(AlarmSettingsFragment.TAG, "onClick: " + numberPicker.getValue());
              // The value is converted back to milliseconds: picker value 4 selects entries[3] =
              // "30", which stores 30000. The write then refreshes the title through
              // onSharedPreferenceChanged.
              mPreferences.edit()
                .putInt(getString(R.string.key_pref_wake_screen_timeout), Integer.valueOf(entries[numberPicker.getValue()-1])*1000)
                .apply();
              dialog.dismiss();
            }
          });

          // Cancel closes the dialog without writing, so the stored timeout stays the same.
          alert.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });

          alert.create().show();
          return true;
        }
      }
    );

    findPreference(getString(R.string.key_pref_nagging_alarm_interval)).setOnPreferenceClickListener(
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
          LayoutInflater inflater = getLayoutInflater();
          final View dialogView = inflater.inflate(R.layout.number_picker_dialog, null);
          alert.setTitle(getString(R.string.pref_nagging_alarm_interval));
          alert.setMessage(getString(R.string.lbl_minutes));
          alert.setView(dialogView);
          final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);
          // The range is 1 to 15 minutes, and the picker value is stored as is, so no index
          // mapping is needed here.
          numberPicker.setMinValue(1);
          numberPicker.setMaxValue(15);
          numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_nagging_alarm_interval), 5));
          numberPicker.setWrapSelectorWheel(false);
          numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
              Logger.d(AlarmSettingsFragment.TAG, "onValueChange: " + newVal);
            }
          });

          alert.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              Logger.d(AlarmSettingsFragment.TAG, "onClick: " + numberPicker.getValue());
              // This write reaches onSharedPreferenceChanged, which updates the title and
              // reschedules the next alarm.
              mPreferences.edit()
                .putInt(getString(R.string.key_pref_nagging_alarm_interval), numberPicker.getValue())
                .apply();
              dialog.dismiss();
            }
          });

          alert.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });

          alert.create().show();
          return true;
        }
      }
    );
  }

  /**
   * The launcher is registered as a field initializer, so registration happens during fragment
   * construction, before the fragment is started, as the Activity Result API requires.
   */
  final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    result -> {
      // A cancelled pick, or any non-OK result, leaves the stored sound unchanged.
      if (result.getResultCode() == Activity.RESULT_OK) {
        Intent data = result.getData();
        // A null pick means Silent and is stored as an empty string.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
          // This string is what setSoundSummary and the picker's preselection read back later.
          this.mPreferences.edit().putString(getString(R.string.key_pref_notification_sound), uri.toString()).apply();
        } else {
          this.mPreferences.edit().putString(getString(R.string.key_pref_notification_sound), "").apply();
        }
      }
    }
  );

  @Override
  protected int getPreferenceXml() {
    return R.xml.prefs_alarm;
  }
}
