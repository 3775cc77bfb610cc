package com.dg.android.common;

import android.content.Context;
import android.content.Intent;

/**
 * Delivers a utility or sync request that the caller has fully built: as a broadcast, or as a
 * service start.
 */
public class UtilityServiceFactory {

    public void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    public void startService(Context context, Intent intent) {
        context.startService(intent);
    }
}
