/*
 * Runs the app's content providers through a ContentResolver, the way a sync plugin, a widget or
 * the search box would reach them. Most checks are a round trip: a provider uri is called, then
 * the result is confirmed through the same resolver, through the task dao, or through the alarm
 * shadow. The helpers column, values and pref keep each test short. Each test builds its rows with
 * the task helper it inherits, and some expected counts assume the database holds nothing else,
 * for example the total of three in taskProviderUris.
 */
package com.dg.gtd.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.backup.TestFolderProvider;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the generic authority by table name or by command name such as BACKUP or SET_UUID, and the
 * task authority by task, task/<id>, external_id/<n> or task/pure.
 */
public class ProvidersTest extends AppTestCase {
	private static final String GENERIC = "content://com.dg.gtd.provider.generic/";
	private static final String TASKS = "content://com.dg.gtd.provider.task/";
	/**
	 * Set fresh before each test by setUp from the shared test context.
	 */
	private ContentResolver cr;

	@Before
	public void setUp() {
		cr = ctx.getContentResolver();
	}

	/**
	 * Reads the named column from every row into a list, then closes the cursor, so a cursor
	 * passed in cannot be reused. A column that does not exist throws from getColumnIndexOrThrow
	 * rather than giving nulls.
	 */
	private List<String> column(Cursor c, String name) {
		List<String> r = new ArrayList<>();
		while (c.moveToNext()) r.add(c.getString(c.getColumnIndexOrThrow(name)));
		c.close();
		return r;
	}

