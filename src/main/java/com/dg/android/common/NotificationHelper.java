/*
 * Wraps notification posting and ringtone lookup: notify posts through NotificationManagerCompat,
 * and getRingtone turns a stored URI string into a Ringtone.
 */
package com.dg.android.common;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    public static void notify(Context context, int id, Notification notification) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant; without it the
        // notification is dropped silently rather than raising an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If app does not have permission to post notifications
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        manager.notify(id, notification);
    }

    /**
     * Returns null when StringUtils.isNotEmpty rejects the string, so callers must check before
     * playing.
     */
    public static Ringtone getRingtone(Context context, String ringtoneUriStr) {
        if (StringUtils.isNotEmpty(ringtoneUriStr)) {
            Uri uri = getRingtoneUri(ringtoneUriStr);
            return RingtoneManager.getRingtone(context, uri);
        } else {
            return null;
        }
    }

    /**
     * Yields null under the same check; getRingtone never reaches it with such a string.
     */
    private static Uri getRingtoneUri(String ringtoneUriStr) {
        Uri uri = null;
        if (StringUtils.isNotEmpty(ringtoneUriStr)) {
            uri = Uri.parse(ringtoneUriStr);
        }
        return uri;
    }

}
