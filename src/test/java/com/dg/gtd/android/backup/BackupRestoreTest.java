/*
 * Exercises the backup engine end to end: an update on the generic provider's BACKUP Uri writes a
 * backup, which is read back from a cache folder exposed through TestFolderProvider. Tests unzip
 * and parse the JSON to check the order of its sections, its version and value formats. restore()
 * copies a chosen file into internal storage before BackupManager.doRestore, and DAO contents are
 * compared before and after. Other tests cover encryption by password, failures reported by
 * notification, purging old backups by the stack-size preference, and GuiHelper's backup date
 * formats.
 */
package com.dg.gtd.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.PrefsHelper;
import com.dg.android.common.StorageHelper;
import com.dg.android.commons.encryption.EncryptionException;
import com.dg.gtd.android.activity.Settings;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup and restore engine (zip, JSON layout, encryption, purging), started through the
 * generic provider's BACKUP update as the sync plugin does.
 */
public class BackupRestoreTest extends AppTestCase {

	/**
	 * Name of the default preferences file, package name plus "_preferences"; the JSON's
	 * Preferences section is keyed by it.
	 */
	static final String PREFS = "com.dg.gtd.android.lite_preferences";
	/**
	 * An update on this Uri starts a backup; the values and selection passed are null.
	 */
	static final Uri BACKUP_URI = Uri.parse("content://com.dg.gtd.provider.generic/BACKUP");

	private File folder;
	private Uri tree;

	@Before
	public void setUp() {
		folder = new File(ctx.getCacheDir(), "backups");
		tree = TestFolderProvider.install(folder);
		prefs().edit().putString(PrefsHelper.key_pref_backup_folder, tree.toString()).commit();
	}

