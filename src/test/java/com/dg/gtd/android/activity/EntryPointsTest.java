/*
 * Drives each external entry point by resolving an intent through the manifest and starting
 * whatever activity it names, then checks what that activity forwards to or changes in the
 * database. plugin() builds each action of the pure widget by joining the action name to a common
 * prefix and attaching the task's content URI, and next() takes the forwarded intent. The
 * note-to-self test runs the same send twice, first with default preferences and then with the
 * immediate-insert preference on.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;


import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Test;

public class EntryPointsTest extends AppTestCase {
	/**
	 * Joined to names such as ACTION_VIEW to form the full plugin action string.
	 */
	private static final String ACTION = "com.dg.gtd.android.activity.";

	/** Starts the activity the manifest resolves for the intent, as a caller's startActivity would. */
	private Activity start(Intent intent) throws Exception {
		// If the manifest has no filter for the intent, ri is null and the test stops here with an
		// exception.
		ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
		// asSubclass throws ClassCastException when the resolved class is not an Activity.
		Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		Activity a = start(c, intent);
		// Runs work the activity posted while starting, so any forwarding or finishing has
		// happened before the caller asserts.
		idle();
		return a;
	}

	private Intent plugin(String action, Task t) {
		Intent i = new Intent(ACTION + action);
		// The URI ends in the task id; the insert and hotlist actions pass null and carry no data.
		if (t != null) i.setData(Uri.parse("content://dgt.gtd.plugin.pure.dataprovider/task/" + t.getId()));
		return i;
	}

	private Intent next(Activity a) {
		// Takes the oldest started intent off the shadow's queue, or null when the activity
		// started none.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The pure widget's plugin actions */
	@Test
	public void pluginEntryPointActions() throws Exception {
		Task plain = task("plain", false, t -> t.setType(TaskType.TASK.value()));
		Task project = task("project", false, t -> t.setType(TaskType.PROJECT.value()));

		Activity a = start(plugin("ACTION_VIEW", plain));
		Intent i = next(a);
		assertEquals(TaskDetailExt.class.getName(), i.getComponent().getClassName());
		// getLongExtra reads a missing extra as 0, so a plain task must arrive under "_id" with
		// its real id.
		assertEquals(plain.getId(), i.getLongExtra("_id", 0));
		assertTrue(a.isFinishing());

		i = next(start(plugin("ACTION_VIEW", project)));
		assertEquals(TaskList.class.getName(), i.getComponent().getClassName());
		// A project opens as a list rather than in the editor, and that list takes the id under
		// "ID", not "_id".
		assertEquals("PROJECT", i.getStringExtra("TASKLIST_TYPE"));
		assertEquals(project.getId(), i.getLongExtra("ID", 0));

		i = next(start(plugin("ACTION_EDIT", project)));
		assertEquals(TaskDetailExt.class.getName(), i.getComponent().getClassName());
		assertEquals(project.getId(), i.getLongExtra("_id", 0));

		a = start(plugin("ACTION_COMPLETE", plain));
		assertTrue(dao.findById(plain.getId()).getCompleted() > 0);
		assertTrue(a.isFinishing());

		a = start(plugin("ACTION_DELETE", project));
		ok();
		assertNull(dao.findById(project.getId()));
		assertTrue(a.isFinishing());

		// The due date extra must pass through unchanged: 1234 in, 1234 out.
		i = next(start(plugin("ACTION_INSERT", null).putExtra("due_date", 1234L)));
		assertEquals(TaskDetailExt.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("flag_skip_task_type_choice", false));
		assertEquals(1234L, i.getLongExtra("due_date", 0));

		i = next(start(plugin("ACTION_VIEW_HOTLIST", null)));
		assertEquals(Welcome.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("WIDGET_BADGE_CLICK", false));
	}

	private Intent noteToSelf() {
		return new Intent("com.google.android.gm.action.AUTO_SEND").setType("text/plain").putExtra(Intent.EXTRA_TEXT, "buy milk");
	}

	/** A note to self opens the editor with the text, or becomes a task at once when so set */
	@Test
	public void noteToSelfOpensEditorOrInsertsTask() throws Exception {
		Activity a = start(noteToSelf());
		Intent i = next(a);
		assertEquals(TaskDetailExt.class.getName(), i.getComponent().getClassName());
		assertEquals("buy milk", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(a.isFinishing());
		// Opening the editor stores nothing; no task exists until the editor itself saves one.
		assertTrue(dao.findAll().isEmpty());

		// commit() writes synchronously, so the next start already sees the preference.
		prefs().edit().putBoolean(ctx.getString(R.string.key_pref_events_immediate_note_to_self), true).commit();
		a = start(noteToSelf());
		// With the preference on, no activity is started and the text becomes the title of the
		// first stored task.
		assertNull(next(a));
		assertEquals("buy milk", dao.findAll().get(0).getTitle());
	}
}
