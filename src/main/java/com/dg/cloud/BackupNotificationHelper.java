/*
 * Posts and clears the Android notifications for a cloud backup: an ongoing progress notification
 * while uploading, and a separate error notification when it fails. createNotification and
 * completed share NOTIFICATION_ID, so completed removes only the progress notification. error
 * posts under its own id, so the failure message stays after completed runs. On Android 13 and
 * later, both posting methods quietly skip posting unless POST_NOTIFICATIONS has been granted.
 */
package com.dg.cloud;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.cloud.dropbox.R;

public class BackupNotificationHelper {

    /**
     * Id shared by createNotification and completed; reusing it means a new progress notification
     * replaces the previous one instead of stacking.
     */
    private static int NOTIFICATION_ID = 1;

    /**
     * Private constructor: the class only offers static methods.
     */
    private BackupNotificationHelper() {}

    public static void createNotification(Context context) {

        // The channel id must name a channel that already exists on Android 8 and later, or the
        // system will not show the notification; ongoing and no auto-cancel keep it on screen
        // until completed() cancels it.
        Notification notification = new NotificationCompat.Builder(context, "my_channel_bg_activities")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle( context.getString(R.string.uploading_to_cloud))
                .setTicker( context.getString(R.string.uploading))
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // On Android 13 and later, without POST_NOTIFICATIONS the notification is built but not
        // posted; the method just returns and callers carry on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Cancels by id through the platform NotificationManager; cancelling when nothing was posted,
     * as when permission was missing, has no effect.
     */
    public static void completed(Context context) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The content text is the exception message, so an exception with a null message gives a
     * notification with a title but no body text.
     */
    public static void error(Context context, Exception e) {

        Notification notification = new NotificationCompat.Builder(context, "dgt.ERROR_CHANNEL_ID")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.msg_cloud_operation_failure))
                .setTicker( context.getString(R.string.msg_cloud_operation_failure))
                .setOngoing(false)
                .setAutoCancel(false)
                .setContentText(e.getMessage())
                .setSubText("DGT GTD Backup failed")
                .setGroup("gtd-backup-error")
                .setGroupSummary(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // This id differs from NOTIFICATION_ID, so completed() does not clear the error; a second
        // failure replaces the earlier error notification because the id is the same.
        final int id = 99;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        notificationManager.notify(id, notification);

    }

}