	/**
	 * Sorted by name, so dated backup names come out oldest first.
	 */
	private List<String> backupNames() {
		String[] names = folder.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** Copies the chosen file from the backup folder to internal storage and restores it, as Settings does. */
	private void restore(Context caller, String name) throws EncryptionException {
		StorageHelper storage = new StorageHelper(ctx);
		// The document whose name matches is looked up in the tree, and get() throws if no such
		// file is listed.
		Uri doc = storage.getFileListFromUri(tree).stream().filter(f -> name.equals(f.getName())).findFirst().get().getUri();
		storage.copyStreamToInternalFile(name, doc);
		BackupManager.doRestore(caller, name);
	}

	@Test
	public void backupWritesVersion3JsonZipAndRestoreBringsEverythingBack() throws Exception {
		Folder work = new Folder();
		work.setTitle("Work");
		long folderId = new FolderDAOImpl(ctx).insert(work);
		// Kept to check that the restore brings back the original creation time, not a new one.
		long folderCreated = new FolderDAOImpl(ctx).findById(folderId).getCreated();
		GtdContext phone = new GtdContext();
		phone.setTitle("Phone");
		new ContextDAOImpl(ctx).insert(phone);
		Goal health = new Goal();
		health.setTitle("Health");
		new GoalDAOImpl(ctx).insert(health);
		Tag urgent = new Tag();
		urgent.setTitle("urgent");
		long tagId = new TagDAOImpl(ctx).insert(urgent);
		Task task = new Task();
		task.setTitle("Call Bob");
		task.setFolder(folderId);
		// The tag field holds the id between "|¬" delimiters; the JSON is expected to write it as
		// the array "[id]".
		task.setTag("|¬" + tagId + "|¬");
		task.setNote("about the offer");
		long taskId = dao.insert(task);
		TaskNote comment = new TaskNote();
		comment.setTaskId(taskId);
		comment.setTitle("left a message");
		new TaskNoteDAOImpl(ctx).insert(comment);
		NotebookPage page = new NotebookPage();
		page.setTitle("Ideas");
		page.setNote("garden");
		long pageId = new NotebookDAOImpl(ctx).insert(page);
		// A non-default value, so the backup's copy of the preferences can be found and restored.
		prefs().edit().putInt(key(R.string.key_pref_backup_purging_stack_size), 17).commit();

		ctx.getContentResolver().update(BACKUP_URI, null, null, null);

		List<String> names = backupNames();
		assertEquals(1, names.size());
		String name = names.get(0);
		// The name is GTD_, eight digits, an underscore, nine digits and .json.zip.
		assertTrue(name, name.matches("GTD_\\d{8}_\\d{9}\\.json\\.zip"));
		assertFalse("internal copy removed", new File(ctx.getFilesDir(), name).exists());
		JsonObject json;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, name)))) {
			// The zip holds a single entry named like the file without ".zip".
			assertEquals(name.replace(".zip", ""), zip.getNextEntry().getName());
			json = JsonParser.parseReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		// Gson's JsonObject keeps insertion order, so this compares the order in which sections
		// are written, with version first and Preferences last.
		assertEquals(Arrays.asList("version", "FOLDER", "CONTEXT", "GOAL", "TAG", "TASK", "TASKNOTE", "NOTEBOOK", "Preferences"),
				new ArrayList<>(json.keySet()));
		assertEquals(3, json.get("version").getAsInt());
		JsonObject jsonTask = json.getAsJsonArray("TASK").get(0).getAsJsonObject();
		assertEquals("Call Bob", jsonTask.get("TITLE").getAsString());
		assertEquals("[" + tagId + "]", jsonTask.get("TAG").toString());
		// CREATED is written as yyyy-MM-dd HH:mm:ss.SSS, the format backupDateFormatsRoundTrip
		// checks on GuiHelper.
		assertTrue(jsonTask.get("CREATED").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		// The Preferences entry holds the preferences file as XML text, which includes the
		// stack-size value 17.
		assertTrue(json.getAsJsonArray("Preferences").get(0).getAsJsonObject().get(PREFS).getAsString()
				.contains("name=\"" + key(R.string.key_pref_backup_purging_stack_size) + "\" value=\"17\""));

		// change everything, then bring the backup back
		DbAdapter.getInstance(ctx).reset();
		task("Made later", false, null);
		// another length: Robolectric sees a file change only by size or by the second
		prefs().edit().putInt(key(R.string.key_pref_backup_purging_stack_size), 250).commit();

		// Restores through the same copy-then-restore path that Settings uses.
		restore(ctx, name);

		assertEquals(Arrays.asList("Call Bob"), taskTitles());
		Task restored = dao.findById(taskId);
		assertEquals(folderId, restored.getFolder());
		assertEquals("|¬" + tagId + "|¬", restored.getTag());
		assertEquals("about the offer", restored.getNote());
		assertEquals("Work", new FolderDAOImpl(ctx).findById(folderId).getTitle());
		// The folder keeps its original creation time after the restore.
		assertEquals(folderCreated, new FolderDAOImpl(ctx).findById(folderId).getCreated());
		assertEquals("urgent", new TagDAOImpl(ctx).findAll().get(0).getTitle());
		assertEquals("Health", new GoalDAOImpl(ctx).findAll().get(0).getTitle());
		assertEquals("Phone", new ContextDAOImpl(ctx).findAll().get(0).getTitle());
		assertEquals("left a message", new TaskNoteDAOImpl(ctx).findByTaskId(taskId).get(0).getTitle());
		assertEquals("garden", new NotebookDAOImpl(ctx).findById(pageId).getNote());
		// The restored preference is back to 17 from 250.
		assertEquals(17, ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getInt(key(R.string.key_pref_backup_purging_stack_size), 0));
		assertFalse("internal copy removed", new File(ctx.getFilesDir(), name).exists());

		// a backup holding a key this version does not know restores all the rest
		JsonObject newer = new JsonObject();
		newer.addProperty("THEME", "dark");
		json.entrySet().forEach(e -> newer.add(e.getKey(), e.getValue()));
		// A well-formed name with a far-off date, so it sorts after the real backup.
		String newerName = "GTD_20990101_000000000.json.zip";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, newerName)))) {
			zip.putNextEntry(new ZipEntry(newerName.replace(".zip", "")));
			zip.write(newer.toString().getBytes(StandardCharsets.UTF_8));
		}
		DbAdapter.getInstance(ctx).reset();
		restore(ctx, newerName);
		assertEquals(Arrays.asList("Call Bob"), taskTitles());

		// a backup cut off before its tasks fails and leaves the current data as it was
		task("Made later", false, null);
		String cutName = "GTD_20990102_000000000.json.zip";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, cutName)))) {
			zip.putNextEntry(new ZipEntry(cutName.replace(".zip", "")));
			// The JSON is cut just before the "TASK" key, so the text is no longer valid JSON.
			zip.write(json.toString().substring(0, json.toString().indexOf("\"TASK\"")).getBytes(StandardCharsets.UTF_8));
		}
		// Restored with a Settings activity as caller; afterwards both tasks and the single folder
		// from the previous restore must remain.
		restore(start(Settings.class), cutName);
		assertEquals(Arrays.asList("Call Bob", "Made later"), taskTitles());
		assertEquals(1, new FolderDAOImpl(ctx).findAll().size());
	}

	@Test
	public void encryptedBackupRestoresOnlyWithItsPassword() throws Exception {
		// BackupSettings stores the password as hex of its UTF-8 bytes
		prefs().edit().putBoolean(key(R.string.key_pref_backup_encryption), true)
				.putString(key(R.string.key_pref_backup_encryption_key), "70617373").commit();
		task("Secret", false, null);

		ctx.getContentResolver().update(BACKUP_URI, null, null, null);

		String name = backupNames().get(0);
		// An encrypted backup adds ".enc" to the usual name.
		assertTrue(name, name.matches("GTD_\\d{8}_\\d{9}\\.json\\.zip\\.enc"));
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(new File(folder, name))) {
			in.read(head);
		}
		// A plain zip starts with the bytes "PK"; an encrypted file must not.
		assertNotEquals("not a plain zip", "PK", new String(head, StandardCharsets.ISO_8859_1));

		DbAdapter.getInstance(ctx).reset();
		task("Kept", false, null);
		Settings settings = start(Settings.class);

		// wrong password: the error is shown and the current data stays
		prefs().edit().putString(key(R.string.key_pref_backup_encryption_key), "77726f6e67").commit();
		restore(settings, name);
		idle();
		// A failed restore shows a toast and leaves the database as it was.
		assertTrue(ShadowToast.shownToastCount() > 0);
		assertEquals(Arrays.asList("Kept"), taskTitles());

		// no password at all: the key of the message BackupThread shows
		prefs().edit().remove(key(R.string.key_pref_backup_encryption_key)).commit();
		try {
			restore(settings, name);
			fail();
		} catch (EncryptionException e) {
			// The exception's message is the name of a string resource, which getIdentifier must
			// find.
			assertNotEquals(0, ctx.getResources().getIdentifier(e.getMessage(), "string", ctx.getPackageName()));
		}
		assertEquals(Arrays.asList("Kept"), taskTitles());

		prefs().edit().putString(key(R.string.key_pref_backup_encryption_key), "70617373").commit();
		restore(settings, name);
		// With the original key set again, the same file restores.
		assertEquals(Arrays.asList("Secret"), taskTitles());
	}

	@Test
	public void backupWithoutPasswordOrFolderFailsWithNotificationAndNoFile() {
		// Encryption is on while no key is stored, so this backup cannot be written.
		prefs().edit().putBoolean(key(R.string.key_pref_backup_encryption), true).commit();
		// Granted so the failure notification can be posted on versions that require this
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

		ctx.getContentResolver().update(BACKUP_URI, null, null, null);
		idle();

		assertTrue(backupNames().isEmpty());
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// a backup folder that is gone: the copy fails the same way
		prefs().edit().putBoolean(key(R.string.key_pref_backup_encryption), false).commit();
		// Cleared so the count below covers only the second failure.
		nm.cancelAll();
		// delete() succeeds only on an empty directory, and the failed backup above left it empty.
		assertTrue(folder.delete());
		ctx.getContentResolver().update(BACKUP_URI, null, null, null);
		idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void purgeKeepsTheNewestBackupsAndLeavesOtherFiles() throws Exception {
		prefs().edit().putInt(key(R.string.key_pref_backup_purging_stack_size), 2).commit();
		String[] old = {"GTD_20200101_000000000.json.zip", "GTD_20200102_000000000.json.zip.enc",
				"GTD_20200103_000000000.json.zip", "notes.zip", "GTD_20200104_000000000.json"};
		for (int i = 0; i < old.length; i++) {
			File file = new File(folder, old[i]);
			file.createNewFile();
			// Modification times rise with position: the first file is oldest at 1,000,000 ms, the
			// fifth newest at 5,000,000 ms.
			file.setLastModified(1_000_000L * (i + 1));
		}

		ctx.getContentResolver().update(BACKUP_URI, null, null, null);

		List<String> names = backupNames();
		// Of the four older GTD_ files only the two newest by both name and time remain, the new
		// backup is added and notes.zip is left alone; the plain .json file is treated as a backup
		// too.
		assertEquals(4, names.size());
		assertEquals(Arrays.asList("GTD_20200103_000000000.json.zip", "GTD_20200104_000000000.json"), names.subList(0, 2));
		assertTrue(names.get(2).endsWith(".json.zip"));
		assertEquals("notes.zip", names.get(3));
	}

	@Test
	public void backupDateFormatsRoundTrip() {
		// Month 0 is January, so t is 31 January 2024 at 13:45:12 plus 345 ms.
		long t = new GregorianCalendar(2024, 0, 31, 13, 45, 12).getTimeInMillis() + 345;
		assertEquals("2024-01-31 13:45", GuiHelper.formatBackupDateTime(t));
		assertEquals("2024-01-31 13:45:12.345", GuiHelper.formatBackupDateTimeMillis(t));
		assertEquals(t, GuiHelper.parseBackupDateTimeMillis("2024-01-31 13:45:12.345"));
		// Parsing the minute format drops the seconds and millis, so the result is 12,345 ms
		// before t.
		assertEquals(t - 12_345, GuiHelper.parseBackupDateTime("2024-01-31 13:45"));
		// Zero formats as an empty string, and an empty or differently shaped string parses to 0.
		assertEquals("", GuiHelper.formatBackupDateTime(0));
		assertEquals("", GuiHelper.formatBackupDateTimeMillis(0));
		assertEquals(0, GuiHelper.parseBackupDateTime(""));
		assertEquals(0, GuiHelper.parseBackupDateTimeMillis("31/01/2024"));
	}
}
