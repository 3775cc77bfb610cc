package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final TaskDAOImpl dao = new TaskDAOImpl(ctx);

	private <T extends Activity> T start(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i.setClass(ctx, cls)).setup().get();
	}

	private static void back(Activity a) {
		((ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
	}

	private long task(String title, int type, long parent) {
		Task t = new Task();
		t.setTitle(title);
		t.setType(type);
		t.setParent(parent);
		return dao.insert(t);
	}

	/** Clicks a view and answers the activity it started for a result. */
	private static Intent answer(Activity a, int viewId, Intent result) {
		a.findViewById(viewId).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
		return started;
	}

	/** Clicks the row of the latest dialog's list whose text starts with label. */
	private static void pick(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		if (lv == null) {
			lv = d.findViewById(R.id.list);
		}
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			TextView tv = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
			if (tv.getText().toString().startsWith(label)) {
				lv.performItemClick(row, i, ad.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void time(int h, int m) {
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static long day(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	public void newTaskFromExtrasOrSharedTextIsSaved() {
		Folder f = new Folder();
		f.setTitle("Work");
		long folder = new FolderDAOImpl(ctx).insert(f);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent()
				.putExtra("title", " Buy milk ").putExtra("folder", folder).putExtra("starred", true));
		back(a);
		assertTrue(a.isFinishing());
		Task t = dao.findById(dao.findAll().get(0).getId());
		assertEquals("Buy milk", t.getTitle());
		assertEquals(folder, t.getFolder());
		assertTrue(t.isStarred());

		back(start(TaskDetailExt.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_TEXT, "Call mom. Ask about Sunday")));
		List<Task> all = dao.findAll();
		assertEquals(2, all.size());
		Task shared = all.get(0).getId() == t.getId() ? all.get(1) : all.get(0);
		assertEquals("Call mom...", shared.getTitle());
		assertEquals("Call mom. Ask about Sunday", shared.getNote());
	}

	@Test
	public void editedFieldsAreStored() {
		Folder f = new Folder();
		f.setTitle("Home");
		long folder = new FolderDAOImpl(ctx).insert(f);
		GtdContext c = new GtdContext();
		c.setTitle("Phone");
		long context = new ContextDAOImpl(ctx).insert(c);
		Tag g = new Tag();
		g.setTitle("urgent");
		long tag = new TagDAOImpl(ctx).insert(g);
		long id = task("Old", TaskType.TASK.value(), 0);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_title, new Intent().putExtra("VALUE_KEY", "New title"));
		answer(a, R.id.btn_note, new Intent().putExtra("VALUE_KEY", "Some note"));
		a.findViewById(R.id.btn_status).performClick();
		pick(a.getString(R.string.NextAction));
		a.findViewById(R.id.btn_prio_high).performClick();
		a.findViewById(R.id.btn_folder).performClick();
		pick("Home");
		a.findViewById(R.id.btn_context).performClick();
		pick("Phone");
		a.findViewById(R.id.btn_tags).performClick();
		pick("urgent");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a.findViewById(R.id.btn_starred).performClick();
		back(a);

		Task t = dao.findById(id);
		assertEquals("New title", t.getTitle());
		assertEquals("Some note", t.getNote());
		assertEquals(Status.NextAction.value(), t.getStatus());
		assertEquals(Priority.HIGH.value(), t.getPriority());
		assertEquals(folder, t.getFolder());
		assertEquals(context, t.getContext());
		assertEquals("|\u00ac" + tag + "|\u00ac", t.getTag());
		assertTrue(t.isStarred());
	}

	@Test
	public void datesReminderRepeatAndHidingAreStored() {
		long id = task("Plan", TaskType.TASK.value(), 0);
		long due = day(2030, Calendar.MARCH, 12, 0, 0);
		long dueAt = day(2030, Calendar.MARCH, 12, 9, 30);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_duedate, new Intent().putExtra("KEY_CURR_DATE", due));
		a.findViewById(R.id.btn_duetime).performClick();
		time(9, 30);
		a.findViewById(R.id.btn_reminder).performClick();
		pick(a.getString(R.string.OneHour));
		a.findViewById(R.id.btn_repeat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.repeatFromCompletion).performClick();
		pick(a.getString(R.string.Weekly));
		answer(a, R.id.btn_startdate, new Intent().putExtra("KEY_CURR_DATE", day(2030, Calendar.MARCH, 10, 0, 0)));
		a.findViewById(R.id.btn_duration).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.hours)).setCurrentItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a.findViewById(R.id.btn_hideUntil).performClick();
		pick(a.getString(R.string.DayBeforeDue));
		back(a);

		Task t = dao.findById(id);
		assertEquals(dueAt, t.getDueDate());
		assertTrue(t.isDueTimeSet());
		assertEquals(Reminder.OneHour.value(), t.getReminder());
		assertEquals(dueAt - 3600000L, t.getAlarm());
		assertEquals(Repeat.Weekly.name(), t.getRepeat_new());
		assertEquals(1, t.getRepeat_from());
		assertEquals(day(2030, Calendar.MARCH, 10, 0, 0), t.getStartDate());
		assertEquals(120, t.getDuration());
		assertEquals(HideUntil.DayBeforeDue.value(), t.getHide());
		assertEquals(day(2030, Calendar.MARCH, 11, 9, 30), t.getHideUntil());

		// an absolute reminder picked in the calendar plus time, and an advanced repeat
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_reminder).performClick();
		pick(a.getString(R.string.Time));
		Intent cal = shadowOf(a).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), cal.getComponent().getClassName());
		shadowOf(a).receiveResult(cal, Activity.RESULT_OK,
				new Intent().putExtra("KEY_CURR_DATE", day(2030, Calendar.MARCH, 11, 0, 0)));
		time(8, 15);
		a.findViewById(R.id.btn_repeat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.repeatFromDuedate).performClick();
		pick("Every X");
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.wheel1)).setCurrentItem(2);
		((WheelView) wheels.findViewById(R.id.wheel2)).setCurrentItem(1);
		((AlertDialog) wheels).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(a);

		t = dao.findById(id);
		assertEquals(day(2030, Calendar.MARCH, 11, 8, 15), t.getReminder());
		assertEquals(t.getReminder(), t.getAlarm());
		assertEquals("Every 3 Weeks", t.getRepeat_new());
		assertEquals(0, t.getRepeat_from());
	}

	@Test
	public void taskIsConvertedMovedAndDeleted() {
		long project = task("Project", TaskType.PROJECT.value(), 0);
		long id = task("Step", TaskType.TASK.value(), 0);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_parent).performClick();
		pick(a.getString(R.string.menu_move_to_project));
		pick("Project");
		back(a);
		assertEquals(project, dao.findById(id).getParent());
		assertEquals(1, dao.findById(project).getChildren());

		long other = task("Other", TaskType.TASK.value(), 0);
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", other));
		answer(a, R.id.btn_type, new Intent().putExtra("TYPE", TaskType.CHECKLIST.value()));
		back(a);
		assertEquals(TaskType.CHECKLIST.value(), dao.findById(other).getType());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("flag_toggled_to_parent_task_type", false));

		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		shadowOf(a).clickMenuItem(R.id.btn_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(a.isFinishing());
		assertNull(dao.findById(id));
	}

	@Test
	public void checklistItemEditorSavesItemUnderItsChecklist() {
		long list = task("Packing", TaskType.CHECKLIST.value(), 0);
		TaskDetail a = start(TaskDetail.class, new Intent()
				.putExtra("TaskType", TaskType.CHECKLISTITEM.value()).putExtra("parent", list).putExtra("title", "Socks"));
		answer(a, R.id.btn_note, new Intent().putExtra("VALUE_KEY", "wool"));
		back(a);
		Task item = dao.findByProject(list).get(0);
		assertEquals("Socks", item.getTitle());
		assertEquals("wool", item.getNote());
		assertEquals(TaskType.CHECKLISTITEM.value(), item.getType());
		assertEquals(Priority.None.value(), item.getPriority());

		a = start(TaskDetail.class, new Intent().putExtra("_id", item.getId()));
		a.findViewById(R.id.btn_completed).performClick();
		assertTrue(dao.findById(item.getId()).getCompleted() > 0);
	}

	@Test
	public void emptyTitleIsRejected() {
		long id = task("Keep", TaskType.TASK.value(), 0);
		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_title, new Intent().putExtra("VALUE_KEY", "  "));
		back(a);
		assertFalse(a.isFinishing());
		assertEquals("Keep", dao.findById(id).getTitle());
	}
}
