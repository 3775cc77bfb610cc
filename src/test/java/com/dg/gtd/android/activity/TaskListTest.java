/*
 * Drives the TaskList activity under Robolectric and checks what the list shows by reading titles
 * from the adapter's cursor, not from drawn views. Each test seeds rows with add (title, a type
 * number, a parent id, a flag and an optional customiser), opens the screen with an Intent naming
 * the list type and an id, then clicks rows, menu items, the filter sheet or dialog rows and
 * checks the cursor titles or the DAO. Preferences written by pref stay in force for later
 * openings within a test, so filter loops clear each key after use. The last test carries a
 * selection into BulkUpdate and hands its result back to the list.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.gtd.android.AppTestCase;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.adapter.ChecklistAdapter;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.md.AbstractTaskListAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The task list and bulk update, run from their screens on tasks made by the app's own code. */
public class TaskListTest extends AppTestCase {
	/**
	 * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86,400,000; used for relative due, created
	 * and hide-until times.
	 */
	private static final long DAY = 86400000L;

	/**
	 * A null value removes the key, a Boolean is stored as a boolean and anything else is cast to
	 * String, so an Integer value would throw ClassCastException. commit() writes synchronously,
	 * so an activity started on the next line already reads the new value.
	 */
	private void pref(int key, Object value) {
		if (value == null) PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(ctx.getString(key)).commit();
		else if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(key), (Boolean) value).commit();
		else PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), (String) value).commit();
	}

	/**
	 * The id goes under both "ID" and "_id", so whichever extra the chosen list type reads finds
	 * it. The type travels as the enum's name.
	 */
	private TaskList open(TaskListType type, long id) {
		Intent i = new Intent(ctx, TaskList.class).putExtra(TaskList.TASKLIST_TYPE, type.name()).putExtra("ID", id).putExtra("_id", id);
		return start(TaskList.class, i);
	}

	private static RecyclerView recycler(Activity list) {
		return list.findViewById(R.id.item_list);
	}

	/**
	 * Walks the adapter's cursor from the first row to past the last, so the result follows the
	 * query's order and includes rows that are not laid out on screen. The cursor is moved but
	 * left open for the adapter.
	 */
	private static List<String> rows(TaskList list) {
		Cursor c = ((AbstractTaskListAdapter) recycler(list).getAdapter()).getCursor();
		List<String> r = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) r.add(c.getString(c.getColumnIndexOrThrow("title")));
		return r;
	}

	/**
	 * Sorts the given list in place and prints it as "[a, b]", so tests can compare contents
	 * without depending on the list's order.
	 */
	private static String sorted(List<String> rows) {
		Collections.sort(rows);
		return rows.toString();
	}

	/**
	 * The RecyclerView is not laid out on its own in these tests, so it is measured and laid out
	 * at an exact 480 × 2000 px before asking for a holder. A position whose row falls outside
	 * that area gives null.
	 */
	private static AbstractTaskListAdapter.ViewHolder holder(TaskList list, int pos) {
		RecyclerView rv = recycler(list);
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return (AbstractTaskListAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(pos);
	}

	/** Taps FILTERS in the footer, as a user does, then the sheet's button id. */
	private static void sheet(TaskList list, int id) {
		list.findViewById(R.id.btn_footer_filters).performClick();
		((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(id).performClick();
		// Lets the sheet's click handler and any refresh it posts finish before the caller reads
		// the list.
		idle();
	}

	/** Picks row idx of the dialog on screen, or its positive button for idx -1. */
	private static void choose(int idx) {
		// Takes whichever dialog was shown last and casts it to the appcompat AlertDialog, so it
		// fails if another dialog type is on top. A row is picked with a null view and the index
		// doubling as the row id.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (idx < 0) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else d.getListView().performItemClick(null, idx, idx);
		idle();
	}

	@Test
	public void everyListTypeShowsExactlyItsTasks() {
		// Read once so every relative date below is measured from the same instant.
		long now = System.currentTimeMillis();
		// A type-1 row in folder 7; the PROJECTS row of the table lists only it, and the loop
		// opens FOLDERS with id 7.
		long p = add("proj", 1, 0, true, t -> t.setFolder(7));
		// A subtask of proj due today: it shows under TODAY, PROJECT and the two RECENTLY lists,
		// but not under ALL, where subtasks stay out.
		add("sub", 0, p, true, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis()));
		// A type-2 row with one type-3 child; the child appears only under CHECKLIST and the
		// RECENTLY lists.
		long cl = add("check", 2, 0, true, null);
		add("item", 3, cl, true, null);
		add("inbox", 0, 0, true, null);
		add("today", 0, 0, true, t -> { t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis()); t.setFolder(7); });
		// Due two days ago, starred and with context 3, this row is expected under HOTLIST and
		// STARRED; the context keeps it out of INBOX.
		add("late", 0, 0, true, t -> { t.setDueDate(now - 2 * DAY); t.setContext(3); t.setStarred(true); });
		// Completed a second ago; it still shows under ALL and INBOX, so completed rows are not
		// hidden by default.
		add("done", 0, 0, true, t -> t.setCompleted(now - 1000));
		// An alarm an hour ahead with goal 5 matches GOALS, opened with id 5, and ACTIVE_ALARMS.
		add("alarm", 0, 0, true, t -> { t.setAlarm(now + 3600000); t.setGoal(5); t.setContext(3); });
		// Created 30 days ago, so it is the one top-level row missing from RECENTLY_ADDED and
		// RECENTLY_MODIFIED.
		add("old", 0, 0, true, t -> { t.setCreated(now - 30 * DAY); t.setContext(3); });

		// Each pair is a list type name and the sorted titles it must show. INBOX holds only the
		// rows with neither folder nor context (check, done, inbox); the RECENTLY lists include
		// subtasks and checklist items that ALL leaves out.
		String[][] expected = {
				{"ALL", "[alarm, check, done, inbox, late, old, proj, today]"},
				{"HOTLIST", "[late, proj, today]"},
				{"TODAY", "[sub, today]"},
				{"STARRED", "[late]"},
				{"INBOX", "[check, done, inbox]"},
				{"COMPLETED", "[done]"},
				{"FOLDERS", "[proj, today]"},
				{"GOALS", "[alarm]"},
				{"PROJECT", "[sub]"},
				{"CHECKLIST", "[item]"},
				{"PROJECTS", "[proj]"},
				{"CHECKLISTS", "[check]"},
				{"RECENTLY_ADDED", "[alarm, check, done, inbox, item, late, proj, sub, today]"},
				{"RECENTLY_MODIFIED", "[alarm, check, done, inbox, item, late, proj, sub, today]"},
				{"ACTIVE_ALARMS", "[alarm]"}};
		for (String[] e : expected) {
			TaskListType type = TaskListType.valueOf(e[0]);
			// PROJECT and CHECKLIST open their parent, GOALS opens goal 5 and every other type
			// gets 7, the folder id FOLDERS needs; the other types' results show they ignore it.
			long id = type == TaskListType.PROJECT ? p : type == TaskListType.CHECKLIST ? cl : type == TaskListType.GOALS ? 5 : 7;
			// The type name is the failure message, so a failing case names its list.
			assertEquals(e[0], e[1], sorted(rows(open(type, id))));
		}
	}

	@Test
	public void rowsShowEachFolderInItsOwnColour() {
		// One distinct colour per folder, so a row showing the wrong badge colour is caught.
		int[] colours = {Color.RED, Color.BLUE};
		for (int i = 0; i < 2; i++) {
			Folder folder = new Folder();
			folder.setTitle("f" + i);
			folder.setColor(colours[i]);
			// insert returns the new folder's id, which the lambda captures; it is a fresh
			// variable in each pass, so it is effectively final.
			long id = new FolderDAOImpl(ctx).insert(folder);
			add("t" + i, 0, 0, true, t -> t.setFolder(id));
		}
		TaskList list = open(TaskListType.ALL, 0);
		for (int pos = 0; pos < 2; pos++) {
			GradientDrawable badge = (GradientDrawable) holder(list, pos).tagLayout.getBackground();
			// Row order is not assumed: the title at this position picks the expected colour, and
			// the badge's ColorStateList default is compared with it.
			assertEquals(colours[rows(list).get(pos).equals("t0") ? 0 : 1], badge.getColor().getDefaultColor());
		}
	}

	@Test
	public void rowsStillOpenAfterTheHeaderTurnsTheProjectIntoAChecklist() {
		long p = add("proj", 1, 0, true, null);
		add("sub", 0, p, true, null);
		TaskList list = open(TaskListType.PROJECT, p);
		// Tapping the header opens the project's editor; the started Intent is kept so a result
		// can be delivered against it.
		list.findViewById(R.id.container).performClick();
		Intent editor = shadowOf(list).getNextStartedActivity();
		Task project = dao.findById(p);
		// The stored row is turned into type 2 before the result arrives, as if the editor had
		// saved that change.
		project.setType(2);
		dao.update(project);
		// The result says the type was edited to 2; after the list rebuilds for that, tapping its
		// first row must still start an activity.
		shadowOf(list).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra(TaskList.TASKLIST_TYPE_EDIT, true).putExtra("TYPE", 2));
		holder(list, 0).itemView.performClick();
		assertNotNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void quickAddedTaskShowsInTheListItWasAddedTo() {
		long p = add("proj", 1, 0, true, null);
		long cl = add("check", 2, 0, true, null);
		// These status and context filters match neither proj nor check, and they stay on for
		// every type listed before INBOX; the assertion still expects each quick-added title in
		// the list.
		pref(R.string.key_pref_filter_on_status, "|\u00ac2|\u00ac");
		pref(R.string.key_pref_filter_on_contexts, "|\u00ac3|\u00ac");
		for (TaskListType type : new TaskListType[]{TaskListType.ALL, TaskListType.HOTLIST, TaskListType.TODAY, TaskListType.STARRED,
				TaskListType.INBOX, TaskListType.FOLDERS, TaskListType.GOALS, TaskListType.PROJECT, TaskListType.CHECKLIST,
				TaskListType.PROJECTS, TaskListType.CHECKLISTS}) {
			// The filters are cleared from INBOX onward, so the order of the array decides which
			// types run with them.
			if (type == TaskListType.INBOX) {
				pref(R.string.key_pref_filter_on_status, null);
				pref(R.string.key_pref_filter_on_contexts, null);
			}
			// Every intent asks for a starred quick task and carries _id 9; only PROJECT and
			// CHECKLIST also get a parent under "ID".
			Intent i = new Intent(ctx, TaskList.class).putExtra(TaskList.TASKLIST_TYPE, type.name()).putExtra("starred", true).putExtra("_id", 9L);
			if (type == TaskListType.PROJECT || type == TaskListType.CHECKLIST) i.putExtra("ID", type == TaskListType.PROJECT ? p : cl);
			// For INBOX the intent itself opens the quick-add field, so no menu click follows for
			// that type.
			if (type == TaskListType.INBOX) i.putExtra("flag_quick_task", true).putExtra("WIDGET_CLICK", true); // the widget's quick task
			TaskList list = start(TaskList.class, i);
			if (type != TaskListType.INBOX) shadowOf(list).clickMenuItem(R.id.action_quick_add);
			assertEquals(View.VISIBLE, list.findViewById(R.id.newTaskTitleLayout).getVisibility());
			((EditText) list.findViewById(R.id.newTaskTitle)).setText("new " + type + "\n");
			assertTrue(type + " " + rows(list), rows(list).contains("new " + type));
			if (type == TaskListType.INBOX) {
				// The INBOX screen was opened as from the widget, and Up from it leads to the
				// Dashboard.
				shadowOf(list).clickMenuItem(android.R.id.home);
				assertEquals(Dashboard.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void filtersAndHideTogglesNarrowTheList() {
		// P is a type-1 row whose subtask psub carries context 1.
		long p = add("P", 1, 0, true, null);
		add("psub", 0, p, true, t -> t.setContext(1));
		// The tag field holds ids between the "|¬" delimiters; c1 has tag 5, c2 tag 6, and the
		// filters below match on these.
		add("c1", 0, 0, true, t -> { t.setContext(1); t.setStatus(2); t.setTag("|\u00ac5|\u00ac"); });
		add("c2", 0, 0, true, t -> { t.setContext(2); t.setTag("|\u00ac6|\u00ac"); t.setFolder(3); t.setGoal(4); t.setStarred(true); });
		// Hidden until three days ahead, while shown's hide-until date has passed, so only hidden
		// drops out when hide-until is on.
		add("hidden", 0, 0, true, t -> { t.setHide(1); t.setHideUntil(System.currentTimeMillis() + 3 * DAY); });
		add("shown", 0, 0, true, t -> { t.setHide(1); t.setHideUntil(System.currentTimeMillis() - DAY); });
		add("done", 0, 0, true, t -> t.setCompleted(System.currentTimeMillis()));

		// The list is reached through the Dashboard's all-tasks entry, and its started Intent
		// opens the list.
		Dashboard d = start(Dashboard.class);
		d.findViewById(R.id.sel_alltasks).performClick();
		TaskList list = start(TaskList.class, shadowOf(d).getNextStartedActivity());
		// By default completed and hidden rows show but subtasks do not.
		assertEquals("[P, c1, c2, done, hidden, shown]", sorted(rows(list)));
		sheet(list, R.id.menu_subtasks);
		assertEquals("[P, c1, c2, done, hidden, psub, shown]", sorted(rows(list)));
		// The second tap turns subtasks off again; the next two taps turn on hiding of completed
		// and hide-until rows.
		sheet(list, R.id.menu_subtasks);
		sheet(list, R.id.menu_hide_completed);
		sheet(list, R.id.menu_hideUntil);
		assertEquals("[P, c1, c2, shown]", sorted(rows(list)));

		// Each row holds a preference key, its value and the titles expected. Context 1 lists P as
		// well, though only its subtask psub has that context. Tag 0 lists the untagged rows. done
		// and hidden never appear, since the hide toggles from the sheet stay on.
		Object[][] filters = {
				{R.string.key_pref_filter_on_contexts, "|\u00ac1|\u00ac", "[P, c1]"},
				{R.string.key_pref_filter_on_status, "|\u00ac2|\u00ac", "[c1]"},
				{R.string.key_pref_filter_on_tags, "|\u00ac6|\u00ac", "[c2]"},
				{R.string.key_pref_filter_on_tags, "|\u00ac0|\u00ac", "[P, shown]"},
				{R.string.key_pref_filter_on_folders_str, "3", "[c2]"},
				{R.string.key_pref_filter_on_goals_str, "4", "[c2]"},
				{R.string.key_pref_filter_on_star, true, "[c2]"}};
		for (Object[] f : filters) {
			// The value is written before the list opens, and the key is removed right after the
			// check, so the filters never add up.
			pref((Integer) f[0], f[1]);
			assertEquals(f[1].toString(), f[2], sorted(rows(open(TaskListType.ALL, 0))));
			pref((Integer) f[0], null);
		}
	}

	@Test
	public void checkOffCompletesAndClonesRepeatingTaskAndBulkStarStars() {
		// Noon today, so adding a day in the calendar lands at noon tomorrow.
		long noon = DateHelper.getTodayNoon().getTimeInMillis();
		long rep = add("rep", 0, 0, true, t -> { t.setDueDate(noon); t.setRepeat_new("Daily"); });
		long plain = add("plain", 0, 0, true, null);
		TaskList list = open(TaskListType.ALL, 0);
		// The row with a due date comes before the one without, the same due-date order
		// sortModesOrderTheList starts from.
		assertEquals(Arrays.asList("rep", "plain"), rows(list));

		// Checking off the daily task completes it, leaves its row in place and adds a new
		// uncompleted "rep" at the end.
		holder(list, 0).completed.performClick();
		assertTrue(dao.findById(rep).getCompleted() > 0);
		assertEquals(Arrays.asList("rep", "plain", "rep"), rows(list));
		Task next = null;
		// The copy is the one "rep" row still not completed.
		for (Task t : dao.findAll()) if (t.getTitle().equals("rep") && t.getCompleted() == 0) next = t;
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(noon);
		// Calendar adds one day of the year rather than DAY milliseconds, so the expected date
		// stays at noon across a daylight-saving change.
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.getTimeInMillis(), next.getDueDate());
		assertEquals("Daily", next.getRepeat_new());

		// Position 1 is plain, since the list now reads rep, plain, rep.
		holder(list, 1).completed.performClick();
		assertTrue(dao.findById(plain).getCompleted() > 0);
		// Looked up by title again; a second tap on the box clears the completion back to 0.
		holder(list, rows(list).indexOf("plain")).completed.performClick();
		assertEquals(0, dao.findById(plain).getCompleted());

		// Bulk edit mode shows a star control on each row, and tapping it stars the task in the
		// database.
		sheet(list, R.id.menu_bulk_edit);
		holder(list, rows(list).indexOf("plain")).bulkStar.performClick();
		assertTrue(dao.findById(plain).isStarred());

		// A type-1 project with one subtask, opened in the PROJECTS list.
		long p = add("P", 1, 0, true, null);
		long ps = add("ps", 0, p, true, null);
		list = open(TaskListType.PROJECTS, 0);
		holder(list, 0).completed.performClick();
		// Completing a project with subtasks opens a confirmation; its positive button completes
		// both rows.
		choose(-1); // complete on cascade
		assertTrue(dao.findById(p).getCompleted() > 0);
		assertTrue(dao.findById(ps).getCompleted() > 0);
	}

	@Test
	@Config(shadows = ManagedDialogShadow.class)
	public void contextMenuClonesDeletesAndSwitchesToProject() {
		long p = add("P", 1, 0, true, null);
		add("S", 0, p, true, null);
		// Subtasks are kept visible, so S is listed under ALL next to its project P.
		pref(R.string.key_pref_hide_subtask, false);
		TaskList list = open(TaskListType.ALL, 0);
		assertEquals("[P, S]", sorted(rows(list)));
		// Tapping a project opens another TaskList of type PROJECT rather than a detail screen.
		holder(list, rows(list).indexOf("P")).itemView.performClick();
		assertEquals("PROJECT", shadowOf(list).getNextStartedActivity().getStringExtra(TaskList.TASKLIST_TYPE));
		holder(list, rows(list).indexOf("S")).itemView.performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TaskDetailExt.class.getName(), detail.getComponent().getClassName());
		// The detail Intent carries the list's row count, here 2, for paging through the list.
		assertEquals(2, detail.getIntExtra("nav_cursor_count", 0));

		// onItemLongClick is called with the adapter position; choose(4) then picks the menu's
		// fifth row.
		list.onItemLongClick(rows(list).indexOf("S"));
		choose(4); // switch to project
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), next.getComponent().getClassName());
		assertEquals("PROJECT", next.getStringExtra(TaskList.TASKLIST_TYPE));
		assertEquals(p, next.getLongExtra("ID", 0));

		list.onItemLongClick(rows(list).indexOf("P"));
		// Cloning asks for confirmation; afterwards both P and S appear twice, so the project's
		// subtask is copied with it.
		choose(2); // clone
		choose(-1);
		assertEquals("[P, P, S, S]", sorted(rows(list)));

		list.onItemLongClick(rows(list).indexOf("S"));
		// Delete opens the detail screen with REQ_CODE 199 instead of deleting in place.
		choose(3); // delete, through the detail screen
		Intent del = shadowOf(list).getNextStartedActivity();
		assertEquals(199, del.getIntExtra("REQ_CODE", 0));
		// With this hint marked as seen, the next dialog on top is the delete confirmation that
		// choose(-1) accepts.
		pref(R.string.key_help_slide_to_view_more_task_details, false); // hint already seen
		Robolectric.buildActivity(TaskDetailExt.class, del).setup();
		choose(-1);
		// The id from the detail Intent no longer finds a task once the deletion is confirmed.
		assertEquals(null, dao.findById(del.getLongExtra("_id", 0)));

		long cl = add("C", 2, 0, true, null);
		add("i", 3, cl, true, null);
		TaskList items = open(TaskListType.CHECKLIST, cl);
		items.onItemLongClick(0);
		// For a checklist item, delete asks its confirmation in the list itself, without a detail
		// screen.
		choose(3); // delete
		choose(-1);
		assertEquals(0, rows(items).size());
	}

	@Test
	public void sortModesOrderTheList() {
		long now = System.currentTimeMillis();
		// Due b < a, c has none; priority a 3 > c 1 > b 0; start c < b < a. Each sort mode thus
		// yields its own order.
		add("b", 0, 0, true, t -> { t.setDueDate(now + DAY); t.setPriority(0); t.setStartDate(now - 2 * DAY); });
		add("a", 0, 0, true, t -> { t.setDueDate(now + 2 * DAY); t.setPriority(3); t.setStartDate(now - DAY); });
		add("c", 0, 0, true, t -> { t.setPriority(1); t.setStartDate(now - 3 * DAY); });
		TaskList list = open(TaskListType.ALL, 0);
		assertEquals(Arrays.asList("b", "a", "c"), rows(list));
		// Indexed by mode: 0 due date, 1 start date with the oldest first, 2 priority with the
		// highest first, 3 alphabetical.
		String[] expected = {"[b, a, c]", "[c, b, a]", "[a, c, b]", "[a, b, c]"}; // duedate, startdate, priority, alphabetical
		// Running from 3 down to 0 makes every pick change the order the previous one left,
		// starting from the default due-date order.
		for (int mode = 3; mode >= 0; mode--) {
			sheet(list, R.id.menu_sort_mode);
			choose(mode);
			assertEquals(expected[mode], rows(list).toString());
		}
	}

	@Test
	public void checklistDragStoresOrderInImportance() {
		long cl = add("C", 2, 0, true, null);
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			// All items start with the same importance, so any stored order can only come from the
			// drag.
			ids[i] = add("i" + i, 3, cl, true, t -> t.setImportance(9999));
		}
		TaskList list = open(TaskListType.CHECKLIST, cl);
		ChecklistAdapter adapter = (ChecklistAdapter) recycler(list).getAdapter();
		long t0 = SystemClock.uptimeMillis();
		// An ACTION_DOWN on the drag handle starts the drag; the two moves then carry i0 from
		// position 0 to position 2.
		holder(list, 0).move.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		adapter.onItemMove(0, 1);
		adapter.onItemMove(1, 2);
		// Ending the drag stores each row's new position as its importance: i1 gets 0 and i0 gets
		// 2.
		adapter.onInteractionOver();
		assertEquals(Arrays.asList("i1", "i2", "i0"), rows(list));
		assertEquals(0, dao.findById(ids[1]).getImportance());
		assertEquals(2, dao.findById(ids[0]).getImportance());
	}

	@Test
	public void bulkMoveToFolderAndScheduleThroughBulkUpdate() {
		Folder folder = new Folder();
		folder.setTitle("Work");
		long folderId = new FolderDAOImpl(ctx).insert(folder);
		long a = add("a", 0, 0, true, null);
		long b = add("b", 0, 0, true, null);
		add("c", 0, 0, true, null);
		TaskList list = open(TaskListType.ALL, 0);
		// In bulk edit mode a row tap selects it instead of opening it, so a and b are selected.
		sheet(list, R.id.menu_bulk_edit);
		holder(list, 0).itemView.performClick();
		holder(list, 1).itemView.performClick();

		list.findViewById(R.id.btn_move).performClick();
		Intent move = shadowOf(list).getNextStartedActivity();
		assertEquals(BulkUpdate.class.getName(), move.getComponent().getClassName());
		// The move screen is started with request code 2000 and the two selected ids; scheduling
		// below uses 2001.
		assertEquals(2000, move.getIntExtra("requestCode", 0));
		assertEquals(2, move.getLongArrayExtra("ID").length);
		BulkUpdate bulk = start(BulkUpdate.class, move);
		bulk.findViewById(R.id.sel_move_to_folder).performClick();
		// Picks the dialog's second row; the checks below show it is the new folder.
		choose(1);
		// BulkUpdate finishes on its own once the folder is chosen, and the move is already saved.
		assertTrue(bulk.isFinishing());
		assertEquals(folderId, dao.findById(a).getFolder());
		assertEquals(folderId, dao.findById(b).getFolder());
		assertEquals("[a, b]", sorted(rows(open(TaskListType.FOLDERS, folderId))));

		list.findViewById(R.id.btn_schedule).performClick();
		Intent schedule = shadowOf(list).getNextStartedActivity();
		assertEquals(2001, schedule.getIntExtra("requestCode", 0));
		bulk = start(BulkUpdate.class, schedule);
		bulk.findViewById(R.id.sel_duedate).performClick();
		Intent calendar = shadowOf(bulk).getNextStartedActivity();
		long noon = DateHelper.getTodayNoon().getTimeInMillis();
		assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
		// The calendar's result carries the chosen date under KEY_CURR_DATE, and BulkUpdate writes
		// it to the selected tasks at once.
		shadowOf(bulk).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("KEY_CURR_DATE", noon));
		assertEquals(noon, dao.findById(a).getDueDate());
		// BulkUpdate's own result is handed back to the list, after which a and b, now due today,
		// sort before c.
		shadowOf(list).receiveResult(schedule, shadowOf(bulk).getResultCode(), shadowOf(bulk).getResultIntent());
		assertEquals(Arrays.asList("a", "b", "c"), rows(list));
		assertEquals("[a, b]", sorted(rows(open(TaskListType.TODAY, 0))));
	}
}
