/*
 * Runs backups and restores of the app's SQLite database through SqliteStreamBackup and reports
 * how they end. doBackup writes the backup file. If the stored destination preference names
 * Dropbox, it hands the file to DropboxApiFacade; otherwise it deletes the internal copy, clears
 * that preference and tells an Activity caller through BackupListener. A failed backup is logged,
 * shown as a toast to Activity callers, and posted as a notification that opens a mail chooser
 * with a failure report. doRestore cancels task alarms and notifications, restores and deletes the
 * file, reschedules backups, signals the UI to restart and finally broadcasts a floating-task
 * update.
 */
package com.dg.gtd.android.backup;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.NotificationHelper;
import com.dg.android.common.PendingIntentHelper;
import com.dg.android.common.StorageHelper;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.android.commons.encryption.EncryptionException;
import com.dg.cloud.dropbox.DropboxApiFacade;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.BackupSettings;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.provider.UiNotifyChangeProvider;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BackupManager {
	
	/**
	 * Where a backup goes: id is a service key, and remoteBackupPath is the remote folder, which
	 * is null for the local-only SDCARD destination.
	 */
	public enum BackupDestination {
		SDCARD("sdcard", null), 
		SDCARD_DROPBOX(DgtIntent.CloudingService.Dropbox.name(),"Dropbox/Apps/DGT GTD/backup");
		
		public final String id;
		public final String remoteBackupPath;
		private BackupDestination(final String id, final String remoteBackupPath) {
			this.id = id;
			this.remoteBackupPath = remoteBackupPath;
		}
	}

	private static final String TAG = "BackupManager";


	
	
	
	/**
	 * BackupThread calls this from doInBackground for operation 2.
	 */
	public static void doBackup(final Context context) {
		  try {
			  SqliteStreamBackup backupDB = new SqliteStreamBackup(context);
			  // Both branches below use this file name, either to upload the file or to delete its
			  // internal copy.
			  final String backupFileName = backupDB.backup();
			  
			  final SharedPreferences prefs = ApplUtility.getPreferences(context);
			  final String backupDestination = prefs.getString(context.getString(R.string.key_pref_backup_destination), BackupDestination.SDCARD.name());
			  // Matches by lowercase substring: a stored "SDCARD_DROPBOX" becomes
			  // "sdcard_dropbox", which contains "dropbox", so the file is uploaded; the default
			  // "SDCARD" does not match and takes the local branch.
			  if (backupDestination.toLowerCase().contains(DgtIntent.CloudingService.Dropbox.name().toLowerCase())) {
				  DropboxApiFacade.backup(context, backupFileName);
			  } else {
			  	(new StorageHelper(context)).deleteInternalBackupFile(backupFileName);
				  // With the key removed, later reads fall back to the SDCARD default used above.
				  prefs.edit().remove(context.getString(R.string.key_pref_backup_destination)).apply();
				  // The count passed is -1, as a backup restores nothing.
				  onBackupCompleted(context, -1);
			  }

		  } catch (IOException | EncryptionException e) {
		   // The failure is shown twice: as a toast now (Activity callers only, which showMessage
		   // needs) and as a notification carrying a mail report.
		   Log.e(TAG, "error creating backup file", e);
		   if (context instanceof Activity)
			   GuiHelper.showMessage(context, e.getLocalizedMessage(), Toast.LENGTH_LONG);
			errorHandling(context, e);
		  }
	}
	
	/**
	 * Posts a tappable notification that opens this app's system details settings page, where
	 * storage permission can be granted.
	 */
	private static void grantWritePermissionNotification(Context context) {
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK is needed because the activity starts from a notification rather than from an
		// existing activity task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("package:" + context.getPackageName()));
		// FLAG_CANCEL_CURRENT drops any matching earlier pending intent with request code 0, so
		// the one built here is used.
		PendingIntent pi = PendingIntentHelper.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		// Create notification to start activity
		Notification.Builder notifBuilder = new Notification.Builder(context, "my_channel_bg_activities");
		notifBuilder.setSmallIcon(R.drawable.ic_notification_error);
		notifBuilder.setContentTitle("Grant storage write permission");
		notifBuilder.setTicker("DGT GTD Backup failure");

		notifBuilder.setContentIntent(pi);
		notifBuilder.setContentText("DGT GTD requires storage access to perform backups.");

		Notification notif = notifBuilder.build();
		// AUTO_CANCEL removes the notification once it is tapped.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationHelper.notify(context,0, notif);
	}
	
	/**
	 * Posts a notification whose tap opens a help web page in a viewer app, for backups that fail
	 * for lack of storage space.
	 */
	private static void redirectToForum(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://forum.example/viewtopic.php?f=4&t=400"));
		PendingIntent pi = PendingIntentHelper.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.Builder notifBuilder = new Notification.Builder(context, "my_channel_bg_activities");
		notifBuilder.setSmallIcon(R.drawable.ic_notification_error);
		notifBuilder.setContentTitle("Tap to open the help page");
		notifBuilder.setTicker("DGT GTD Backup failure");

		notifBuilder.setContentIntent(pi);
		notifBuilder.setContentText("DGT GTD requires storage space to perform backups.");

		Notification notif = notifBuilder.build();
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationHelper.notify(context,0, notif);
	}	

	/**
	 * Builds a mail report of the failure and posts it as a notification; tapping it opens a
	 * chooser of apps that can send the report.
	 */
	private static void errorHandling(final Context context, Throwable e) {
		SharedPreferences appPreferences = ApplUtility.getPreferences(context);
		Intent intent = new Intent(Intent.ACTION_SEND);
		int thisBuild = IntentUtility.getCurrentVersion(context);
		String thisVersion = IntentUtility.getCurrentVersionName(context);
		// The sync service name, or "none" when it was never set, goes into the report.
		String cs = appPreferences.getString("CLOUDING_SERVICE", "none");
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.dgtale_email)});
		intent.putExtra(Intent.EXTRA_SUBJECT, "DGT GTD Backup failure report");
		// The body holds the version name, build number, SDK level, device, manufacturer, model,
		// sync service and the full stack trace of e.
		intent.putExtra(Intent.EXTRA_TEXT, "Version: "+thisVersion+" ("+Integer.valueOf(thisBuild).toString()+")\n\nSDK="+Build.VERSION.SDK_INT+", Device="+Build.DEVICE+", Manufacturer="+Build.MANUFACTURER + ", Model=" + Build.MODEL + ", Sync="+cs+"\n\n"+Log.getStackTraceString(e));
		// createChooser lets the user pick a mail app, and FLAG_IMMUTABLE keeps the report extras
		// fixed once the intent is handed to the system.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, Intent.createChooser(intent, "Send mail..."),  PendingIntent.FLAG_IMMUTABLE);

		// Create notification that opens the mail chooser with the report
		Notification.Builder notifBuilder = new Notification.Builder(context, "my_channel_bg_activities");
		notifBuilder.setSmallIcon(R.drawable.ic_notification_error);
		notifBuilder.setContentTitle("DGT GTD Backup failure");
		notifBuilder.setTicker("DGT GTD Backup failure");

		notifBuilder.setContentIntent(contentIntent);
		notifBuilder.setContentText("Send this crash report to the developer.");

		Notification notification = notifBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// All three notification builders here pass id 0 to NotificationHelper.
		NotificationHelper.notify(context,0, notification);
	}


	/**
	 * Only Activity callers are told, and such a context is cast to BackupListener, so any
	 * Activity reaching here must implement it.
	 */
	private static void onBackupCompleted(Context context, final int itemsRestored) {
		if (context instanceof Activity) {
			((BackupListener)context).onBackupCompleted(itemsRestored);
		}
	}


	/**
	 * Replaces the database with the content of srcDbCryptFilename. An EncryptionException
	 * propagates to the caller, while file errors are only logged and shown as a toast.
	 */
	public static void doRestore(final Context context, final String srcDbCryptFilename) throws EncryptionException {
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		// Looks up the next alarm from DateHelper.getToday(); the DAO is released before the
		// database under it is replaced.
		Task nextTask = taskDao.findNextAlarm(DateHelper.getToday().getTimeInMillis());
		taskDao.destroy();

		// Alarms and notifications for the current data are cleared first, so none fire for tasks
		// the restored database may not contain.
		if (nextTask!=null)
			TaskAlarmManager.cancelAlarm(context, nextTask.getId());
		TaskAlarmManager.cancelAllNotification(context);

		try {
			SqliteStreamBackup backupDB = new SqliteStreamBackup(context);
			backupDB.restore(srcDbCryptFilename);
			StorageHelper storageHelper = new StorageHelper(context);
			// Deleted here only after a successful restore; for operation 3,
			// BackupThread.onPostExecute deletes it again.
			storageHelper.deleteInternalBackupFile(srcDbCryptFilename);

			// Runs only when both the restore and the file deletion succeeded.
			BackupSettings.scheduleBackup(context);

			// Notifying this URI tells observers that the main activity should restart on the new
			// data.
			context.getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(),null);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "error opening backup file", e);
			GuiHelper.showMessage(context, e.getLocalizedMessage(), Toast.LENGTH_LONG);
		} catch (IOException e) {
			Log.e(TAG, "error reading backup file", e);
			GuiHelper.showMessage(context, e.getLocalizedMessage(), Toast.LENGTH_LONG);
		}

		// Runs whether or not the restore succeeded; setPackage keeps the broadcast inside this
		// app.
		Intent msgIntent = new Intent("com.dg.gtd.sync.UTILITY_SERVICE");
		msgIntent.setPackage(context.getPackageName());
		msgIntent.putExtra("operation", DgtIntent.ServiceOperations.UpdateFloatingTasks.name());
		(new UtilityServiceFactory()).sendBroadcast(context, msgIntent);
	}

    /**
     * Only static methods are used, so the class cannot be instantiated.
     */
    private BackupManager() {
    }

}
