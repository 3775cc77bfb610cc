/*
 * Shared helpers for app preferences, the backup schedule, runtime permissions and cloud-storage
 * login. Settings live in one private preference file, and other helpers here read keys from it,
 * such as backup time, missed-call option, theme and backup destination. Each permission-required
 * check pairs with a request method showing an AlertDialog. Depending on the method, its OK button
 * asks the system for a permission, opens the app's settings screen, or starts a folder picker or
 * login activity. getSharedPreferencesFile, readFile and writeSharedPreferenceStringToFile let a
 * preference XML file be copied out and written back as raw text.
 */
package com.dg.gtd.android.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dg.android.common.DirectoryPickerActivity;
import com.dg.android.common.StorageHelper;
import com.dg.gtd.android.backup.BackupManager;
import com.dg.gtd.android.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Objects;

public class ApplUtility  {

	private static final String TAG = ApplUtility.class.getSimpleName();
	/**
	 * task is not scheduled constant
	 */
	public static final long NOT_SCHEDULED = 0;
	
	/**
	 * Every preference read and write here and in the sync classes goes through this file name, so
	 * changing it would hide all stored settings.
	 */
	public static SharedPreferences getPreferences(Context context){
		return context.getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * A separate private file, kept apart from the main settings.
	 */
	public static SharedPreferences getTransientPreferences(Context context){
		return context.getSharedPreferences("gtd_transient_prefs", Context.MODE_PRIVATE);
	}
	
	public static File getSharedPreferencesFile(Context context, String prefName) {
		// Builds <data dir>/shared_prefs/<name>.xml from the parent of the files directory, where
		// Android keeps SharedPreferences files; e.g. "gtd_transient_prefs" gives
		// .../shared_prefs/gtd_transient_prefs.xml.
		File prefDir = new File(context.getFilesDir().getParentFile() + System.getProperty("file.separator") + "shared_prefs" + System.getProperty("file.separator"));
      	return new File(prefDir+ System.getProperty("file.separator") + prefName + ".xml");
    }

	 /**
	  * Returns the whole file with every line ended by "\n", so a file without a final newline
	  * gains one and an empty file yields "". The reader is closed in finally even when a read
	  * throws.
	  */
	 public static String readFile(File sharedPrefsFile) throws IOException {

		 BufferedReader reader = new BufferedReader(new FileReader(sharedPrefsFile));
		 try {
			 String line;
			 StringBuilder builder = new StringBuilder();
			 line = reader.readLine();

			 while (line != null) {
				 builder.append(line).append("\n");
				 line = reader.readLine();
			 }

			 return builder.toString();
		 }
		 finally {
	      	reader.close();
		 }
    }


    public static void writeSharedPreferenceStringToFile(Context context, String prefName, String value) {
      	try {
      		File fl= getSharedPreferencesFile(context, prefName);
        	// The result of delete is ignored; FileWriter creates or truncates the file either
        	// way.
        	fl.delete();
			FileWriter writer = new FileWriter(fl);
			writer.write(value);
			writer.flush();
			writer.close();

			// reloads the cached preferences from the restored file, so a later commit does not
			// write the old values back over it
			context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);

		} catch (IOException e) {
			// An I/O failure is only logged; the caller gets no signal and the file may be partly
			// written.
			Log.e(TAG, "Error restoring Shared Preferences", e);
		}
    }
	
	public static Calendar getBackupTimeFromPreference(Context context){
		return getBackupTimeFromPreference(context, getPreferences(context));
	}

	public static boolean isMissedCallsEnabledFromPreference(Context context){
		return getPreferences(context).getBoolean(context.getString(R.string.key_pref_events_missed_call_create_task),
				Boolean.parseBoolean(context.getString(R.string.def_pref_events_missed_call_create_task)));
	}

