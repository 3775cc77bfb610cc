/*
 * Turns a missed incoming call into a callback task. onReceive tracks the call across broadcasts
 * with two shared-preference entries. RINGING sets a flag and stores the number. OFFHOOK clears
 * both because the call was answered or placed. IDLE with the flag still set means the phone rang
 * and stopped without being picked up. In that case the number is taken from the intent or from
 * the stored entry, the entries are cleared, and createCallBackTask builds and persists a task,
 * titled with the contact's name when the number matches a contact.
 */
package com.dg.gtd.android.intent;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.PreferenceHelper;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONStringer;

public class PhoneStateReceiver extends BroadcastReceiver {

  final static String TAG = "PhoneStateReceiver";

  @Override
  public void onReceive(final Context context, Intent intent) {
    // The state is one of TelephonyManager's EXTRA_STATE strings; any other value, including null,
    // matches no branch and leaves the stored entries as they are.
    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    Log.d(TAG, "DGT DEBUG: " + state);
    SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);

    String phoneNumber = null;
    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
      // The flag is 1 only if RINGING was seen and no OFFHOOK came after it, so an answered call
      // or an outgoing call that reaches IDLE creates no task.
      if (prefs.getInt(context.getString(R.string.key_pref_call_state_offhook), 0) == 1) {
        phoneNumber = getPhoneNumber(context, prefs, intent);
      }
      // Both entries are cleared on every IDLE, whether or not a task follows, so the next call
      // starts without stale state.
      prefs.edit().remove(context.getString(R.string.key_pref_call_state_offhook)).remove(context.getString(R.string.key_pref_call_phone_number)).commit();
      if (phoneNumber != null) {
        createCallBackTask(context, phoneNumber);
      }

    }
    else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
      prefs.edit().remove(context.getString(R.string.key_pref_call_state_offhook)).remove(context.getString(R.string.key_pref_call_phone_number)).commit();
    }
    else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {

      // The flag and the number are written in two separate commits; the number may be null when
      // this broadcast carries none.
      prefs.edit().putInt(context.getString(R.string.key_pref_call_state_offhook), 1).commit();
      prefs.edit().putString(context.getString(R.string.key_pref_call_phone_number), extractPhoneNumber(intent)).commit();
    }
  }

  /**
   * Prefers a number in the current IDLE intent and falls back to the one saved at RINGING;
   * returns null if neither exists, and then no task is created.
   */
  private String getPhoneNumber(final Context context, SharedPreferences prefs, Intent intent) {
    String phoneNumber = extractPhoneNumber(intent);
    return phoneNumber == null ? prefs.getString(context.getString(R.string.key_pref_call_phone_number), null) : phoneNumber;
  }

  /**
   * Checks the incoming-call extra first and the generic phone-number extra second; either may be
   * absent.
   */
  private String extractPhoneNumber(Intent intent) {
    String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    if (phoneNumber == null) {
      phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    }
    return phoneNumber;
  }

  /**
   * Returns without creating a task when the number is null, contacts cannot be read, or the
   * missed-call preference is off; all three checks run before any query.
   */
  private void createCallBackTask(final Context context, String phoneNumber) {
    if (phoneNumber == null) {
      return;
    }

    // Without access to contacts no task is created.
    boolean hasReadContactsPermission = ApplUtility.isPermissionGranted(context, Manifest.permission.READ_CONTACTS);
    if (!hasReadContactsPermission) {
      return;
    }

    SharedPreferences prefs = ApplUtility.getPreferences(context);
    boolean enabled = prefs.getBoolean(context.getString(R.string.key_pref_events_missed_call_create_task), Boolean.valueOf(context.getString(R.string.def_pref_events_missed_call_create_task)));
    if (!enabled) {
      return;
    }

    String longDateFormat = prefs.getString(context.getString(R.string.key_pref_long_date_format), context.getString(R.string.def_long_date_format));
    String shortTimeFormat;
    boolean use24hClock = prefs.getBoolean(context.getString(R.string.key_pref_time_format), Boolean.parseBoolean(context.getString(R.string.def_use_24h_format)));
    // The pattern kk gives hours 1-24 and hh with aa gives 12-hour time with an AM/PM marker, so
    // 14:05 shows as 14:05 or as 02:05 PM.
    shortTimeFormat = use24hClock ? "kk:mm" : "hh:mm aa";

    Task task = new Task();
    task.setType(TaskType.CALL.value());

    // The number is URL-encoded into the PhoneLookup filter URI, which returns contacts whose
    // numbers match it; only the first row is used.
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };

    Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

    JSONStringer stringer = new JSONStringer();

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        String contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
        if (contactId != null) {
          try {
            // Stores a JSON object whose DGT_META entry holds the contact id under _id, which
            // links the CALL task to the matched contact.
            stringer.object().key("DGT_META").object().key("_id").value(contactId).endObject().endObject();
            task.setMetainf(stringer.toString());
          }
          catch (JSONException e) {
            // TODO: handle
          }
        }
        // The title is the return-call label, the contact name and the number, followed by the
        // missed-on label with the current date and time in parentheses.
        final StringBuilder sb = new StringBuilder(context.getString(R.string.task_type_return_call));
        sb.append(" ").append(cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
        sb.append(" ").append(phoneNumber);
        sb.append(" (").append(context.getString(R.string.missed_on));
        sb.append(" ").append(GuiHelper.formatDateOrNone(context, Calendar.getInstance().getTimeInMillis(), longDateFormat));
        sb.append(" ").append(GuiHelper.formatTimeOrNone(context, Calendar.getInstance().getTimeInMillis(), true, shortTimeFormat));
        sb.append(")");
        task.setTitle(sb.toString());
      }
      cursor.close();
    }

    // An empty title means no contact matched or the cursor was null. The task then becomes a
    // RETURN_CALL whose title and metadata carry only the number. The shared stringer is still
    // empty here, because the matching branch always sets a title.
    if (TextUtils.isEmpty(task.getTitle())) {
      task.setType(TaskType.RETURN_CALL.value());
      final StringBuilder sb = new StringBuilder(context.getString(R.string.task_type_return_call));
      sb.append(" ").append(phoneNumber);
      sb.append(" (").append(context.getString(R.string.missed_on));
      sb.append(" ").append(GuiHelper.formatDateOrNone(context, Calendar.getInstance().getTimeInMillis(), longDateFormat));
      sb.append(" ").append(GuiHelper.formatTimeOrNone(context, Calendar.getInstance().getTimeInMillis(), true, shortTimeFormat));
      sb.append(")");
      task.setTitle(sb.toString());
      try {
        stringer.object().key("DGT_META").object().key("number").value(phoneNumber).endObject().endObject();
        task.setMetainf(stringer.toString());
      }
      catch (JSONException e) {
        // TODO: handle
      }
    }


    boolean hasDueDate = prefs.getBoolean(context.getString(R.string.key_pref_events_missed_call_create_task_with_due_date), Boolean.valueOf(context.getString(R.string.def_pref_events_missed_call_create_task_with_due_date)));
    if (hasDueDate) {
      // The offset comes from preferences, falling back to the resource default. For example, 1
      // gives a due date through DateHelper.getNowWithDelta(1), with the due time marked as set
      // and a reminder when the task is due.
      int daysFromNow = prefs.getInt(context.getString(R.string.key_pref_events_missed_call_create_task_due_date), Integer.parseInt(context.getString(R.string.def_pref_events_missed_call_create_task_due_date)));
      Calendar nowPlus = DateHelper.getNowWithDelta(daysFromNow);
      task.setDueDate(nowPlus.getTimeInMillis());
      task.setDueTimeSet(true);
      task.setReminder(Reminder.WhenTaskDue.value());
    }

    // Hands the task to TaskManager.persistTaskChange together with a new DAO and a fresh empty
    // Task.
    TaskManager.persistTaskChange(context, new TaskDAOImpl(context), task, new Task(), true);
  }
}
