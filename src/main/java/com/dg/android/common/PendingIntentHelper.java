/*
 * Builds activity, service and broadcast PendingIntents with the caller's flags, adding
 * FLAG_MUTABLE on Android 12 and later, where the platform demands an explicit mutability flag; on
 * older releases the flags pass through unchanged.
 */
package com.dg.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentHelper {

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // OR-ing keeps every caller flag, e.g. FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT
            // | FLAG_MUTABLE, which lets extras be filled in when the intent is sent.
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }
}
