/*
 * Activity screen for backing up, restoring and resetting the task database, choosing a sync
 * service and starting a manual sync. Backup, reset and sync-now listeners set mResetAfterwards
 * and mSyncAfterwards, then start a BackupThread. When the backup reports back through
 * onBackupCompleted, those flags decide whether the database is reset and whether the clouding
 * sync activity is launched. Restore builds a file list from the local backup folder or the cloud
 * and shows it in a dialog; after the user confirms, the file is fetched and a restore
 * BackupThread runs. Settings are shared through SharedPreferences: backup-before-sync, backup
 * destination, chosen clouding service and last manual sync time.
 */
package com.dg.gtd.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.dg.android.common.FileMetadata;
import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.android.common.ProgressDialogHelper;
import com.dg.android.common.StorageHelper;
import com.dg.android.common.UiHelper;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.cloud.DownloadFileCallback;
import com.dg.cloud.RetrieveFileListCallback;
import com.dg.cloud.dropbox.DropboxApiFacade;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.backup.BackupListener;
import com.dg.gtd.android.backup.BackupManager;
import com.dg.gtd.android.backup.BackupThread;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.sync.UtilitySync;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Acts as the BackupListener for the BackupThread instances it creates with itself as context, so
 * backup outcomes come back to onBackupCompleted.
 */
public class Settings extends AbstractFragmentActivity implements BackupListener {

	private static final String TAG = Settings.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult and task types for BackupThread; onActivityResult
	 * switches on them, and INTENT_BACKUP and INTENT_RESTORE select the BackupThread task.
	 */
	private static final int INTENT_CHOSE_SERVICE = 0;
	private static final int INTENT_SYNCHRONIZE_NOW = 1;
	public static final int INTENT_BACKUP = 2;
	public static final int INTENT_RESTORE = 3;
	public static final int INTENT_CLOUDING_BACKUP = 4;
	public static final int INTENT_BACKUP_SETTINGS = 5;

	/**
	 * Ids for the legacy onCreateDialog mechanism; both open the same market download prompt with
	 * different messages.
	 */
	private static final int DIALOG_GTD_TOODLEDO_DOWNLOAD = 1;
	private static final int DIALOG_GTD_TOODLEDO_UPDATE = 2;

