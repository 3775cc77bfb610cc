/*
 * Runs a backup or a restore on an AsyncTask background thread and shows a progress dialog when
 * the context is an Activity. Operation 2 calls BackupManager.doBackup, and any other value calls
 * doRestore. An EncryptionException without a cause keeps its message for the UI thread. For
 * operation 3, onPostExecute deletes the backup file, shows an encryption error dialog if there is
 * one, and calls back into Settings.
 */
package com.dg.gtd.android.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.dg.android.common.Logger;
import com.dg.android.common.ProgressDialogHelper;
import com.dg.android.common.StorageHelper;
import com.dg.android.commons.encryption.EncryptionException;
import com.dg.gtd.android.activity.Settings;
import com.dg.gtd.android.lite.R;

public class BackupThread extends AsyncTask<Void,Void,Boolean>{

	static final String TAG = "BackupThread";

	private Context mContext;
	private int mOperation;
	private String backupFileName;
	/**
	 * Name of a string resource. It is set in the background when a restore fails with an
	 * EncryptionException that has no cause; null means no dialog.
	 */
	private String errorMessageKey;

	public BackupThread(final Context target, final int opToDo, final String backupFileName) {
		mContext = target;
		mOperation = opToDo;
		this.backupFileName = backupFileName;
	}

	@Override
	public void onPreExecute() {
		if (mContext instanceof Activity) {
			// operation 2 is a backup, anything else a restore
			if (mOperation == 2)
				ProgressDialogHelper.showDialog(mContext, mContext.getString(R.string.msg_backup_running));
			else
				ProgressDialogHelper.showDialog(mContext, mContext.getString(R.string.msg_restore_running));
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Logger.d(TAG, "Backup started");
		if (mOperation == 2)
			BackupManager.doBackup(mContext);
		else
			try {
				BackupManager.doRestore(mContext, backupFileName);
			} catch (EncryptionException ex) {
				// If there is a cause, it is rethrown unchecked, which ends the task without
				// onPostExecute; otherwise the message is kept as a resource name.
				if (ex.getCause() != null) {
					throw new IllegalStateException(ex.getCause());
				} else {
					errorMessageKey = ex.getMessage();
				}
			}

		Logger.d(TAG, "Backup completed");
		// Always true; failures are reported through errorMessageKey, toasts or notifications
		// instead.
		return true;
	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}

	@Override
	public void onPostExecute(Boolean result) {
		// Dismissed for every operation. For operation 3, mContext must be a Settings activity
		// because of the cast at the end.
		ProgressDialogHelper.dismissDialog();
		// operation 3 is a restore
		if (mOperation == 3) {
			final StorageHelper storageHelper = new StorageHelper(mContext);
			// Deleted again because doRestore deletes the file only on success.
			storageHelper.deleteInternalBackupFile(backupFileName);
			if (errorMessageKey != null) {
				// getIdentifier turns the kept key into a string resource id within this package.
				AlertDialog alertDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.encryption)
					.setIcon(R.drawable.ic_warning)
					.setMessage( mContext.getResources().getIdentifier(errorMessageKey, "string", mContext.getPackageName()))
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
				alertDialog.show();
			}
			((Settings) mContext).onPostRestoreExecute();
		}
	}
}