	/**
	 * The default is today at 03:00:00.000 local time. -999 marks a missing key: the default is
	 * then stored with a synchronous commit and returned, so later calls read that same instant.
	 * Otherwise the stored millis replace both date and time; e.g. a stored 0 yields the epoch.
	 */
	public static Calendar getBackupTimeFromPreference(Context context,  SharedPreferences prefs){
		Calendar defaultTime = Calendar.getInstance();
		defaultTime.set(Calendar.HOUR_OF_DAY, 3);
		defaultTime.set(Calendar.MINUTE, 0);
		defaultTime.set(Calendar.SECOND, 0);
		defaultTime.set(Calendar.MILLISECOND, 0);

		long value = prefs.getLong(context.getString(R.string.key_pref_backup_schedule), -999);

		if (value == -999) {
			prefs.edit().putLong(context.getString(R.string.key_pref_backup_schedule), defaultTime.getTimeInMillis()).commit();
		    return defaultTime;
		}
		else {
			defaultTime.setTimeInMillis(value);
		    return defaultTime;
		}
		
	} 
	
	public static boolean isWriteStoragePermissionRequired(Context context){
		// Storage access counts as required only when the stored backup time is positive and the
		// folder access is not granted; 0 (NOT_SCHEDULED) or less skips the folder check.
		return getBackupTimeFromPreference(context).getTimeInMillis() > 0 && !isSharedDocumentsAccessGranted(context);
	}
	
	public static boolean isSharedDocumentsAccessGranted(Context context){
		StorageHelper storageHelper = new StorageHelper(context);
		// The main preference file name is the same value requestWritePermission passes to the
		// picker as PREF_FILE_NAME, so the picker and this check use one key.
		return storageHelper.isPermissionGranted(storageHelper.getBackupFolderUri("com.dg.gtd.android.lite_preferences"));
	}
	
	public static boolean isReadPhoneStatePermissionsRequired(Context context){
		// A missing phone-state grant matters only while the missed-call option is on.
		return isMissedCallsEnabledFromPreference(context) &&
				 !isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
	}

	public static boolean isReadContactPermissionsRequired(Context context){
		// Always false, so contacts access is never reported as required.
		return false;
	}
	
