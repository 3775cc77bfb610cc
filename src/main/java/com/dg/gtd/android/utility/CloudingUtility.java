/*
 * Decides whether a backup destination or sync service can be used and, if asked, shows the user
 * how to obtain it. For Toodledo and FTP, availability means an app answers the service's intent
 * and, when checkVersion is set, meets a minimum version; Dropbox depends only on whether the user
 * is logged in. When a check fails with showDlg on, showDialog shows one of four download or
 * update dialogs, each opening a market download. The backup and sync entry points read the chosen
 * destination or service from preferences and pass it to isCloudingServiceAvailable.
 */
package com.dg.gtd.android.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dg.android.common.IntentUtility;
import com.dg.cloud.dropbox.DropboxApiFacade;
import com.dg.common.constant.DgtIntent.CloudingService;
import com.dg.gtd.android.backup.BackupManager.BackupDestination;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;

public class CloudingUtility {

	 /**
	  * Dialog ids for showDialog: a download id is used when nothing answers the intent, an update
	  * id when the version is too low.
	  */
	 public static final int DIALOG_GTD_TOODLEDO_DOWNLOAD = 1;
	 public static final int DIALOG_GTD_TOODLEDO_UPDATE = 2;

	 public static final int DIALOG_GTD_VALUE_PACK_DOWNLOAD = 11;
	 public static final int DIALOG_GTD_VALUE_PACK_UPDATE = 12;

	 public static boolean isBackupServiceAvailable(Context context, BackupDestination backupDestination){
		 // Local SD card backup needs nothing more and always reports available; other
		 // destinations map through their id to a CloudingService and are checked without version
		 // check or dialog.
		 if (BackupDestination.SDCARD == backupDestination)
			 return true;
		 else
		 	return isCloudingServiceAvailable(context,
					CloudingService.valueOf(backupDestination.id), false, false);
	 }

	 public static boolean isBackupServiceAvailable(Context context, boolean checkVersion, boolean showDialog){
		// Defaults to SDCARD when unset; a stored name matching no BackupDestination makes valueOf
		// throw IllegalArgumentException.
		BackupDestination backupDestination = BackupDestination.valueOf(ApplUtility.getPreferences(context).getString(
																 context.getString(R.string.key_pref_backup_destination),
																 BackupDestination.SDCARD.name()));

		if (BackupDestination.SDCARD == backupDestination)
			return true;
		else
			return isCloudingServiceAvailable(context,
											  CloudingService.valueOf(backupDestination.id), checkVersion, showDialog);
	}

	public static boolean isToodledoSyncEnabled(Context context) {
		// A missing or empty value means no sync; otherwise the value is resolved through
		// serviceLookup and compared with Toodledo.
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("CLOUDING_SERVICE", null);
		return !TextUtils.isEmpty(value) &&
				(CloudingService.Toodledo == CloudingService.serviceLookup(value));
	}

	public static boolean isSyncServiceAvailable(Context context, boolean checkVersion, boolean showDialog) {
		String cloudingService = PreferenceManager.getDefaultSharedPreferences(context).
				getString("CLOUDING_SERVICE", null);

		// The stored value goes to valueOf, so it must be an exact enum name; any other string
		// throws IllegalArgumentException.
		if (cloudingService != null)
			return isCloudingServiceAvailable(context, CloudingService.valueOf(cloudingService), checkVersion, showDialog);
		else
			return false;
	}

	/**
	 * 
	 * @param checkVersion should pass true to check minVersion and return false if not met
	 * @param showDlg if true, shows the download or update dialog when the service is not available
	 * @return true if the clouding service is available
	 */
	public static boolean isCloudingServiceAvailable(Context context, CloudingService cloudingService, boolean checkVersion, boolean showDlg){

		// These stay 0 only on the Dropbox and default paths, which return before they are read.
		int dlg_market = 0, dlg_update = 0, minVersion = 0;

		// The intent is built before the switch, so it is created even for services that return
		// without using it.
		Intent licenseCheckIntent = IntentUtils.getCloudingIntent(context, cloudingService);

		switch(cloudingService){
			case Toodledo:
			  dlg_update = CloudingUtility.DIALOG_GTD_TOODLEDO_UPDATE;
			  dlg_market = CloudingUtility.DIALOG_GTD_TOODLEDO_DOWNLOAD;
			  // minVersion counts only when checkVersion is true; e.g. if isRequiredVersion
			  // reports 200 not met, Toodledo returns false and, with showDlg, shows the Toodledo
			  // update dialog.
			  minVersion = 200;
			  break;
			  
			case Dropbox:
			  // Dropbox does not use checkVersion or showDlg and never shows a dialog.
			  return DropboxApiFacade.isUserAuthenticated(context);
			  
			case FTP: 
			  dlg_update = CloudingUtility.DIALOG_GTD_VALUE_PACK_UPDATE;
			  dlg_market = CloudingUtility.DIALOG_GTD_VALUE_PACK_DOWNLOAD;
			  minVersion = 109;
			  break;
			  
			default:
				// Any service without a case is reported unavailable.
				return false;
			
		}


		// Installation is checked before version, so a missing app always gets the download
		// dialog, never the update one.
		if (!IntentUtility.isIntentAvailable(context, licenseCheckIntent) ){
			//not installed
			if (showDlg)
				CloudingUtility.showDialog(context, dlg_market);

			return false;
		}
		else if ( checkVersion && !IntentUtility.isRequiredVersion(context, licenseCheckIntent, minVersion)){
			//installed but need to update
			if (showDlg)
				CloudingUtility.showDialog(context, dlg_update);

			return false;
		}
		return true;

	}
	 /**
	  * Needs a Context that can host an AppCompat dialog, in practice an activity. An id matching
	  * no case shows nothing. Each dialog has only a positive button, which opens a market
	  * download.
	  */
	 public static void showDialog(final Context ctx, int id) {
				
		switch (id) {

		case CloudingUtility.DIALOG_GTD_TOODLEDO_DOWNLOAD:
		
			new AlertDialog.Builder(ctx)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.download_gtd_toodledo)
					.setMessage(R.string.download_from_market_msg)
					.setPositiveButton(R.string.download_from_market,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
				
									// Both Toodledo dialogs, download and update, open the market
									// page for this same package; both value-pack dialogs share
									// another.
									ctx.startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.toodledo.demo"));
				
								}
							}).create().show();
			break;
		
		case CloudingUtility.DIALOG_GTD_VALUE_PACK_DOWNLOAD:
		
			new AlertDialog.Builder(ctx)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.download_gtd_value_pack)
					.setMessage(R.string.download_from_market_msg)
					.setPositiveButton(R.string.download_from_market,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
				
				
									ctx.startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.vp"));
				
								}
							}).create().show();
			 break;
		case CloudingUtility.DIALOG_GTD_TOODLEDO_UPDATE:
		
			new AlertDialog.Builder(ctx)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.download_gtd_toodledo)
					.setMessage(R.string.download_update)
					.setPositiveButton(R.string.download_from_market,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
				
									ctx.startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.toodledo.demo"));
								}
							}).create().show();
			break;
				
		case CloudingUtility.DIALOG_GTD_VALUE_PACK_UPDATE:
		
			new AlertDialog.Builder(ctx)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.download_gtd_value_pack)
					.setMessage(R.string.download_update)
					.setPositiveButton(R.string.download_from_market,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
				
									ctx.startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.vp"));
				
								}
							}).create().show();
			break;
		
		} // switch

	}
	     
	 private CloudingUtility(){};

}
