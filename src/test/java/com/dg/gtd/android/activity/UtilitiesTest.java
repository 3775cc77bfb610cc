/*
 * Drives the Settings utilities screen, SyncServiceList and SyncServiceSettings under Robolectric.
 * Backups go to a folder in the cache directory, exposed through TestFolderProvider and saved as
 * the backup folder preference. setUp runs background backup work at once, so a backup file exists
 * as soon as a click or ok returns. Sync tests either leave the companion package out, so the
 * screens offer a download, or register a package whose activity answers PLUGIN_ACTION. They then
 * check the operation extra of each Intent sent and feed results back with receiveResult.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.backup.TestFolderProvider;
import com.dg.gtd.android.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

/**
 * Utilities (backup now, restore, reset, sync gate, backup-before-sync) and the sync service
 * choice and settings, with and without the companion sync app.
 */
public class UtilitiesTest extends AppTestCase {

	/**
	 * Package name registered by installPlugin and expected as the target of sync intents.
	 */
	private static final String PLUGIN = "com.dg.gtd.toodledo.demo";
	/**
	 * Action the registered activity answers, and that the authenticate intent must carry.
	 */
	private static final String PLUGIN_ACTION = "com.dg.gtd.toodledo.MAIN";

	private File folder;

	@Before
	public void setUp() {
		folder = new File(ctx.getCacheDir(), "backups");
		// The provider's Uri string is saved as the backup folder, so backups are written into
		// folder through that provider.
		prefs().edit().putString(PrefsHelper.key_pref_backup_folder, TestFolderProvider.install(folder).toString()).commit();
		// BackupThread's work runs at once, as its background thread would
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Idles after the click, so dialogs and posted work are in place before the test looks.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Installs a stand-in for the companion sync app: a package with an activity for its action. */
	private void installPlugin(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PLUGIN;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PLUGIN;
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(PLUGIN, PLUGIN + ".Main");
		// The activity is given a filter for the action with the DEFAULT category, which implicit
		// startActivity calls require to resolve it.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(PLUGIN_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(main, filter);
	}

	@Test
	public void backupNowThenRestoreChosenFileBringsDataBack() {
		task("Before backup", false, null);
		Settings settings = start(Settings.class);

		click(settings, R.id.btn_backup);

		// Exactly one backup file is written, and its name starts with GTD_.
		String[] names = folder.list();
		assertEquals(1, names.length);
		assertTrue(names[0].startsWith("GTD_"));

		// Made after the backup, so the restore must remove it.
		task("After backup", false, null);
		click(settings, R.id.btn_restore);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView files = list.findViewById(R.id.list);
		// The restore dialog lists the file just written as its first row.
		assertEquals(names[0], files.getAdapter().getItem(0));
		files.performItemClick(null, 0, 0);
		ok();

		assertEquals(List.of("Before backup"), taskTitles());
		// The copy made in internal storage for the restore is gone afterwards.
		assertEquals(0, ctx.fileList().length);
	}

	@Test
	public void resetAsksTwiceThenBacksUpAndWipesTheDatabase() {
		task("Doomed", false, null);
		Settings settings = start(Settings.class);

		click(settings, R.id.btn_reset);
		// The first confirmation alone changes nothing; the task is still there.
		ok();
		assertEquals(List.of("Doomed"), taskTitles());
		ok();

		// After the second confirmation a backup is written and then every task is gone.
		assertEquals(1, folder.list().length);
		assertTrue(taskTitles().isEmpty());
	}

	@Test
	public void toggleBackupBeforeSyncAndOpenSyncServicesAndBackupSettings() {
		Settings settings = start(Settings.class);
		String key = ctx.getString(R.string.key_pref_backup_before_sync);

		click(settings, R.id.btn_toggle_backup);
		// Each default passed to getBoolean is the opposite of the value expected, so an absent
		// key fails the check.
		assertFalse(prefs().getBoolean(key, true));
		click(settings, R.id.btn_toggle_backup);
		assertTrue(prefs().getBoolean(key, false));

		click(settings, R.id.btn_chose_service);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(SyncServiceList.class.getName(), next.getComponent().getClassName());
		shadowOf(settings).clickMenuItem(R.id.menu_backup);
		assertEquals(BackupSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutCompanionAppSyncIsOfferedAsDownloadOnly() {
		Settings settings = start(Settings.class);
		// Without the companion app, the disabled-looking sync button shows and the real one is
		// gone.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_sync_now_dis).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btn_sync_now).getVisibility());

		SyncServiceList list = start(SyncServiceList.class);
		click(list, R.id.btn_toodledo);

		// Picking the service starts no activity; a dialog offers the download instead.
		assertNull(shadowOf(list).getNextStartedActivity());
		TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
		assertEquals(ctx.getString(R.string.download_gtd_toodledo), title.getText().toString());
	}

	@Test
	public void companionAppIsAuthenticatedThenSyncRunsAfterBackup() {
		installPlugin(200);
		SyncServiceList list = start(SyncServiceList.class);

		click(list, R.id.btn_toodledo);
		ShadowActivity.IntentForResult auth = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(PLUGIN_ACTION, auth.intent.getAction());
		assertEquals("authenticate", auth.intent.getStringExtra("operation"));
		// An OK from authentication saves "Toodledo" as the service and opens SyncServiceSettings.
		shadowOf(list).receiveResult(auth.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Toodledo", prefs().getString("CLOUDING_SERVICE", null));
		assertEquals(SyncServiceSettings.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		Settings settings = start(Settings.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_sync_now).getVisibility());
		click(settings, R.id.btn_sync_now);

		// Sync now writes a backup first, then sends synchronize to the companion package.
		assertEquals(1, folder.list().length);
		ShadowActivity.IntentForResult sync = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(PLUGIN, sync.intent.getPackage());
		assertEquals("synchronize", sync.intent.getStringExtra("operation"));
		shadowOf(settings).receiveResult(sync.intent, Activity.RESULT_OK, new Intent());
		// An OK result records the manual sync time and shows the last-sync view.
		assertTrue(prefs().getLong("lastManSync", 0) > 0);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.lastSync).getVisibility());
	}

	@Test
	public void syncServiceSettingsSendTheirOperationsToTheCompanionApp() {
		installPlugin(200);
		// The service is preset under the same key authentication writes.
		prefs().edit().putString("CLOUDING_SERVICE", "Toodledo").commit();
		SyncServiceSettings settings = start(SyncServiceSettings.class);
		assertEquals("Toodledo", ((TextView) settings.findViewById(R.id.cloudingServiceName)).getText().toString());

		click(settings, R.id.btn_service);
		assertEquals("syncSettings", shadowOf(settings).getNextStartedActivity().getStringExtra("operation"));
		click(settings, R.id.btn_sync_changelog);
		assertEquals("changelog", shadowOf(settings).getNextStartedActivity().getStringExtra("operation"));

		click(settings, R.id.btn_auto_sync);
		ShadowActivity.IntentForResult auto = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("auto_sync", auto.intent.getStringExtra("operation"));
		// The interval in the auto-sync result is saved under SYNC_INTERVAL.
		shadowOf(settings).receiveResult(auto.intent, Activity.RESULT_OK, new Intent().putExtra("sync_interval", "Hourly"));
		assertEquals("Hourly", prefs().getString(SyncServiceSettings.SYNC_INTERVAL, null));

		click(settings, R.id.btn_full_sync);
		// Full sync asks for confirmation, writes a backup, then sends reset_synchronize to the
		// companion package.
		ok();
		assertEquals(1, folder.list().length);
		Intent fullSync = shadowOf(settings).getNextStartedActivity();
		assertNotNull(fullSync);
		assertEquals(PLUGIN, fullSync.getPackage());
		assertEquals("reset_synchronize", fullSync.getStringExtra("operation"));
	}
}