	/**
	 * Launching intent, kept so the back-press handler can hand it back as the activity result.
	 */
	private Intent mIntent;
	/**
	 * Selects the restore source: true lists the local backup folder, false lists the cloud. The
	 * restore button resets it to true, the dialog's radio group changes it, and choosing an
	 * SDCARD destination in backup settings forces it back to true.
	 */
	private boolean mFromSdcard = true;
	private StorageHelper storageHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_utilities);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.utilities);
		mIntent = getIntent();
		// Created before the listeners are wired, because the restore flow and the local file
		// listing both use it.
		storageHelper = new StorageHelper(this);
		findViewById(R.id.btn_backup).setOnClickListener(onBackupPress);
		findViewById(R.id.btn_restore).setOnClickListener(onRestorePress);
		findViewById(R.id.btn_reset).setOnClickListener(onResetPress);
		findViewById(R.id.btn_chose_service).setOnClickListener(onChoseServicePress);
		findViewById(R.id.btn_toggle_backup).setOnClickListener(onToggleBackupPress);
		// Brings the toggle icon in line with the stored preference before the screen is shown.
		setToggleBtn();
		// Registered with the activity as lifecycle owner, so the callback is removed
		// automatically when the activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, callback);
		if (ApplUtility.isCloudStorageAuthenticationRequired(this)) {
			ApplUtility.requestCloudStorageAuthentication(this);
		}
	}

	/**
	 * Reads the backup-before-sync flag, which defaults to true when unset, and shows the matching
	 * check icon. When the flag is on and write storage permission is still required, it also
	 * requests that permission, so switching the toggle on prompts for access.
	 */
	private void setToggleBtn() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean on = sp.getBoolean(getString(R.string.key_pref_backup_before_sync), true);
		if (on) {
			((ImageView) findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_on);
			if (on && ApplUtility.isWriteStoragePermissionRequired(this)) {
				ApplUtility.requestWritePermission(this);
				return;
			}
		} else {
			((ImageView) findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_off);
		}
	}

	/**
	 * Flips the stored backup-before-sync flag. commit() writes synchronously, so setToggleBtn
	 * reads the new value; e.g. with no stored value the read gives true, false is written and the
	 * icon switches to off.
	 */
	private final View.OnClickListener onToggleBackupPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(Settings.this);
			boolean backupOn = !appSettings.getBoolean(getString(R.string.key_pref_backup_before_sync), true);
			appSettings.edit().putBoolean(getString(R.string.key_pref_backup_before_sync), backupOn).commit();
			setToggleBtn();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = ApplUtility.getPreferences(this);

		// A non-null CLOUDING_SERVICE means a sync service has been chosen; only then is the
		// enabled sync button wired and shown, otherwise the disabled placeholder is shown.
		String service = prefs.getString("CLOUDING_SERVICE", null);
		if (service != null) {
			findViewById(R.id.btn_sync_now).setOnClickListener(onSyncNowPress);
			findViewById(R.id.btn_sync_now).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_sync_now_dis).setVisibility(View.VISIBLE);
		}

		checkBackupDestination(prefs);
		checkBackupEncryption(prefs);

		renderLastSync();
		checkEnable();
	}

	/**
	 * The stored destination is a BackupDestination enum name, defaulting to SDCARD, and is used
	 * as a string resource name. Each destination name therefore needs a string resource of the
	 * same name, or getIdentifier returns 0 and getString throws Resources.NotFoundException.
	 */
	private void checkBackupDestination(SharedPreferences prefs) {
		String backupDestinCode = prefs.getString(getString(R.string.key_pref_backup_destination), BackupManager.BackupDestination.SDCARD.name());
		String destinName = getString(getResources().getIdentifier(backupDestinCode, "string", getPackageName()));
		TextView text = (TextView) findViewById(R.id.backupDest);
		text.setText(destinName);
		// A positive schedule interval shows the schedule indicator; 0 or a missing value hides
		// it.
		if (prefs.getLong(getString(R.string.key_pref_backup_schedule), 0l) > 0) {
			findViewById(R.id.backup_schedule).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.backup_schedule).setVisibility(View.GONE);
		}
	}

	private void checkBackupEncryption(SharedPreferences prefs) {
		if (prefs.getBoolean(getString(R.string.key_pref_backup_encryption), false)) {
			findViewById(R.id.backup_encryption).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.backup_encryption).setVisibility(View.GONE);
		}
	}

	/**
	 * lastManSync is written in onActivityResult after a successful INTENT_SYNCHRONIZE_NOW; a
	 * stored 0 or missing value means no manual sync yet, and the label is hidden.
	 */
	private void renderLastSync() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		long lastSyncDate = prefs.getLong("lastManSync", 0);
		if (lastSyncDate == 0) {
			((TextView) findViewById(R.id.lastSync)).setVisibility(View.GONE);
		} else {
			// The default comes from a string resource parsed with Boolean.parseBoolean, so any
			// text other than "true" (ignoring case) gives false.
			boolean use24 = prefs.getBoolean(getString(R.string.key_pref_time_format),
					Boolean.parseBoolean(getString(R.string.def_use_24h_format)));
			String dateFormat = prefs.getString(getString(R.string.key_pref_long_date_format),
					getString(R.string.def_long_date_format));
			String timeFormat;
			// Picks a 24-hour pattern or a 12-hour pattern with an AM/PM marker for the time part.
			if (use24) {
				timeFormat = "kk:mm";
			} else {
				timeFormat = "hh:mm aa";
			}
			TextView textView = (TextView) findViewById(R.id.lastSync);
			textView.setVisibility(View.VISIBLE);
			// Renders the label, then on a second line the date and time joined by " @ ".
			textView.setText(getString(R.string.sync_last_manual_sync) + "\n" //
					+ GuiHelper.formatDateOrNone(this, lastSyncDate, dateFormat) //
					+ " @ " + GuiHelper.formatTimeOrNone(this, lastSyncDate, true, timeFormat));
		}
	}

	/**
	 * Starts the backup task with no file name; the outcome arrives later through
	 * onBackupCompleted.
	 */
	private void doBackup(View view) {
		new BackupThread(this, INTENT_BACKUP, null).execute();
	}

	/**
	 * Follow-up actions for the pending backup, set just before doBackup: backup button
	 * false/false, reset confirmation true/false, sync now false/true.
	 */
	boolean mResetAfterwards;
	boolean mSyncAfterwards;

	/**
	 * Shared-documents access is checked first. Without it, the user is only asked for permission
	 * and must press again. The backup starts only when the backup service is available; otherwise
	 * cloud authentication is requested if needed.
	 */
	private final View.OnClickListener onBackupPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!ApplUtility.isSharedDocumentsAccessGranted(Settings.this)) {
				ApplUtility.requestWritePermission(Settings.this);
				return;
			}
			if (CloudingUtility.isBackupServiceAvailable(Settings.this, true, true)) {
				mResetAfterwards = false;
				mSyncAfterwards = false;
				doBackup(v);
			} else {
				if (ApplUtility.isCloudStorageAuthenticationRequired(Settings.this)) {
					ApplUtility.requestCloudStorageAuthentication(Settings.this);
				}
			}
		}
	};

	/**
	 * taskType carries a result code and is compared with RESULT_OK; onActivityResult also calls
	 * this for INTENT_CLOUDING_BACKUP. Reset runs before sync, and each runs only when its flag is
	 * set. Any exception from checkEnable is swallowed so the follow-ups still run.
	 */
	@Override
	public void onBackupCompleted(int taskType) {
		try {
			checkEnable();
		} catch (Exception e) {
			// ignored
		}
		if (taskType == RESULT_OK) {
			doReset(mResetAfterwards);
			doSync(mSyncAfterwards);
		}
	}

	/**
	 * Shows a Restore Dialog to select a file before restoring the entities from that file.
	 */
	private void showRestoreDialog(String restoreFrom, List<FileMetadata> fileMetadataList) {
		// The outer dialog has a close button, a source selector and the file list; picking a file
		// opens a second confirmation dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(restoreFrom)
				.setIcon(R.drawable.data_into)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Inflate the view so the radio buttons can be retrieved
		LayoutInflater inflaterRestore = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutRestore = inflaterRestore.inflate(R.layout.restore_dialog, (ViewGroup) findViewById(R.id.layout_root));
		// For an SDCARD destination the header with the source radio buttons is hidden, so only
		// local files can be chosen.
		if (getBackupDestination() == BackupManager.BackupDestination.SDCARD) {
			View dialogHeader = layoutRestore.findViewById(R.id.dialog_header);
			dialogHeader.setVisibility(View.GONE);
		} else {
			RadioButton radio2 = ((RadioButton) layoutRestore.findViewById(R.id.restoreFromService));
			// For other destinations the service radio button is labelled with the destination's
			// id.
			String restoreService = getBackupDestination().id;
			radio2.setText(restoreService);
		}
		RadioGroup radioGp = (RadioGroup) layoutRestore.findViewById(R.id.rdbGp);
		// The initial check is set before the change listener is attached below, so it does not
		// trigger a reload.
		if (mFromSdcard) {
			((RadioButton) radioGp.findViewById(R.id.restoreFromSdcard)).setChecked(true);
		} else {
			((RadioButton) radioGp.findViewById(R.id.restoreFromService)).setChecked(true);
		}

		builder.setView(layoutRestore);

		final AlertDialog restoreDialog = builder.create();

		// Titles in the same order as fileMetadataList, so a list position indexes both the name
		// and the metadata.
		String[] fileNames = fileMetadataList.stream().map(fm -> fm.getTitle()).toArray(String[]::new);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Settings.this, R.layout.simple_list_item_1, fileNames);

		ListView list = (ListView) layoutRestore.findViewById(R.id.list);
		list.setAdapter(adapter);

		// Shows a yes/no confirmation naming the file, then closes the list dialog; the
		// confirmation stays open on its own.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int itemPosition, long itemId) {
				final String fileName = fileNames[itemPosition];
				AlertDialog dialog = new AlertDialog.Builder(Settings.this).setTitle(R.string.restore_list_title)
						.setMessage(String.format(getString(R.string.msg_restore), fileName)).setIcon(R.drawable.ic_warning)
						.setCancelable(true)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Internal storage is emptied first, so the restore works only
								// with the file fetched next.
								storageHelper.deleteAllInternalFiles();
								FileMetadata fm = fileMetadataList.get(itemPosition);
								if (mFromSdcard) {
									// Local source: the document at the file's Uri is copied into
									// an internal file named after its title.
									storageHelper.copyStreamToInternalFile(fm.getTitle(), fm.getUri());
								} else {
									// Cloud source: the file is downloaded asynchronously, with a
									// progress dialog that each callback dismisses.
									ProgressDialogHelper.showDialog(Settings.this, getString(com.dg.cloud.dropbox.R.string.msg_receiving_data_from_cloud));
									DropboxApiFacade.getFile(Settings.this, fm, new DownloadFileCallback() {
										@Override
										public void onDownloadComplete(String localFileName) {
											ProgressDialogHelper.dismissDialog();
										}

										@Override
										public void onError(final Exception error) {
											ProgressDialogHelper.dismissDialog();
											// Network problems are recognised by class-name
											// substrings and shown as a retry dialog; any other
											// error is rethrown as IllegalStateException.
											if (error.getClass().getName().contains("NetworkIOException")
													|| error.getClass().getName().contains("RetryException")) {
												UiHelper.showDialog(Settings.this, com.dg.cloud.dropbox.R.string.network_problems, com.dg.cloud.dropbox.R.string.retry);
											} else {
												throw new IllegalStateException(error);
											}
										}
									});
								}
								// Starts a BackupThread with the INTENT_RESTORE task for the
								// chosen file's title.
								restore(fileName);
							}
						})
						.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();

				dialog.show();
				restoreDialog.cancel();
			}

		});

		// Switching to the cloud source first checks that the backup service is available. If it
		// is not, the dialog closes, authentication is requested if needed, and mFromSdcard is
		// left unchanged. Otherwise the list reloads from the new source, which opens a fresh
		// dialog, and this one is closed.
		radioGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.restoreFromSdcard) {
					mFromSdcard = true;
				} else {
					if (!CloudingUtility.isBackupServiceAvailable(Settings.this, true, true)) {
						restoreDialog.cancel();
						if (ApplUtility.isCloudStorageAuthenticationRequired(Settings.this)) {
							ApplUtility.requestCloudStorageAuthentication(Settings.this);
						}
						return;
					}
					mFromSdcard = false;
				}
				doRestoreList();
				restoreDialog.cancel();
			}
		});
		restoreDialog.show();
	}

	/**
	 * Dispatches on mFromSdcard; both branches end by opening showRestoreDialog.
	 */
	private void doRestoreList() {
		if (mFromSdcard) {
			restoreListFromSdcard();
		} else {
			restoreListFromCloud();
		}
	}

	/**
	 * Lists documents in the backup folder resolved for the named preferences file. A null or
	 * empty listing still opens the dialog, with an empty list.
	 */
	private void restoreListFromSdcard() {
		List<FileMetadata> fileMetadataList;
		Uri backupFolderUri = this.storageHelper.getBackupFolderUri("com.dg.gtd.android.lite_preferences");
		List<DocumentFile> fileList = storageHelper.getFileListFromUri(backupFolderUri);
		if (fileList == null || fileList.isEmpty()) {
			fileMetadataList = new ArrayList<>();
		} else {
			// Sorts by name in descending string order, e.g. a.zip, c.zip, b.zip becomes c.zip,
			// b.zip, a.zip; a document with a null name makes requireNonNull throw.
			fileList = fileList.stream()
					.sorted((f1, f2) -> Objects.requireNonNull(f1.getName()).compareTo(Objects.requireNonNull(f2.getName())) * -1)
					.collect(Collectors.toList());
			fileMetadataList = this.createMetadataList(fileList);
		}

		showRestoreDialog(getBackupFolderPath(backupFolderUri), fileMetadataList);
	}

	/**
	 * The folder Uri's last path segment becomes the dialog title; a null Uri gives a null title.
	 */
	public String getBackupFolderPath(Uri backupFolder) {
		if (backupFolder != null) {
			return backupFolder.getLastPathSegment();
		}
		return null;
	}

	/**
	 * Local entries keep their document Uri, which the restore step later copies from.
	 */
	private List<FileMetadata> createMetadataList(List<DocumentFile> fileList) {
		return fileList.stream()
				.map(file -> new FileMetadata(file.getUri(), file.getName(), null)).collect(Collectors.toList());
	}

	/**
	 * Cloud entries carry only a title and a null Uri; the download looks them up from this
	 * metadata.
	 */
	private List<FileMetadata> createMetadataList(String[] fileNames) {
		List<FileMetadata> metadataList = new ArrayList<FileMetadata>(fileNames.length);
		for (String name : fileNames) {
			metadataList.add(new FileMetadata(null, name, null));
		}
		return metadataList;
	}

	/**
	 * Retrieves the backup file list from Dropbox.
	 */
	private void restoreListFromCloud() {
		ProgressDialogHelper.showDialog(this, getString(com.dg.cloud.dropbox.R.string.msg_receiving_data_from_cloud));

		DropboxApiFacade.retrieveFileList(this, new RetrieveFileListCallback() {
			@Override
			public void onDataLoaded(String[] fileNames) {
				ProgressDialogHelper.dismissDialog();
				sortDescending(fileNames);
				List<FileMetadata> fileMetadataList = createMetadataList(fileNames);
				showRestoreDialog(getBackupDestination().id, fileMetadataList);
			}

			@Override
			public void onDataLoaded(List<FileMetadata> files) {
				ProgressDialogHelper.dismissDialog();
			}

			@Override
			public void onError(final Exception error) {
				ProgressDialogHelper.dismissDialog();
				if (error.getClass().getName().contains("NetworkIOException")
						|| error.getClass().getName().contains("RetryException")) {
					UiHelper.showDialog(Settings.this, com.dg.cloud.dropbox.R.string.network_problems, com.dg.cloud.dropbox.R.string.retry);
				} else {
					if (error != null) {
						throw new IllegalStateException(error);
					} else {
						throw new IllegalStateException();
					}
				}
			}
		});
	}

	/**
	 * Sorts in place in reverse natural order by negating compareTo, e.g. b, c, a becomes c, b, a;
	 * null elements would throw.
	 */
	private void sortDescending(String[] array) {
		Arrays.sort(array, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2) * -1;
			}
		});
	}

	/**
	 * Restore always starts from the local source and clears the saved task filters before
	 * listing.
	 */
	private final View.OnClickListener onRestorePress = new View.OnClickListener() {
		public void onClick(View v) {
			if (!ApplUtility.isSharedDocumentsAccessGranted(Settings.this)) {
				ApplUtility.requestWritePermission(Settings.this);
				return;
			}
			mFromSdcard = true;
			removeFilters(Settings.this);
			doRestoreList();
		}
	};

	/**
	 * Reset needs two confirmations. On the final yes, write permission is requested if missing,
	 * or, when the backup service is available, filters are cleared and a backup starts with
	 * mResetAfterwards set. The database is wiped only once onBackupCompleted sees RESULT_OK.
	 */
	private final View.OnClickListener onResetPress = new View.OnClickListener() {
		public void onClick(final View v) {
			AlertDialog dialog = new AlertDialog.Builder(Settings.this).setTitle(R.string.reset_warning_title)
					.setMessage(R.string.reset_warning_message)
					.setIcon(R.drawable.data_delete).setCancelable(true)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new AlertDialog.Builder(Settings.this).setTitle(R.string.reset_final_decision_title)
									.setMessage(R.string.reset_final_decision_message)
									.setIcon(R.drawable.data_delete).setCancelable(true)
									.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (ApplUtility.isWriteStoragePermissionRequired(Settings.this)) {
												ApplUtility.requestWritePermission(Settings.this);

											} else {
												if (CloudingUtility.isBackupServiceAvailable(Settings.this, true, true)) {
													removeFilters(Settings.this);
													mResetAfterwards = true;
													mSyncAfterwards = false;
													doBackup(v);
												}
											}
										}
									}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create().show();
							// The first confirmation is closed after the second one is shown.
							dialog.cancel();
						}
					}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();

			dialog.show();
		}
	};

	/**
	 * Removes the status, tag and context filter keys from the named preferences file, each with a
	 * synchronous commit.
	 */
	private void removeFilters(Context context) {
		SharedPreferences appSettings = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
		appSettings.edit().remove(getString(R.string.key_pref_filter_on_status)).commit();
		appSettings.edit().remove(getString(R.string.key_pref_filter_on_tags)).commit();
		appSettings.edit().remove(getString(R.string.key_pref_filter_on_contexts)).commit();
	}

	/**
	 * Clears the database through the DbAdapter singleton, then broadcasts a widget update so
	 * home-screen widgets redraw from the emptied data.
	 */
	private void doReset(boolean reset) {
		if (reset) {
			DbAdapter.getInstance(this).reset();
			IntentUtils.sendBroadcastWidgetUpdate(Settings.this);
		}
	}

	/**
	 * Launches the clouding activity with the SYNCHRONIZE operation, kept out of recents. The
	 * INTENT_SYNCHRONIZE_NOW request code makes onActivityResult record the manual sync time on
	 * success.
	 */
	private void doSync(boolean sync) {
		if (sync && CloudingUtility.isSyncServiceAvailable(this, false, false)) {
			Intent intent = IntentUtils.getCloudingIntent(this);
			intent.putExtra("operation", DgtIntent.Operation.SYNCHRONIZE.getOperationName());
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityForResult(intent, INTENT_SYNCHRONIZE_NOW);
		}
	}

	private void restore(String fileName) {
		new BackupThread(this, INTENT_RESTORE, fileName).execute();
	}

	/**
	 * Opens the service picker; a RESULT_OK with a stored service enables the sync button in
	 * onActivityResult.
	 */
	private final View.OnClickListener onChoseServicePress = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Settings.this, SyncServiceList.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, INTENT_CHOSE_SERVICE);
		}
	};

	/**
	 * Needs an available sync service and write permission. The backup-before-sync flag is read
	 * from the named preferences file with default true. When it is on, a backup runs first and
	 * the sync follows from onBackupCompleted; otherwise the sync starts directly.
	 */
	private final View.OnClickListener onSyncNowPress = new View.OnClickListener() {
		public void onClick(View v) {
			if (!CloudingUtility.isSyncServiceAvailable(Settings.this, true, true)) {
				return;
			}
			if (ApplUtility.isWriteStoragePermissionRequired(Settings.this)) {
				ApplUtility.requestWritePermission(Settings.this);
				return;
			}
			SharedPreferences appSettings = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);

			boolean backupOn = appSettings.getBoolean(getString(R.string.key_pref_backup_before_sync), true);

			if (backupOn) {
				mResetAfterwards = false;
				mSyncAfterwards = true;
				doBackup(v);
			} else {
				doSync(true);
			}

		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}

	/**
	 * The preferences screen uses request code 400, which matches no case in onActivityResult, so
	 * its result causes no action. Every item, known or not, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.menu_prefs:
				intent = new Intent(this, SettingsActivityCompat.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 400);
				break;
			case R.id.menu_backup:
				intent = new Intent(this, BackupSettings.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, INTENT_BACKUP_SETTINGS);
				break;
		}
		return true;
	}

	private void checkEnable() {
	}

	/**
	 * Only RESULT_OK is acted on; any other result code is ignored for all requests.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		SharedPreferences prefs = ApplUtility.getPreferences(this);

		switch (resultCode) {
			case RESULT_OK: {
				switch (requestCode) {
					// Once a service is stored, the sync button is wired and shown and the
					// disabled placeholder is hidden.
					case INTENT_CHOSE_SERVICE: {
						if (prefs.getString("CLOUDING_SERVICE", null) != null) {
							findViewById(R.id.btn_sync_now)
									.setOnClickListener(onSyncNowPress);
							findViewById(R.id.btn_sync_now).setVisibility(View.VISIBLE);
							findViewById(R.id.btn_sync_now_dis).setVisibility(View.GONE);
						}
						break;
					}
					case INTENT_CLOUDING_BACKUP: {
						onBackupCompleted(RESULT_OK);
						break;
					}
					case INTENT_BACKUP_SETTINGS: {

						// valueOf throws IllegalArgumentException if the stored name is not a
						// BackupDestination constant. Only SDCARD changes mFromSdcard; other
						// destinations keep the current restore source.
						BackupManager.BackupDestination backupDestinCode = BackupManager.BackupDestination.valueOf(
								prefs.getString(getString(R.string.key_pref_backup_destination), BackupManager.BackupDestination.SDCARD.name()));
						if (backupDestinCode == BackupManager.BackupDestination.SDCARD) {
							mFromSdcard = true;
						}
						checkBackupDestination(prefs);
						break;
					}
					default: {
						if (requestCode == INTENT_SYNCHRONIZE_NOW) {
							prefs.edit().putLong("lastManSync", Calendar.getInstance().getTimeInMillis()).commit();
							renderLastSync();
						} else if (requestCode == DgtIntent.Operation.GET_RESTORE_FILES.getOperationId()) {
							@SuppressWarnings("unchecked")
							List<FileMetadata> fileNames = (List<FileMetadata>) data.getSerializableExtra(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName());
							showRestoreDialog(getBackupDestination().remoteBackupPath, fileNames);
						} else if (requestCode == DgtIntent.Operation.RESTORE.getOperationId()) {
							String fileName = data.getStringExtra("file_name");
							new BackupThread(this, INTENT_RESTORE, fileName).execute();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Same lookup as in onActivityResult, with SDCARD as the default and the same valueOf failure
	 * on unknown names.
	 */
	private BackupManager.BackupDestination getBackupDestination() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		return BackupManager.BackupDestination.valueOf(prefs.getString(getString(R.string.key_pref_backup_destination), BackupManager.BackupDestination.SDCARD.name()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d(TAG, "Called onCreateDialog()");

		switch (id) {
			case DIALOG_GTD_TOODLEDO_UPDATE:
				return new AlertDialog.Builder(this).setIcon(R.drawable.ic_warning).setTitle(R.string.download_gtd_toodledo).setMessage(
						R.string.download_update)
						.setPositiveButton(R.string.download_from_market, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.toodledo.demo"));
							}
						}).create();
			case DIALOG_GTD_TOODLEDO_DOWNLOAD:
				return new AlertDialog.Builder(this).setIcon(R.drawable.ic_warning).setTitle(R.string.download_gtd_toodledo).setMessage(
						R.string.download_from_market_msg).setPositiveButton(R.string.download_from_market, new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.toodledo.demo"));
					}
				}).create();
		}

		return null;
	}

	/**
	 * Sets RESULT_OK with the launching intent passed through IntentUtility.getTrustedIntent. It
	 * then disables itself before re-dispatching, so the dispatcher falls through to the default
	 * back handling instead of calling this callback again.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, Settings.this));
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

	/**
	 * After a restore, sync timestamps are cleared and the chosen service is told to clear its
	 * own, then the last-sync label is redrawn.
	 */
	public void onPostRestoreExecute() {
		clearLastSyncDatesOrUnregisterService(this, DgtIntent.Operation.CLEAR_TIMESTAMPS);
		renderLastSync();
		checkEnable();
	}

	/**
	 * Timestamp preferences are always cleaned; the service is contacted only when a sync service
	 * is available. Toodledo gets a broadcast, but only if the app answering the MAIN action meets
	 * required version 8. Dropbox and FTP start the sync service in the com.dg.gtd.vp package. Any
	 * other or empty service value gets no message.
	 */
	public static void clearLastSyncDatesOrUnregisterService(Context context, DgtIntent.Operation operation) {
		UtilitySync.cleanTimestampPrefs(context);
		if (CloudingUtility.isSyncServiceAvailable(context, false, false)) {
			SharedPreferences prefs = ApplUtility.getPreferences(context);
			String service = prefs.getString("CLOUDING_SERVICE", "");

			if (DgtIntent.CloudingService.Toodledo.name().equals(service)) {
				Intent testIntent = new Intent();
				testIntent.setAction("com.dg.gtd.toodledo.MAIN");
				if (IntentUtility.isRequiredVersion(context, testIntent, 8)) {
					Intent intent = new Intent("com.dg.gtd.toodledo.SERVICE");
					intent.setPackage("com.dg.gtd.toodledo.demo");
					intent.putExtra("operation", operation.getOperationName());
					new UtilityServiceFactory().sendBroadcast(context, intent);
				}
			} else if (DgtIntent.CloudingService.Dropbox.name().equals(service) || DgtIntent.CloudingService.FTP.name().equals(service)) {
				Intent intent = new Intent("com.dg.gtd.vp.sync.SERVICE");
				intent.setPackage("com.dg.gtd.vp");
				intent.putExtra("operation", operation.getOperationName());
				new UtilityServiceFactory().startService(context, intent);
			}
		}
	}

}