	/**
	 * Builds ContentValues from alternating key and value arguments. A String value is stored as
	 * text and any other value must be a Number, which is stored as a long. For example,
	 * values("title", "Home", "external_id", 5) gives title=Home and external_id=5L. An odd number
	 * of arguments runs past the array, and a value that is neither String nor Number fails the
	 * cast.
	 */
	private ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof String) v.put((String) kv[i], (String) kv[i + 1]);
			else v.put((String) kv[i], ((Number) kv[i + 1]).longValue());
		}
		return v;
	}

	/**
	 * Asks the PREFERENCES pseudo-table for one key by passing it as the only projection column,
	 * then reads column 0 of the first row. The tests expect a single row back, so the result of
	 * moveToFirst is not checked.
	 */
	private String pref(String key) {
		Cursor c = cr.query(Uri.parse(GENERIC + "PREFERENCES"), new String[] {key}, null, null, null);
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** The generic provider gives sync plugins raw access to the tables */
	@Test
	public void genericProviderGivesTableAccess() {
		// Any table name after the generic authority is opened directly; its type string is
		// derived from that name.
		Uri contexts = Uri.parse(GENERIC + "context");
		assertEquals("vnd.android.cursor/context", cr.getType(contexts));
		// The returned uri ends in the new row id, which the update below uses to find the row
		// again.
		Uri home = cr.insert(contexts, values("title", "Home", "external_id", 5));
		cr.bulkInsert(contexts, new ContentValues[] {values("title", "Work"), values("title", "Car")});
		assertEquals(1, cr.update(contexts, values("title", "House"), "_id = ?", new String[] {home.getLastPathSegment()}));
		assertEquals(1, cr.delete(contexts, "title = ?", new String[] {"Car"}));
		// The numeric external_id matches the selection argument even though the argument is
		// passed as the string "5".
		assertTrue(column(cr.query(contexts, new String[] {"title"}, "external_id = ?", new String[] {"5"}, null), "title").contains("House"));
		List<String> all = column(cr.query(contexts, null, null, null, null), "title");
		assertTrue(all.contains("Work"));
		assertFalse(all.contains("Car"));
		// A table name the provider does not know has to be refused with IllegalArgumentException;
		// reaching fail() means the query went through.
		try {
			cr.query(Uri.parse(GENERIC + "nope"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The preferences a sync plugin reads, one key a query */
	@Test
	public void genericProviderPreferences() {
		// Booleans come back as "0" or "1", and both keys read "0" before anything has been set.
		assertEquals("0", pref(ctx.getString(R.string.key_pref_sync_authoritative_source)));
		assertEquals("0", pref(ctx.getString(R.string.key_pref_sync_encryption)));
		prefs().edit().putBoolean(ctx.getString(R.string.key_pref_sync_encryption), true)
				.putString(ctx.getString(R.string.key_pref_sync_encryption_key), "secret")
				.putInt(ctx.getString(R.string.key_pref_task_default_hide_until), 3).commit();
		assertEquals("1", pref(ctx.getString(R.string.key_pref_sync_encryption)));
		assertEquals("secret", pref(ctx.getString(R.string.key_pref_sync_encryption_key)));
		// An int preference comes back as its decimal text, and a key the provider does not serve
		// comes back null.
		assertEquals("3", pref(ctx.getString(R.string.key_pref_task_default_hide_until)));
		assertNull(pref("other"));
		// several keys come back as the columns of one row
		Cursor both = cr.query(Uri.parse(GENERIC + "PREFERENCES"), new String[] {ctx.getString(R.string.key_pref_sync_encryption),
				ctx.getString(R.string.key_pref_sync_encryption_key)}, null, null, null);
		assertEquals(1, both.getCount());
		both.moveToFirst();
		assertEquals("1", both.getString(0));
		assertEquals("secret", both.getString(1));
		both.close();
	}

	/** BACKUP writes a backup to the chosen folder; BACKUP_BEFORE_SYNC only while its preference is on */
	@Test
	public void genericProviderBackups() {
		File folder = new File(ctx.getCacheDir(), "backup");
		// Whatever TestFolderProvider.install returns for the cache folder is stored, as text, as
		// the backup folder preference, so the backup files land in that folder where listFiles
		// can count them.
		prefs().edit().putString(PrefsHelper.key_pref_backup_folder, TestFolderProvider.install(folder).toString()).commit();
		cr.update(Uri.parse(GENERIC + "BACKUP"), null, null, null);
		assertEquals(1, folder.listFiles().length);
		prefs().edit().putBoolean(ctx.getString(R.string.key_pref_backup_before_sync), false).commit();
		cr.update(Uri.parse(GENERIC + "BACKUP_BEFORE_SYNC"), null, null, null);
		// With backup-before-sync switched off, the command must add no file, so the count stays
		// at one.
		assertEquals(1, folder.listFiles().length);
		prefs().edit().putBoolean(ctx.getString(R.string.key_pref_backup_before_sync), true).commit();
		try {
			// Without this pause both backups could fall in the same millisecond, share a file
			// name, and leave the count at one.
			Thread.sleep(2); // backup names hold the millisecond
		} catch (InterruptedException e) {
		}
		cr.update(Uri.parse(GENERIC + "BACKUP_BEFORE_SYNC"), null, null, null);
		assertEquals(2, folder.listFiles().length);
	}

	/** The hooks a sync plugin calls after syncing */
	@Test
	public void genericProviderSyncHooks() {
		// SET_UUID fills the empty uuids of all tables and counts them
		cr.insert(Uri.parse(GENERIC + "task"), values("title", "raw"));
		cr.insert(Uri.parse(GENERIC + "tag"), values("title", "raw"));
		// Folders that already have an empty uuid are counted first, because SET_UUID counts them
		// too; the expected total is the new task and tag plus these folders.
		int before = column(cr.query(Uri.parse(GENERIC + "folder"), new String[] {"uuid"}, "uuid = ''", null, null), "uuid").size();
		assertEquals(2 + before, cr.update(Uri.parse(GENERIC + "SET_UUID"), null, null, null));
		assertTrue(column(cr.query(Uri.parse(GENERIC + "task"), new String[] {"uuid"}, "uuid = ''", null, null), "uuid").isEmpty());

		// FIX_INCONSISTENCES repairs bad parent links
		Task plain = task("plain", false, null);
		// A checklist item and a plain subtask both hang under an ordinary task. The asserts below
		// expect FIX_INCONSISTENCES to make the item a plain TASK, clear both parents to 0, and
		// stamp the repaired rows with the modified value passed in, 42.
		Task item = task("item", false, t -> { t.setType(TaskType.CHECKLISTITEM.value()); t.setParent(plain.getId()); });
		Task sub = task("sub", false, t -> t.setParent(plain.getId()));
		cr.update(Uri.parse(GENERIC + "FIX_INCONSISTENCES"), values("modified", 42), null, null);
		assertEquals(TaskType.TASK.value(), dao.findById(item.getId()).getType());
		assertEquals(0, dao.findById(item.getId()).getParent());
		assertEquals(0, dao.findById(sub.getId()).getParent());
		assertEquals(42, dao.findById(sub.getId()).getModified());

		// onPostExecute moves floating tasks, updates project due dates and sets the next alarm
		long now = System.currentTimeMillis();
		// Due three days ago and marked floating; the assert below only requires that it now falls
		// due within the last day.
		Task floating = task("floating", false, t -> { t.setDueDate(now - 3 * 24 * 3600000L); t.setFloatingEvent(1); });
		Task project = task("project", false, t -> t.setType(TaskType.PROJECT.value()));
		// The child's due date and alarm are both one hour ahead. The project is expected to take
		// over that due date, and one scheduled alarm is expected at that instant.
		task("child", false, t -> { t.setParent(project.getId()); t.setDueDate(now + 3600000); t.setAlarm(now + 3600000); });
		cr.update(Uri.parse(GENERIC + "onPostExecute"), null, null, null);
		assertTrue(dao.findById(floating.getId()).getDueDate() > now - 24 * 3600000L);
		assertEquals(now + 3600000, dao.findById(project.getId()).getDueDate());
		boolean alarm = false;
		// Any one alarm at the child's time is enough; other scheduled alarms are ignored.
		for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			alarm |= a.triggerAtTime == now + 3600000;
		}
		assertTrue(alarm);
	}

	/** The task provider's uris */
	@Test
	public void taskProviderUris() {
		// The insert is given deleted=9, but querying by external_id 31 below reads 0, so the task
		// provider does not keep the deleted value it is passed on insert.
		Uri inserted = cr.insert(Uri.parse(TASKS + "task"), values("title", "from sync", "deleted", 9, "external_id", 31));
		assertEquals("vnd.android.cursor.item/vnd.dgt.gtd.task", cr.getType(inserted));
		assertEquals(List.of("from sync"), column(cr.query(inserted, new String[] {"title"}, null, null, null), "title"));
		assertEquals(List.of("0"), column(cr.query(Uri.parse(TASKS + "external_id/31"), new String[] {"deleted"}, null, null, null), "deleted"));
		assertEquals(2, cr.bulkInsert(Uri.parse(TASKS + "task"), new ContentValues[] {values("title", "b1"), values("title", "b2")}));
		// Three rows in total: the single insert plus the two from the bulk insert.
		assertEquals(3, column(cr.query(Uri.parse(TASKS + "task"), null, null, null, null), "title").size());

		// an update stops the task's reminder unless it keeps a timed due date
		long id = Long.parseLong(inserted.getLastPathSegment());
		AlarmManager am = ctx.getSystemService(AlarmManager.class);
		// Gives the task a reminder a minute ahead; setNextAlarm then schedules it, and armed
		// records how many alarms that leaves.
		cr.update(inserted, values("alarm", System.currentTimeMillis() + 60000), null, null);
		TaskAlarmManager.setNextAlarm(ctx);
		int armed = shadowOf(am).getScheduledAlarms().size();
		// Setting due_time_set to 1 in the update keeps the reminder, so the alarm count must not
		// change.
		cr.update(inserted, values("title", "renamed", "due_time_set", 1, "updateExternalId", 1), null, null);
		assertEquals(armed, shadowOf(am).getScheduledAlarms().size());
		// A plain title update, without due_time_set, must remove exactly that task's alarm, so
		// one fewer remains scheduled.
		cr.update(inserted, values("title", "renamed again"), null, null);
		assertEquals(armed - 1, shadowOf(am).getScheduledAlarms().size());
		assertEquals("renamed again", dao.findById(id).getTitle());

		// external_id/N deletes the task synced under N, not the task whose own id is N
		Uri synced = cr.insert(Uri.parse(TASKS + "task"), values("title", "synced", "external_id", id));
		assertEquals(1, cr.delete(Uri.parse(TASKS + "external_id/" + id), null, null));
		assertNull(dao.findById(Long.parseLong(synced.getLastPathSegment())));
		assertEquals("renamed again", dao.findById(id).getTitle());

		// task/<id> deletes by the row's own id.
		assertEquals(1, cr.delete(Uri.parse(TASKS + "task/" + id), null, null));
		assertNull(dao.findById(id));
	}

	/** /task/pure gives the pure widget all open tasks, or the app's current filter when asked */
	@Test
	public void taskProviderPureWidgetCursor() {
		// Of these four, the test expects only the open, non-project tasks to reach the widget,
		// ordered elsewhere then open.
		task("open", false, t -> t.setContext(1));
		task("elsewhere", false, t -> t.setContext(2));
		task("done", false, t -> t.setCompleted(1));
		task("project", false, t -> t.setType(TaskType.PROJECT.value()));
		// Stores a context filter for the app. The second query shows that this filter lets
		// through only the task in context 1, and only once the pure widget preference asks for
		// the current filter.
		prefs().edit().putString(ctx.getString(R.string.key_pref_filter_on_contexts), "|\u00ac1|\u00ac").commit();
		Uri pure = Uri.parse(TASKS + "task/pure");
		List<String> all = column(cr.query(pure, null, null, null, null), "title");
		assertEquals(List.of("elsewhere", "open"), all);
		prefs().edit().putBoolean(ctx.getString(R.string.key_pref_pure_widget_use_current_filter), true).commit();
		assertEquals(List.of("open"), column(cr.query(pure, null, null, null, null), "title"));
	}

	/** Tags for plugins; the restart notifier; recent searches as suggestions */
	@Test
	public void tagNotifierAndSearchProviders() throws Exception {
		// The tag authority returns an item uri, which serves for both the query and the update
		// that follow.
		Uri tag = cr.insert(Uri.parse("content://com.dg.gtd.provider.tag/tag"), values("title", "urgent", "color", 5));
		assertEquals(List.of("urgent"), column(cr.query(tag, new String[] {"title"}, null, null, null), "title"));
		assertEquals(1, cr.update(tag, values("title", "later"), null, null));
		assertTrue(column(cr.query(Uri.parse("content://com.dg.gtd.provider.tag/tag"), null, null, null, null), "title").contains("later"));

		assertNotNull(ctx.getPackageManager().resolveContentProvider("com.dg.gtd.provider.uiChangeNotifier", 0));
		// The provider must be registered, but a query on its restart uri returns null instead of
		// a cursor.
		assertNull(cr.query(UiNotifyChangeProvider.getRestartMainActivityUri(), null, null, null, null));

		// Mode 3 combines the queries mode and the two-lines mode of SearchRecentSuggestions, so
		// the second line "buy it" is stored with the query.
		SearchRecentSuggestions recent = new SearchRecentSuggestions(ctx, "com.dg.gtd.android.search.SearchProvider", 3);
		recent.saveRecentQuery("milk", "buy it");
		// saveRecentQuery writes on another thread; waitForSave, reached through reflection,
		// blocks until that write is done so the query below can see it.
		ReflectionHelpers.callInstanceMethod(recent, "waitForSave");
		// The typed text "mil" is the selection argument, and the stored query "milk" has to come
		// back for it.
		Cursor c = cr.query(Uri.parse("content://com.dg.gtd.android.search.SearchProvider/search_suggest_query"),
				null, " ?", new String[] {"mil"}, null);
		assertTrue(c.moveToFirst());
		assertEquals("milk", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
		assertEquals("buy it", c.getString(c.getColumnIndexOrThrow("suggest_text_2")));
		c.close();
	}
}
