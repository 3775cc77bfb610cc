/*
 * Static access to named private SharedPreferences files and to the backup-folder key that
 * DirectoryPickerActivity writes.
 */
package com.dg.android.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static final String key_pref_backup_folder = "pref_backup_folder";

    private PrefsHelper() {
    }

    public static void persist(SharedPreferences.Editor e) {
        // apply updates memory at once and writes to disk in the background.
        e.apply();
    }

    public static SharedPreferences getSettings(Context ctx, String pref_file_name) {
        return ctx.getSharedPreferences(pref_file_name, Context.MODE_PRIVATE);
    }

    public static String getBackupFolderUriString(Context ctx, String pref_file_name) {
        // Null when no folder has been chosen.
        return getSettings(ctx, pref_file_name).getString(key_pref_backup_folder, null);
    }
}
