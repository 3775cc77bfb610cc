/*
 * Callback for an Activity that wants to hear when a backup ends.
 */
package com.dg.gtd.android.backup;

public interface BackupListener {

	public void onBackupCompleted(int iRestoredTasks);
}
