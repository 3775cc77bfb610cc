/*
 * Checks the dashboard's per-list counters and its navigation to TaskList. The first test seeds a
 * folder, a goal and three tasks, one overdue, reads the total and overdue badges of folder, goal
 * and fixed rows, adds a task through the quick-add bar, and follows taps to the extras passed to
 * TaskList. The second test goes into edit mode, adds a folder through SelectorEditor and
 * TextArea, hides, shows and deletes it, and checks that leaving edit mode lists only visible
 * folders. The ViewPager has to be on the right page before its rows are tapped.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;

import org.junit.Test;

public class DashboardTest extends AppTestCase {

	/**
	 * Inserts a folder and returns its id for task and intent checks.
	 */
	private long folder(String title) {
		Folder f = new Folder();
		f.setTitle(title);
		return new FolderDAOImpl(ctx).insert(f);
	}

	/**
	 * Folder, due date and goal ids of 0 mean none.
	 */
	private void task(String title, long folder, long dueDate, long goal) {
		task(title, true, t -> {
			t.setFolder(folder);
			t.setDueDate(dueDate);
			t.setGoal(goal);
		});
	}

	/**
	 * id picks the total or the overdue badge; a hidden badge reads as "".
	 */
	private static String counter(View row, int id) {
		TextView tv = row.findViewById(R.id.tagLayout).findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	@Test
	public void countersShowTasksPerListFolderAndGoalAndTapOpensTheList() {
		long errands = folder("Errands");
		Goal g = new Goal();
		g.setTitle("Fitness");
		long fitness = new GoalDAOImpl(ctx).insert(g);
		task("Buy milk", errands, 0, 0);
		// Due three days ago, so this task counts as overdue in Errands and in Fitness.
		task("Post letter", errands, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L, fitness);
		task("Read book", 0, 0, 0);

		Dashboard d = start(Dashboard.class);

		View row = row(d, R.id.groupOfLists, "Errands");
		// Errands holds two tasks, one overdue; Read book is the only one with no folder; all
		// three count in All tasks; two have no goal.
		assertEquals("2", counter(row, R.id.tagCounter));
		assertEquals("1", counter(row, R.id.tagOverdueCounter));
		assertEquals("1", counter(d.findViewById(R.id.sel_nofolder), R.id.tagCounter));
		assertEquals("3", counter(d.findViewById(R.id.sel_alltasks), R.id.tagCounter));
		assertEquals("1", counter(row(d, R.id.groupOfGoals, "Fitness"), R.id.tagOverdueCounter));
		assertEquals("2", counter(d.findViewById(R.id.sel_nogoal), R.id.tagCounter));

		// a task typed into the quick-add bar is stored and counted at once
		shadowOf(d).clickMenuItem(R.id.action_quick_add);
		((EditText) d.findViewById(R.id.newTaskTitle)).setText("Water plants\n");
		// All tasks goes from 3 to 4 and Inbox is expected to show 2.
		assertEquals("4", counter(d.findViewById(R.id.sel_alltasks), R.id.tagCounter));
		assertEquals("2", counter(d.findViewById(R.id.sel_inbox), R.id.tagCounter));

		d.findViewById(R.id.sel_inbox).performClick();
		assertEquals("INBOX", shadowOf(d).getNextStartedActivity().getStringExtra("TASKLIST_TYPE"));

		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(0, false);
		idle();
		row.performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), next.getComponent().getClassName());
		assertEquals("FOLDERS", next.getStringExtra("TASKLIST_TYPE"));
		// TaskList gets the folder id under "_id" and its title under "title".
		assertEquals(errands, next.getLongExtra("_id", 0));
		assertEquals("Errands", next.getStringExtra("title"));

		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(2, false);
		idle();
		row(d, R.id.groupOfGoals, "Fitness").performClick();
		next = shadowOf(d).getNextStartedActivity();
		assertEquals("GOALS", next.getStringExtra("TASKLIST_TYPE"));
		assertEquals(fitness, next.getLongExtra("_id", 0));
	}

	@Test
	public void editModeAddsHidesAndDeletesFolders() {
		Dashboard d = start(Dashboard.class);
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(0, false);
		idle();
		// Edit mode adds the new-folder row plus eye and delete icons on each row.
		shadowOf(d).clickMenuItem(R.id.action_edit);

		// the "new folder" row opens the editor for a new folder, whose title comes from TextArea
		d.findViewById(R.id.addNewList).performClick();
		Intent toEditor = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("folder", toEditor.getStringExtra("ENTITY_TYPE"));
		// ENTITY_ID 0 asks SelectorEditor for a new folder.
		assertEquals(0L, toEditor.getLongExtra("ENTITY_ID", -1));
		SelectorEditor editor = start(SelectorEditor.class, toEditor);
		Intent toTitle = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(TextArea.class.getName(), toTitle.getComponent().getClassName());
		shadowOf(editor).receiveResult(toTitle, android.app.Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "Garden"));
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		assertTrue(editor.isFinishing());
		// The editor's result is handed back to the dashboard so it adds the new row.
		shadowOf(d).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		View row = row(d, R.id.groupOfLists, "Garden");
		Folder garden = new FolderDAOImpl(ctx).findByTitle("Garden");
		// Each folder row's tag holds its folder id as a Long.
		assertEquals(garden.getId(), ((Long) row.getTag()).longValue());

		// the eye icon hides, then shows the folder again
		row.findViewById(R.id.sel_edit_icon).performClick();
		assertFalse(new FolderDAOImpl(ctx).findById(garden.getId()).isVisible());
		row.findViewById(R.id.sel_edit_icon).performClick();
		assertTrue(new FolderDAOImpl(ctx).findById(garden.getId()).isVisible());

		row.findViewById(R.id.sel_delete).performClick();
		assertNull(new FolderDAOImpl(ctx).findByTitle("Garden"));

		// leaving edit mode lists only visible folders
		row(d, R.id.groupOfLists, "Personal").findViewById(R.id.sel_edit_icon).performClick();
		shadowOf(d).clickMenuItem(R.id.action_exit);
		assertNull(row(d, R.id.groupOfLists, "Personal"));
		assertNotNull(row(d, R.id.groupOfLists, "Work"));
	}
}
