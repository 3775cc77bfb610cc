package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Task;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private long folder(String title) {
		Folder f = new Folder();
		f.setTitle(title);
		f.setVisible(true);
		return new FolderDAOImpl(context).insert(f);
	}

	private void task(String title, long folder, long dueDate) {
		Task t = new Task();
		t.setTitle(title);
		t.setFolder(folder);
		t.setDueDate(dueDate);
		TaskManager.insert(context, new TaskDAOImpl(context), t, true);
	}

	private static String counter(View row, int id) {
		TextView tv = row.findViewById(R.id.tagLayout).findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** The folder row whose label is title, on the folders page. */
	private static View folderRow(Dashboard d, String title) {
		LinearLayout group = d.findViewById(R.id.groupOfLists);
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView label = group.getChildAt(i).findViewById(R.id.sel_label);
			if (label != null && title.contentEquals(label.getText())) return group.getChildAt(i);
		}
		return null;
	}

	@Test
	public void countersShowTasksPerFolderAndTapOpensTheList() {
		long work = folder("Errands");
		task("Buy milk", work, 0);
		task("Post letter", work, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		task("Read book", 0, 0);

		Dashboard d = Robolectric.buildActivity(Dashboard.class).setup().get();

		View row = folderRow(d, "Errands");
		assertEquals("2", counter(row, R.id.tagCounter));
		assertEquals("1", counter(row, R.id.tagOverdueCounter));
		assertEquals("1", counter(d.findViewById(R.id.sel_nofolder), R.id.tagCounter));
		assertEquals("3", counter(d.findViewById(R.id.sel_alltasks), R.id.tagCounter));

		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		row.performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), next.getComponent().getClassName());
		assertEquals("FOLDERS", next.getStringExtra("TASKLIST_TYPE"));
		assertEquals(work, next.getLongExtra("_id", 0));
		assertEquals("Errands", next.getStringExtra("title"));

		d.findViewById(R.id.sel_inbox).performClick();
		assertEquals("INBOX", shadowOf(d).getNextStartedActivity().getStringExtra("TASKLIST_TYPE"));
	}

	@Test
	public void editModeAddsHidesAndDeletesFolders() {
		ActivityController<Dashboard> c = Robolectric.buildActivity(Dashboard.class).setup();
		Dashboard d = c.get();
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		shadowOf(d).clickMenuItem(R.id.action_edit);

		// the "new folder" row opens the editor for a new folder, whose title comes from TextArea
		d.findViewById(R.id.addNewList).performClick();
		Intent toEditor = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("folder", toEditor.getStringExtra("ENTITY_TYPE"));
		assertEquals(0L, toEditor.getLongExtra("ENTITY_ID", -1));
		SelectorEditor editor = Robolectric.buildActivity(SelectorEditor.class, toEditor).setup().get();
		Intent toTitle = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(TextArea.class.getName(), toTitle.getComponent().getClassName());
		shadowOf(editor).receiveResult(toTitle, android.app.Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "Garden"));
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		assertTrue(editor.isFinishing());
		shadowOf(d).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		View row = folderRow(d, "Garden");
		Folder garden = new FolderDAOImpl(context).findByTitle("Garden");
		assertEquals(garden.getId(), ((Long) row.getTag()).longValue());

		// the eye icon hides, then shows the folder again
		row.findViewById(R.id.sel_edit_icon).performClick();
		assertFalse(new FolderDAOImpl(context).findById(garden.getId()).isVisible());
		row.findViewById(R.id.sel_edit_icon).performClick();
		assertTrue(new FolderDAOImpl(context).findById(garden.getId()).isVisible());

		row.findViewById(R.id.sel_delete).performClick();
		assertNull(new FolderDAOImpl(context).findByTitle("Garden"));

		// leaving edit mode lists only visible folders
		Folder personal = new FolderDAOImpl(context).findByTitle("Personal");
		new FolderDAOImpl(context).toggleVisibility(personal.getId(), false);
		shadowOf(d).clickMenuItem(R.id.action_exit);
		assertNull(folderRow(d, "Personal"));
		assertTrue(folderRow(d, "Work") != null);
	}
}
