package com.dg.gtd.android.manager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.MyBroadcastReceiver;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;

/**
 * Keeps at most one system alarm per call to setNextAlarm, keyed by task id.
 */
public class TaskAlarmManager {

    private static final String TAG = "TaskAlarmManager";

    private TaskAlarmManager() {
    }

    /**
     * Does some comparisons to see if the alarm manager needs to be called - based on old and new task values.<br><br>
     * <p/>
     * If alarm manager save is required, newTask may have its alarm updated.
     *
     * @param newTask new values being persisted to DB
     * @param origTask original values from DB
     */
    public static boolean isAlarmManagementRequired(Task newTask, Task origTask) {
        // With the due date, time flag and reminder unchanged, only a completion change matters,
        // and only for a task with a timed due date and reminder.
        if ((newTask.getDueDate() == origTask.getDueDate()) && (newTask.isDueTimeSet() == origTask.isDueTimeSet())
            && (newTask.getReminder() == origTask.getReminder())) {
            // if completion status changed
            if (newTask.getCompleted() != origTask.getCompleted()) {
                // if due date set (and hence reminder)
                if ((newTask.getDueDate() > 0) && (newTask.isDueTimeSet()) && (newTask.getReminder() > -1)) {
                    return true;
                }
            }
        } else { // dates or reminder changed
            // if due date set (and hence reminder)
            if ((newTask.getDueDate() > 0) && (newTask.isDueTimeSet()) && (newTask.getReminder() > Reminder.None.value())
                && (newTask.getReminder() <= Reminder.ThirtyDays.value())) {
                // A reminder within None..ThirtyDays is an offset, so the alarm is the due date
                // moved back by that amount.
                newTask.setAlarm(DateHelper.getDateWithDelta(newTask.getDueDate(), (int) newTask.getReminder() * -1).getTimeInMillis());
                return true;
            } else {
                if (newTask.getReminder() != origTask.getReminder()) {
                    // Reminder values above ThirtyDays are used directly as the alarm time.
                    if (newTask.getReminder() > Reminder.ThirtyDays.value()) {
                        // reminder set to alarm
                        newTask.setAlarm(newTask.getReminder());
                        return true;
                    } else if (origTask.getReminder() > Reminder.ThirtyDays.value()) {
                        // reminder alarm removed, clear alarm and set next
                        newTask.setAlarm(0L);
                        return true;
                    }
                }

                if ((origTask.getDueDate() > 0) && (origTask.isDueTimeSet()) && (origTask.getReminder() > Reminder.None.value())
                    && (origTask.getReminder() <= Reminder.ThirtyDays.value())) {
                    // previous due date reminder no longer applies, clear alarm
                    newTask.setAlarm(0);
                    return true;
                }
            }
        }
        // Nothing that affects the alarm changed, so newTask keeps its alarm.
        return false;
    }

    private static void setAlarm(Context context, Task task) {
        // The task id, cast to int, is the request code. cancelAlarm must use the same code,
        // component and action to match this PendingIntent, because extras are ignored when
        // matching.
        int requestCode = (int) task.getId();
        final Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.setAction("com.dg.intent.action.ALARM_ALERT");
        i.putExtra(Task.Column.ID.value(), task.getId());
        // Lets the broadcast reach the app even when it is in the stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = PendingIntentHelper.getBroadcast(context, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        service.cancel(pendingIntent);
        // Exact wall-clock alarm that wakes the device and also fires in Doze.
        service.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, task.getAlarm(), pendingIntent);
        Log.d(TAG, "Next alarm set to " + GuiHelper.formatBackupDateTime(task.getAlarm()));
    }

    public static void cancelAlarm(Context context, long taskId) {
        Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.setAction("com.dg.intent.action.ALARM_ALERT");
        i.putExtra(Task.Column.ID.value(), taskId);

        PendingIntent pendingIntent = PendingIntentHelper.getBroadcast(context, (int) taskId, i,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        service.cancel(pendingIntent);
        pendingIntent.cancel();
        Logger.d(TAG, "cancelAlarm for taskid:" + taskId);

        // Notifications use the same int task id.
        cancelNotification(context, taskId);
    }

    /**
     * Sets the alarm for the next task that has an alarm
     */
    public static void setNextAlarm(Context context) {
        TaskDAOImpl taskDao = new TaskDAOImpl(context);
        Task alarmedTask = taskDao.findNextAlarm(1);
        // Only the one task returned here gets an alarm registered.
        taskDao.destroy();
        if (alarmedTask != null) {
            Log.d(TAG, "Setting next alarm to " + GuiHelper.formatBackupDateTime(alarmedTask.getAlarm()) + " for taskId " + alarmedTask.getId());
            setAlarm(context, alarmedTask);
        }
    }

    public static void cancelNotification(Context context, long taskId) {
        // Ids of zero or below are ignored.
        if (taskId > 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) taskId);
        }
    }

    public static void cancelAllNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
