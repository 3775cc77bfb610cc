/*
 * Robolectric tests that drive the app's real screens against LocalDropboxRequestor, whose files
 * sit under the folder named by a system property. setUp points that property at a temporary
 * folder. It also queues AsyncTask work on a paused executor, so background work runs only when
 * settle drains it. A second temporary folder is registered as the device backup folder. The
 * helpers link the account through the sign-in activity, pick the device-and-Dropbox destination,
 * run a backup and open the cloud restore list. Most tests chain them in that order, because
 * backup and restore need a linked account and the destination already set.
 */
package com.dg.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.PrefsHelper;
import com.dg.cloud.dropbox.api.DropboxCredentialUtil;
import com.dg.cloud.dropbox.local.LocalDropboxRequestor;
import com.dg.cloud.dropbox.local.LocalDropboxSignInActivity;
import com.dg.gtd.android.activity.BackupSettings;
import com.dg.gtd.android.activity.Settings;
import com.dg.gtd.android.backup.BackupManager.BackupDestination;
import com.dg.gtd.android.backup.TestFolderProvider;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dropbox.core.oauth.DbxCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

/**
 * Linking the account, backup to Dropbox, restore from it and an invalid token, on the local
 * stand-in service (a temporary folder) and its sign-in.
 */
public class DropboxTest extends AppTestCase {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so no files pass from
	 * one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private File folder;
	private PausedExecutorService background;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("dropbox");
		// The property is set before any screen starts, and the test later reads uploads from
		// root/backup. tearDown clears it.
		System.setProperty(LocalDropboxRequestor.ROOT_PROPERTY, root.getPath());
		background = new PausedExecutorService();
		// AsyncTasks now wait in background instead of running, so each step decides when they run
		// by calling settle.
		ShadowPausedAsyncTask.overrideExecutor(background);
		folder = tmp.newFolder("backups");
		// The preference stores the tree URI that the test provider serves for folder, so device
		// copies of a backup land in folder.
		Uri tree = TestFolderProvider.install(folder);
		prefs().edit().putString(PrefsHelper.key_pref_backup_folder, tree.toString()).commit();
	}

	@After
	public void tearDown() {
		System.clearProperty(LocalDropboxRequestor.ROOT_PROPERTY);
		background.shutdown();
	}

	/** Runs the queued background tasks and the main thread until both are quiet. */
	private void settle() {
		// Idling the main looper may queue background tasks, and running those may post back to
		// the main thread. The loop therefore repeats until runAll finds nothing to run.
		do {
			idle();
		} while (background.runAll() > 0);
	}

	/** Signs in from the account screen as the user does; returns the screen after it resumed. */
	private UserActivity link() {
		ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
		UserActivity activity = controller.get();
		activity.findViewById(R.id.login_button).performClick();
		// The account screen's next started intent launches the sign-in activity. Pausing and
		// resuming the account screen then lets it show the stored account.
		Robolectric.buildActivity(LocalDropboxSignInActivity.class, shadowOf(activity).getNextStartedActivity()).create();
		controller.pause().resume();
		settle();
		return activity;
	}

	/** Picks "Device storage and Dropbox" in the backup settings. */
	private void chooseDropbox() {
		BackupSettings settings = start(BackupSettings.class);
		settings.findViewById(R.id.btn_backup_destination).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals(BackupDestination.SDCARD_DROPBOX.name(), prefs()
				.getString(ctx.getString(R.string.key_pref_backup_destination), null));
	}

	private Settings backupNow() {
		Settings settings = start(Settings.class);
		// settle lets the upload running in the background finish before anything is checked.
		settings.findViewById(R.id.btn_backup).performClick();
		settle();
		return settings;
	}

	/** Presses Restore and switches the list to the cloud; returns the dialog now showing. */
	private AlertDialog restoreFromCloud(Settings settings) {
		settings.findViewById(R.id.btn_restore).performClick();
		// The cloud switch starts a background listing. After settle, the latest dialog is the
		// list that listing produced.
		ShadowDialog.getLatestDialog().findViewById(R.id.restoreFromService).performClick();
		settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void linkShowsTheAccountAndUnlinkClearsIt() {
		UserActivity activity = link();

		// The local service reports the JVM user as the account name and that name followed by
		// @localhost as the email.
		String user = System.getProperty("user.name");
		assertEquals(user, text(activity.findViewById(R.id.name_text)));
		assertEquals(user + "@localhost", text(activity.findViewById(R.id.email_text)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.name_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(user, new DropboxCredentialUtil(ctx).getAccountName());

		// Unlinking must drop both the credential and the stored account name, and put the screen
		// back to its signed-out state.
		activity.findViewById(R.id.unlink_button).performClick();

		assertFalse(DropboxApiFacade.isUserAuthenticated(ctx));
		assertNull(new DropboxCredentialUtil(ctx).getAccountName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.name_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.email_text).getVisibility());
		assertFalse(activity.findViewById(R.id.unlink_button).isEnabled());
	}

	@Test
	public void backupNowUploadsTheZipToDropbox() {
		link();
		chooseDropbox();
		task("Call Bob", false, null);

		backupNow();

		String[] names = new File(root, "backup").list();
		assertEquals(1, names.length);
		// The single name must match GTD_, 8 digits, an underscore, 9 digits and .json.zip, e.g.
		// GTD_20300312_093015123.json.zip.
		assertTrue(names[0], names[0].matches("GTD_\\d{8}_\\d{9}\\.json\\.zip"));
		// With SDCARD_DROPBOX the same single file also appears in the device folder.
		assertArrayEquals("the device copy too", names, folder.list());
		assertFalse("internal copy removed", new File(ctx.getFilesDir(), names[0]).exists());
	}

	@Test
	public void restoreListsTheDropboxBackupsAndBringsTheTasksBack() throws Exception {
		link();
		chooseDropbox();
		task("Call Bob", false, null);
		Settings settings = backupNow();
		String name = new File(root, "backup").list()[0];
		// only Dropbox holds the backup now, beside files that are no backups
		new File(folder, name).delete();
		// notes.zip lacks the GTD_ prefix and the .json file lacks .zip, so the listing must leave
		// both out and show only one entry.
		new File(root, "backup/notes.zip").createNewFile();
		new File(root, "backup/GTD_20200101_000000000.json").createNewFile();
		// The task made after the reset is not in the backup, so seeing only "Call Bob" afterwards
		// proves that the restore replaced the database.
		DbAdapter.getInstance(ctx).reset();
		task("Made later", false, null);

		AlertDialog list = restoreFromCloud(settings);

		ListView listView = list.findViewById(R.id.list);
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals(name, listView.getAdapter().getItem(0));

		// Picking row 0 opens a confirmation dialog, and its positive button starts the restore.
		listView.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals(Arrays.asList("Call Bob"), taskTitles());
		assertFalse("internal copy removed", new File(ctx.getFilesDir(), name).exists());
	}

	@Test
	public void invalidTokenOnListingDropsTheCredentialAndSigningInAgainUsesTheNewOne() {
		// The token "revoked" never expires by time, so only the service's rejection of it during
		// the listing can clear it.
		new DropboxCredentialUtil(ctx).storeCredentialLocally(new DbxCredential("revoked", Long.MAX_VALUE, null, "key"));
		chooseDropbox();
		Settings settings = start(Settings.class);
		// Clearing earlier intents lets getNextStartedActivity return only the screen opened by
		// the failed listing.
		shadowOf(settings).clearNextStartedActivities();

		restoreFromCloud(settings);

		assertFalse(DropboxApiFacade.isUserAuthenticated(ctx));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());

		// signed in again in the same process, every call sends the new credential
		assertEquals(System.getProperty("user.name"), text(link().findViewById(R.id.name_text)));
		task("Call Bob", false, null);
		backupNow();
		String name = new File(root, "backup").list()[0];
		// The restore list shows the new backup, which proves that the new credential was sent.
		assertEquals(name, ((ListView) restoreFromCloud(settings).findViewById(R.id.list)).getAdapter().getItem(0));
	}
}
