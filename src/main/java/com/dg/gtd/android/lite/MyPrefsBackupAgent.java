package com.dg.gtd.android.lite;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class MyPrefsBackupAgent extends BackupAgentHelper {
  final static String TAG = "MyPrefsBackupAgent";

  // An arbitrary string used within the BackupAgentHelper implementation to
  // identify the SharedPreferenceBackupHelper's data.
  final static String PREFS_BACKUP_KEY = "prefs";
  /**
   * Backs up the one preferences file named by PREFS, which Welcome reads too. The name matches
   * the platform's default preferences file name for this package.
   */
  final static String PREFS = "com.dg.gtd.android.lite_preferences";

  // Allocate a helper and add it to the backup agent
  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
    addHelper(PREFS_BACKUP_KEY, helper);
  }
}
