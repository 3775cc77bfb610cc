/*
 * Builds the intent that opens the selected cloud sync screen, schedules an exact end-of-day alarm
 * that asks the utility broadcast to update floating tasks, and broadcasts a forced widget
 * refresh. The cloud choice is read as an enum name from default shared preferences. Each method
 * is static and works only on the Context it is given.
 */
package com.dg.gtd.android.intent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.dg.android.common.PendingIntentHelper;
import com.dg.cloud.dropbox.UserActivity;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;

public class IntentUtils {
    public static final Uri TASK_ITEM_CONTENT_URI = Uri.parse("content://dgt.gtd.plugin.pure.dataprovider/task");

    public static Intent getCloudingIntent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If no service has been chosen, the result is an empty Intent. A stored name that matches
        // no enum constant makes valueOf throw IllegalArgumentException.
        String cloudingServiceKey = prefs.getString("CLOUDING_SERVICE", null);

        if (cloudingServiceKey != null)
            return getCloudingIntent(context, DgtIntent.CloudingService.valueOf(cloudingServiceKey));
        else
            return new Intent();
    }

    public static Intent getCloudingIntent(Context context, DgtIntent.CloudingService cloudService) {
        Intent cloudingIntent = new Intent();
        // Any enum value without a case here returns the empty Intent.
        switch (cloudService) {
            case Toodledo:
                cloudingIntent.setPackage("com.dg.gtd.toodledo.demo");
                cloudingIntent.setAction("com.dg.gtd.toodledo.MAIN");
                break;
            case Dropbox:
                // Dropbox swaps in an explicit intent for an in-app activity. Toodledo only sets a
                // package and action for another app.
                cloudingIntent = new Intent(context, UserActivity.class);
                cloudingIntent.setPackage(context.getPackageName());
                break;
        }

        return cloudingIntent;
    }

    public static void setFloatingCheckIntent(Context context) {
        Intent checkIntent = new Intent(context, MyBroadcastReceiver.class);
        checkIntent.setAction(GtdIntentList.UTILITY_SERVICE);
        checkIntent.putExtra("operation", DgtIntent.ServiceOperations.UpdateFloatingTasks.name());
        // The request code is the hash of the fixed action string, so every call makes an equal
        // PendingIntent. FLAG_UPDATE_CURRENT then updates it, and AlarmManager replaces the
        // earlier alarm instead of adding another.
        PendingIntent mAlarmSender = PendingIntentHelper.getBroadcast(context, checkIntent.getAction().hashCode(), checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long time = DateHelper.getTodayEOD().getTimeInMillis();
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock end of today, even in
        // idle mode.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, mAlarmSender);
    }

    public static void sendBroadcastWidgetUpdate(Context context) {
        Intent intent = new Intent("com.dg.intent.action.FORCE_WIDGET_UPDATE");
        // setPackage limits delivery to one package. The same Intent is then pointed at the second
        // package and sent again, so both widget receivers get it.
        intent.setPackage("com.dg.gtd.android.lite");
        context.sendBroadcast(intent);

        intent.setPackage("com.dg.gtd.plugin.pure");
        context.sendBroadcast(intent);
    }
}