	public static boolean isPermissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) ==
				PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean isPermissionGranted(Context context, PermissionHelper.PermissionInfo permissionInfo) {
		// An info that is not eligible counts as granted, so callers do not ask for it.
		if (!PermissionHelper.PermissionInfo.isEligible(permissionInfo))
			return true;
		
		return ContextCompat.checkSelfPermission(context, permissionInfo.permission) ==
				PackageManager.PERMISSION_GRANTED;
	}
	
	public static void requestPermissionDialog(Activity activity, PermissionHelper.PermissionInfo permissionInfo, int requestCode){
		requestPermissionDialog(activity, permissionInfo, requestCode, true);
	}
	
	/**
	 * Shows the info's message; only OK sends the system request for that one permission with
	 * requestCode, and Cancel just closes the dialog.
	 */
	public static void requestPermissionDialog(final Activity activity, final PermissionHelper.PermissionInfo permissionInfo, final int requestCode, boolean showRationale) {
		
		new AlertDialog.Builder(activity)
		.setMessage(permissionInfo.messageResId)
		.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton)
		             {
		                 ActivityCompat.requestPermissions(activity, new String[]{permissionInfo.permission}, requestCode);
		             }
		         }
		     )
		.setNegativeButton( "Cancel", null)
		.create()
		.show();
	}
	
	/*
	 * Requests the permission; if asked, also shows a toast explaining why it is needed.
	 */
	public static void requestPermission(Activity activity, String permission, int requestCode, boolean showRationale) {
		
		// Nothing happens when the permission is already granted. The system request goes first.
		// The toast appears only when showRationale is set and the system says a rationale should
		// be shown. It carries the text for the four listed permissions, or a fixed string for any
		// other.
		if (!isPermissionGranted(activity, permission)) {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
			
			if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
	            
	            String message;
	            
	            switch(permission) {
	                case Manifest.permission.ACCESS_FINE_LOCATION:
	                    message = activity.getString(R.string.permission_location);
	                    break;
	                case Manifest.permission.READ_PHONE_STATE:
	                	message = activity.getString(R.string.permission_phone);
	                	break;
	                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
	                	message = activity.getString(R.string.permission_storage);
	                	break;
	                case Manifest.permission.READ_CONTACTS:
	                	message = activity.getString(R.string.permission_contacts);
	                	break;
                	default:
                		message = "unexpected permission";
	            }

	            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	public static void requestWritePermission(final Activity activity) {
		
		new androidx.appcompat.app.AlertDialog.Builder(activity)
		.setMessage("This app requires storage access to perform backups.")
		.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton)
		             {
		                 // Opens the directory picker keyed by the main preference file name, the
		                 // key isSharedDocumentsAccessGranted checks.
		                 Intent intent = new Intent(activity, DirectoryPickerActivity.class);
		                 intent.putExtra("PREF_FILE_NAME", "com.dg.gtd.android.lite_preferences");
		                 activity.startActivity(intent);
		             }
		         }
		     )
		.setNegativeButton( "Cancel", null)
		.create()
		.show();
	}
	
	public static void requestReadPhoneStatePermission(final Activity activity) {
		String message = activity.getString(R.string.permission_phone);
		
		// When the system says a rationale should be shown, OK opens this app's details screen in
		// system settings. Otherwise OK calls requestPermission with request code 0 and no toast.
		// Both dialogs show the same message.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)){
		
			new androidx.appcompat.app.AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int whichButton)
			             {
			                 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                 intent.setData(Uri.parse("package:" + activity.getPackageName()));
				             activity.startActivity(intent);
			             }
			         }
			     )
			.setNegativeButton( "Cancel", null)
			.create()
			.show();
		}
		else{
			new androidx.appcompat.app.AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int whichButton)
			             {
			            	 requestPermission(activity, Manifest.permission.READ_PHONE_STATE, 0, false);
			             }
			         }
			     )
			.setNegativeButton( "Cancel", null)
			.create()
			.show();
		}
	}
	
	public static void requestReadContactPermission(final Activity activity) {
		String message = activity.getString(R.string.permission_contacts);
		
		// Same two-way choice as requestReadPhoneStatePermission, applied to contacts.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)){
		
			new androidx.appcompat.app.AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int whichButton)
			             {
			                 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                 intent.setData(Uri.parse("package:" + activity.getPackageName()));
				             activity.startActivity(intent);
			             }
			         }
			     )
			.setNegativeButton( "Cancel", null)
			.create()
			.show();
		}
		else{
			new androidx.appcompat.app.AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int whichButton)
			             {
			            	 requestPermission(activity, Manifest.permission.READ_CONTACTS, 0, false);
			             }
			         }
			     )
			.setNegativeButton( "Cancel", null)
			.create()
			.show();
		}
	}
	
	public static boolean isNotificationPermissionRequired(Context context) {
		// Below Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so false is
		// returned before any check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return false;

		return !isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
	}

	public static void requestNotificationPermission(final Activity activity) {
		String message = activity.getString(R.string.permission_POST_NOTIFICATIONS_summary);

		// Same two-way choice as the phone-state request: settings screen when a rationale
		// applies, otherwise a direct system request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {

			new androidx.appcompat.app.AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("package:" + activity.getPackageName()));
							activity.startActivity(intent);
						}
					}
					)
					.setNegativeButton("Cancel", null)
					.create()
					.show();
		} else {
			new androidx.appcompat.app.AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							requestPermission(activity, Manifest.permission.POST_NOTIFICATIONS, 0, false);
						}
					}
					)
					.setNegativeButton("Cancel", null)
					.create()
					.show();
		}
	}

	public static String getThemeName(Context context){

		return getPreferences(context).getString(context.getString(R.string.key_pref_theme),
												 context.getString(R.string.def_pref_theme));

	}
	public static boolean isCloudStorageAuthenticationRequired(Context context){

		// Null when unset; Objects.equals then returns false. Login counts as required only when
		// Dropbox backup is selected and the user is not signed in.
		String backupDest = getPreferences(context).getString(context.getString(R.string.key_pref_backup_destination), null);

		if (!Objects.equals(backupDest, BackupManager.BackupDestination.SDCARD_DROPBOX.name() ))
			return false;
		else
			return !CloudingUtility.isBackupServiceAvailable(context, BackupManager.BackupDestination.SDCARD_DROPBOX);

	}

	public static void requestCloudStorageAuthentication(final ComponentActivity activity){
		new androidx.appcompat.app.AlertDialog.Builder(activity)
				.setMessage("This app requires to login to Dropbox to perform backup/restore operations.")
				.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// OK opens the Dropbox login activity; Cancel only closes the dialog.
						activity.startActivity(new Intent(activity, com.dg.cloud.dropbox.UserActivity.class));
					}
				}
				)
				.setNegativeButton( "Cancel", null)
				.create()
				.show();
	}
}
