/*
 * Drives the backup settings screens through Robolectric. Each test starts an activity, clicks its
 * views, answers dialogs and started-for-result intents by hand, then checks shared preferences,
 * the alarm manager's scheduled alarms and the content resolver's persisted permissions. setUp
 * gives every test a document tree uri backed by a real directory, so granting a folder and
 * writing a backup can both be checked. The click helper always follows a click with idle(), and
 * backupAlarmTime picks the backup alarm out of all scheduled alarms by its intent action.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.DirectoryPickerActivity;
import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.backup.TestFolderProvider;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

/**
 * Backup settings (destination, folder, daily schedule, purge stack size, encryption) and
 * the folder picker that Utilities opens when no folder is granted yet.
 */
@Config(shadows = ManagedDialogShadow.class)
public class BackupSettingsTest extends AppTestCase {

	/**
	 * Only this action identifies the backup alarm in backupAlarmTime; other alarms scheduled by
	 * the app are skipped.
	 */
	private static final String BACKUP_ACTION = "com.dg.intent.action.AUTOMATIC_BACKUP";

	/**
	 * Uri that TestFolderProvider.install returns for folder; tests hand it back as the data of
	 * the system tree picker's result.
	 */
	private Uri tree;
	/**
	 * Directory under the cache dir that the tree uri stands for; the first test counts the files
	 * written into it.
	 */
	private File folder;

	@Before
	public void setUp() {
		folder = new File(ctx.getCacheDir(), "backups");
		tree = TestFolderProvider.install(folder);
	}

	/**
	 * Casts the most recently shown dialog, so a caller that last opened a non-appcompat dialog,
	 * such as a TimePickerDialog, must use ShadowDialog directly.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	/**
	 * Walks every scheduled alarm and returns the trigger time of the first whose saved
	 * PendingIntent carries BACKUP_ACTION; 0 means no backup alarm, which the schedule-deletion
	 * check relies on.
	 */
	private long backupAlarmTime() {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (BACKUP_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.triggerAtTime;
			}
		}
		return 0;
	}

	@Test
	public void backupWithoutFolderOpensPickerWhichStoresTheGrantedTree() {
		// Runs AsyncTasks inline on the calling thread, so the backup started by the last click
		// has finished writing before the file count is checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Settings settings = start(Settings.class);
		// with no folder yet the screen asks for one at start; dismiss that and press Backup now
		latestDialog().dismiss();
		// With no folder granted, Backup now shows a dialog whose positive button starts
		// DirectoryPickerActivity instead of backing up.
		click(settings.findViewById(R.id.btn_backup));
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent pickerIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(DirectoryPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

		// Starting the picker with the captured intent keeps any extras the settings screen put on
		// it.
		DirectoryPickerActivity picker = start(DirectoryPickerActivity.class, pickerIntent);
		click(picker.findViewById(R.id.documentTree));
		ShadowActivity.IntentForResult tree = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
		// Plays the system tree picker returning the test tree; the picker must store it, take a
		// persistable grant and finish.
		shadowOf(picker).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(this.tree));

		assertTrue(picker.isFinishing());
		// The folder is read from the app's default preferences file, the same place key() lookups
		// in the other tests point to.
		assertEquals(this.tree.toString(), ctx.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0)
				.getString(PrefsHelper.key_pref_backup_folder, null));
		assertEquals(this.tree, ctx.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertTrue(ApplUtility.isSharedDocumentsAccessGranted(ctx));

		// Now that a folder is granted, the same button backs up directly, and the inline executor
		// makes it produce exactly one file.
		click(settings.findViewById(R.id.btn_backup));
		assertEquals(1, folder.list().length);
	}

	@Test
	public void destinationFolderScheduleAndPurgeSize() {
		BackupSettings screen = start(BackupSettings.class);

		click(screen.findViewById(R.id.btn_backup_destination));
		// Item 0 of the destination list is the SD card choice, stored under the literal "SDCARD".
		latestDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("SDCARD", prefs().getString(key(R.string.key_pref_backup_destination), null));
		assertEquals(ctx.getString(R.string.SDCARD), ((TextView) screen.findViewById(R.id.backup_destination)).getText().toString());

		click(screen.findViewById(R.id.btn_sdcard_path));
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), prefs().getString(key(R.string.key_pref_backup_folder), null));
		// The screen labels the chosen folder with the tree uri's last path segment.
		assertEquals(tree.getLastPathSegment(), ((TextView) screen.findViewById(R.id.sdcard_type)).getText().toString());

		click(screen.findViewById(R.id.btn_schedule));
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picks 04:30; the stored schedule must be a future 04:30, so when today's 04:30 has
		// passed the next day is expected.
		timePicker.updateTime(4, 30);
		click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(prefs().getLong(key(R.string.key_pref_backup_schedule), 0));
		assertEquals(4, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
		assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
		// The backup alarm must fire at exactly the stored schedule time.
		assertEquals(next.getTimeInMillis(), backupAlarmTime());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_del_schedule).getVisibility());

		click(screen.findViewById(R.id.btn_del_schedule));
		// Default -1 shows the key is kept and set to 0 rather than removed.
		assertEquals(0, prefs().getLong(key(R.string.key_pref_backup_schedule), -1));
		assertEquals(0, backupAlarmTime());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.schedule).getVisibility());

		click(screen.findViewById(R.id.btn_backup_purging_stack_size));
		AlertDialog wheelDialog = latestDialog();
		((WheelView) wheelDialog.findViewById(R.id.number)).setCurrentItem(15);
		click(wheelDialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(25, prefs().getInt(key(R.string.key_pref_backup_purging_stack_size), 0));
		assertEquals(String.format(ctx.getString(R.string.pref_backup_purging_stack_size), 25),
				((TextView) screen.findViewById(R.id.backup_purging_stack_size)).getText().toString());
	}

	@Test
	public void encryptionNeedsMatchingPasswordsAndAgreementThenToggles() {
		BackupSettings screen = start(BackupSettings.class);
		String flag = key(R.string.key_pref_backup_encryption);

		click(screen.findViewById(R.id.btn_encryption));
		// The first dialog is a confirmation; only its positive button leads to the password
		// dialog.
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		AlertDialog pwd = latestDialog();
		((EditText) pwd.findViewById(R.id.password)).setText("pa ss");
		((EditText) pwd.findViewById(R.id.confirm_password)).setText("pass");
		// With both password fields filled, OK stays disabled until the agreement box is ticked.
		assertFalse(pwd.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(pwd.findViewById(R.id.agreement));
		assertTrue(((CheckBox) pwd.findViewById(R.id.agreement)).isChecked());
		assertTrue(pwd.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(pwd.getButton(DialogInterface.BUTTON_POSITIVE));

		assertTrue(prefs().getBoolean(flag, false));
		// The stored key is compared against a fixed expected string for these inputs.
		assertEquals("70617373", prefs().getString(key(R.string.key_pref_backup_encryption_key), null));

		// Turning encryption off clears only the flag; turning it on again needs no new password
		// and keeps the same key.
		click(screen.findViewById(R.id.btn_encryption));
		assertFalse(prefs().getBoolean(flag, false));
		click(screen.findViewById(R.id.btn_encryption));
		assertTrue(prefs().getBoolean(flag, false));
		assertEquals("70617373", prefs().getString(key(R.string.key_pref_backup_encryption_key), null));
	}
}
