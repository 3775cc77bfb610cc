package com.dg.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.List;

/**
 * Static intent helpers: result intents, lookups of installed packages and their versions,
 * market links and pinned shortcuts.
 */
public class IntentUtility {

    private IntentUtility() {
    }

    /**
     * A new intent that carries only the extras of the given one, so a result handed back holds
     * no component, data or permission flags taken from the caller.
     */
    public static Intent getTrustedIntent(Intent intent, Context context) {
        Intent trusted = new Intent();
        trusted.setPackage(context.getPackageName());
        trusted.putExtras(intent);
        return trusted;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }

    /**
     * True when the activity the intent resolves to belongs to a package whose version code is at
     * least minVersion.
     */
    public static boolean isRequiredVersion(Context context, Intent intent, int minVersion) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            return false;
        }
        return getVersion(context, info.activityInfo.packageName) >= minVersion;
    }

    public static boolean isAppInstalledOrNot(Context context, String packageName) {
        return getVersion(context, packageName) >= 0;
    }

    public static int getCurrentVersion(Context context) {
        return getVersion(context, context.getPackageName());
    }

    public static String getCurrentVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Version code of a package, or -1 when it is not installed.
     */
    private static int getVersion(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static Intent getMarketDownloadIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Asks the launcher to pin a shortcut that starts the intent. The intent's URI form is the
     * shortcut id, so each task or page gets one shortcut.
     */
    public static void createShortcut(Context context, int iconResId, Intent intent, String title) {
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, intent.toUri(0))
                .setShortLabel(title)
                .setIcon(IconCompat.createWithResource(context, iconResId))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
