/*
 * Checks the task-list counters, what category deletion does to referring rows, the purge of old
 * completed tasks and the next-alarm lookup, all through the app's DAOs and managers. Each test
 * seeds rows with add, flips a preference where the behaviour depends on one, and asserts on what
 * is read back.
 */
package com.dg.gtd.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dg.gtd.android.AppTestCase;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** The list counters and the database rules under the task lists, through the app's own DAOs. */
public class TaskQueriesTest extends AppTestCase {
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Counters are Integer arrays, and comparing their printed form keeps each assertion on one
	 * line.
	 */
	private static String str(Integer[] counter) {
		return Arrays.toString(counter);
	}

	@Test
	public void dashboardCountersCountOpenAndOverdueTasks() {
		long now = System.currentTimeMillis();
		add("late", 0, 0, false, t -> { t.setDueDate(now - 2 * DAY); t.setFolder(7); t.setGoal(5); });
		add("today", 0, 0, false, t -> { t.setDueDate(DateHelper.getToday().getTimeInMillis()); t.setContext(3); });
		add("star", 0, 0, false, t -> t.setStarred(true));
		add("done", 0, 0, false, t -> { t.setCompleted(now); t.setContext(3); });
		long p = add("P", 1, 0, false, t -> t.setFolder(7));
		// s is a child of P and two days overdue in folder 7. It stays out of the counts until
		// subtasks are shown.
		add("s", 0, p, false, t -> { t.setDueDate(now - 2 * DAY); t.setFolder(7); });

		// Each counter reads [tasks, overdue]. Active is [4, 1]: late, today, star and P are
		// counted, done is completed, s is hidden, and only late is past due.
		assertEquals("[4, 1]", str(dao.getActiveTaskCounter()));
		assertEquals("[2, 1]", str(dao.getHotTaskCounter()));
		assertEquals("[1, 0]", str(dao.getTodayTaskCounter()));
		assertEquals("[1, 0]", str(dao.getStarredTaskCounter()));
		assertEquals("[1, 0]", str(dao.getInboxTaskCounter()));
		assertEquals("[1, 0]", str(dao.getCompletedTaskCounter()));
		assertEquals("[2, 1]", str(dao.getFolderTaskCounter(7)));
		// Key -1 holds the total over all folders. Key 0 holds tasks without a folder, which are
		// today and star, giving [2, 0].
		Map<Long, Integer[]> folders = dao.loadCounters(ctx.getString(R.string.Database_folder_counter), "folder");
		assertEquals("[4, 1]", str(folders.get(-1L)));
		assertEquals("[2, 1]", str(folders.get(7L)));
		assertEquals("[2, 0]", str(folders.get(0L)));
		// Goal 5 holds only late, giving [1, 1]. Today, star and P have no goal, giving [3, 0].
		Map<Long, Integer[]> goals = dao.loadCounters(ctx.getString(R.string.Database_goal_counter), "goal");
		assertEquals("[1, 1]", str(goals.get(5L)));
		assertEquals("[3, 0]", str(goals.get(0L)));

		// Showing subtasks adds the overdue s. Active goes from [4, 1] to [5, 2], and folder 7
		// goes from [2, 1] to [3, 2].
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.key_pref_hide_subtask), false).commit();
		assertEquals("[5, 2]", str(dao.getActiveTaskCounter()));
		assertEquals("[3, 2]", str(dao.getFolderTaskCounter(7)));
	}

	@Test
	public void deletingCategoriesDetachesTasksAndHiddenOnesLeaveTheVisibleLists() {
		FolderDAOImpl folders = new FolderDAOImpl(ctx);
		Folder f = new Folder();
		f.setTitle("F");
		long fid = folders.insert(f);
		Folder hidden = new Folder();
		hidden.setTitle("H");
		folders.insert(hidden);
		// A hidden folder stays in findAll but drops out of findAllVisible.
		folders.toggleVisibility(hidden.getId(), false);
		assertEquals(2, folders.findAll().size());
		assertEquals(1, folders.findAllVisible().size());

		ContextDAOImpl contexts = new ContextDAOImpl(ctx);
		GtdContext c = new GtdContext();
		c.setTitle("C");
		long cid = contexts.insert(c);
		contexts.toggleVisibility(cid, false);
		assertEquals(0, contexts.findAllVisible().size());

		GoalDAOImpl goals = new GoalDAOImpl(ctx);
		Goal g = new Goal();
		g.setTitle("G");
		long gid = goals.insert(g);
		Goal child = new Goal();
		child.setTitle("G2");
		child.setLevel(1);
		child.setParent(gid);
		goals.insert(child);
		goals.toggleVisibility(child.getId(), false);
		assertEquals(1, goals.findAllVisible().size());

		TagDAOImpl tags = new TagDAOImpl(ctx);
		Tag t5 = new Tag();
		t5.setTitle("t5");
		tags.insert(t5);
		Tag t7 = new Tag();
		t7.setTitle("t7");
		tags.insert(t7);
		tags.toggleVisibility(t7.getId(), false);
		assertEquals(1, tags.findAllVisible().size());

		// Tags are one string with each id wrapped in |¬ markers, here t5 followed by t7.
		String tagStr = "|\u00ac" + t5.getId() + "|\u00ac|\u00ac" + t7.getId() + "|\u00ac";
		long id = add("x", 0, 0, false, t -> { t.setFolder(fid); t.setContext(cid); t.setGoal(gid); t.setTag(tagStr); });
		NotebookDAOImpl notebook = new NotebookDAOImpl(ctx);
		NotebookPage page = new NotebookPage();
		page.setTitle("page");
		page.setFolderId(fid);
		notebook.insert(page);

		// Deleting a category sets references to it to 0 rather than removing the rows: the task's
		// folder, context and goal, the page's folder and the child goal's parent.
		folders.delete(f);
		contexts.delete(c);
		goals.delete(g);
		tags.delete(t5);
		Task x = dao.findById(id);
		assertEquals(0, x.getFolder());
		assertEquals(0, x.getContext());
		assertEquals(0, x.getGoal());
		// Only t5's token is cut from the string. The hidden t7 keeps both its token and its tag
		// row.
		assertEquals("|\u00ac" + t7.getId() + "|\u00ac", x.getTag());
		assertEquals(0, notebook.findById(page.getId()).getFolderId());
		assertEquals(0, goals.findById(child.getId()).getParent());
		assertNull(folders.findById(fid));
		assertEquals(1, tags.findAll().size());
	}

	@Test
	public void oldCompletedTasksArePurgedWithTheirNotes() {
		// old was completed 40 days ago and recent one day ago. Only tasks like the first are
		// purged.
		long old = System.currentTimeMillis() - 40 * DAY;
		long gone = add("old", 0, 0, false, t -> t.setCompleted(old));
		long recent = add("recent", 0, 0, false, t -> t.setCompleted(System.currentTimeMillis() - DAY));
		long synced = add("synced", 0, 0, false, t -> { t.setCompleted(old); t.setExternalId(9); });
		long cl = add("C", 2, 0, false, null);
		long item = add("item", 3, cl, false, t -> t.setCompleted(old));
		long open = add("open", 0, 0, false, null);
		TaskNoteDAOImpl notes = new TaskNoteDAOImpl(ctx);
		TaskNote note = new TaskNote();
		note.setTaskId(gone);
		note.setTitle("n");
		notes.insert(note);

		// With the auto-delete preference unset, the purge removes nothing.
		TaskManager.deleteOldCompletedTask(ctx);
		assertNotNull(dao.findById(gone));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.key_pref_task_autom_del), true).commit();
		TaskManager.deleteOldCompletedTask(ctx);
		assertNull(dao.findById(gone));
		assertEquals(0, notes.findByTaskId(gone).size());
		// A task with an external id is kept and marked deleted rather than removed.
		assertTrue(dao.findById(synced).getDeleted() > 0);
		assertNotNull(dao.findById(recent));
		assertNotNull(dao.findById(open));
		// item, a child of C, survives until the second preference is also set.
		assertNotNull(dao.findById(item));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.key_pref_checklist_item_autom_del), true).commit();
		TaskManager.deleteOldCompletedTask(ctx);
		assertNull(dao.findById(item));
	}

	@Test
	public void nextAlarmIsTheEarliestOpenOneAndBackupReadsEveryRow() {
		long now = System.currentTimeMillis();
		// The alarms are at 3 h, 2 h, 1 h and 30 min ahead. The two earliest belong to a completed
		// and a deleted task, so next, at 2 h, is the earliest open one.
		add("later", 0, 0, false, t -> t.setAlarm(now + 3 * 3600000));
		long next = add("next", 0, 0, false, t -> t.setAlarm(now + 2 * 3600000));
		add("done", 0, 0, false, t -> { t.setAlarm(now + 3600000); t.setCompleted(now); });
		add("deleted", 0, 0, false, t -> { t.setAlarm(now + 1800000); t.setDeleted(now); });
		add("none", 0, 0, false, null);

		assertEquals(next, dao.findNextAlarm(1).getId());
		TaskAlarmManager.setNextAlarm(ctx);
		assertEquals(now + 2 * 3600000, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);

		// All five rows come back, completed and deleted included, and the cursor carries every
		// column of Task.Column.COLUMNS.
		assertEquals(5, dao.findAll().size());
		Cursor c = dao.findAllCursor();
		assertEquals(Task.Column.COLUMNS.length, c.getColumnCount());
		c.close();
	}
}
