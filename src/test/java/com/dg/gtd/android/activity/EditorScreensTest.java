/*
 * Covers the smaller editor screens: task comments, task properties, type picker, text editor,
 * month calendar, quick add and the reminder dialog. Each test starts one activity with the extras
 * its caller would send, acts through clicks, dialogs or result intents, and checks the stored
 * task or note through the DAOs and what the activity returns in its result. The quick-add and
 * reminder tests also read the alarm manager to check that the alarm set on the task is actually
 * scheduled.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * ManagedDialogShadow is used for these screens' dialogs.
 */
@Config(shadows = ManagedDialogShadow.class)
public class EditorScreensTest extends AppTestCase {

	/**
	 * Completion and alarm are timestamps; tests pass 0 where a task has none.
	 */
	private long task(String title, long completed, long alarm) {
		return task(title, false, t -> {
			t.setCompleted(completed);
			t.setAlarm(alarm);
		}).getId();
	}

	@Test
	public void commentsAreAddedEditedAndDeleted() {
		long id = task("Call", 0, 0);
		TaskNoteDAOImpl notes = new TaskNoteDAOImpl(ctx);
		// TaskNoteList shows the notes of the task whose id comes in the "ID" extra.
		TaskNoteList a = start(TaskNoteList.class, new Intent().putExtra("ID", id));

		shadowOf(a).clickMenuItem(R.id.btn_new_note);
		// The note editor is started without a request code check, yet its answer is fed back with
		// receiveResult as a result.
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertTrue(edit.getBooleanExtra("COMMENT_FLAG", false));
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "first try"));
		List<TaskNote> list = notes.findByTaskId(id);
		assertEquals("first try", list.get(0).getTitle());

		// Tapping the note opens the editor prefilled with its text; the answer updates both
		// database and view.
		a.findViewById(R.id.selector).performClick();
		edit = shadowOf(a).getNextStartedActivity();
		assertEquals("first try", edit.getStringExtra("VALUE_KEY"));
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "no answer"));
		assertEquals("no answer", notes.findById(list.get(0).getId()).getTitle());
		assertEquals("no answer", ((TextView) a.findViewById(R.id.note)).getText().toString());

		a.findViewById(R.id.btn_del_note).performClick();
		ok();
		assertTrue(notes.findByTaskId(id).isEmpty());
	}

	@Test
	public void taskInfoShowsTimesAndEditsCompletion() {
		Calendar done = Calendar.getInstance();
		// 4 May 2024 at 10:00 is stored as completion; the editors below move it to 2 May 07:45.
		done.set(2024, Calendar.MAY, 4, 10, 0, 0);
		long id = task("Done", done.getTimeInMillis(), 0);
		TaskProperties a = start(TaskProperties.class, new Intent().putExtra("ID", id));
		// Created time is shown as date and time joined by " @ ".
		assertTrue(((TextView) a.findViewById(R.id.created)).getText().toString().contains(" @ "));

		a.findViewById(R.id.btn_completed).performClick();
		idle();
		// The date dialog is confirmed first and then a time dialog follows.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2024, Calendar.MAY, 2);
		ok();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 45);
		ok();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dao.findById(id).getCompleted());
		assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, c.get(Calendar.MINUTE));
		back(a);
		// Back returns the edited completion time in the "COMPLETED" extra.
		assertEquals(dao.findById(id).getCompleted(), shadowOf(a).getResultIntent().getLongExtra("COMPLETED", 0));
	}

	@Test
	public void typePickerReturnsChosenType() {
		TaskTypeList a = start(TaskTypeList.class, new Intent().putExtra("TYPE", TaskType.TASK.value()));
		a.findViewById(R.id.btn_project).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The picker finishes at once with the chosen type's value under "TYPE".
		assertEquals(TaskType.PROJECT.value(), shadowOf(a).getResultIntent().getIntExtra("TYPE", -1));
	}

	@Test
	public void textEditorReturnsTrimmedTextAndSubmitsOnEnter() {
		TextArea a = start(TextArea.class, new Intent()
				.putExtra("VALUE_KEY", "old").putExtra("TITLE_KEY", R.string.title_title));
		EditText text = a.findViewById(R.id.textArea);
		assertEquals("old", text.getText().toString());
		// Leading and trailing spaces are dropped from the returned text.
		text.setText("  Buy bread  ");
		back(a);
		assertEquals("Buy bread", shadowOf(a).getResultIntent().getStringExtra("VALUE_KEY"));

		a = start(TextArea.class, new Intent().putExtra("VALUE_KEY", "").putExtra("TITLE_KEY", R.string.title_title));
		((EditText) a.findViewById(R.id.textArea)).setText("Walk\n");
		assertTrue(a.isFinishing());
		assertEquals("Walk", shadowOf(a).getResultIntent().getStringExtra("VALUE_KEY"));
	}

	@Test
	public void calendarReturnsPickedDayOrAsksForStockPicker() {
		// The calendar opens on a day three days ahead, while tomorrow is picked.
		Calendar due = DateHelper.getToday();
		due.add(Calendar.DAY_OF_YEAR, 3);
		CalendarActivity a = start(CalendarActivity.class, new Intent().putExtra("KEY_CURR_DATE", due.getTimeInMillis()));
		GridView grid = a.findViewById(R.id.gridview);
		Calendar want = DateHelper.getToday();
		want.add(Calendar.DAY_OF_YEAR, 1);
		// Cells carry their day's time as tag; the loop clicks the first cell on the same day as
		// tomorrow.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (DateHelper.isSameDay((Long) cell.getTag(), want.getTimeInMillis())) {
				grid.performItemClick(cell, i, i);
				break;
			}
		}
		assertTrue(a.isFinishing());
		// The returned time equals DateHelper's tomorrow exactly, the same start-of-day value the
		// test built.
		assertEquals(want.getTimeInMillis(), shadowOf(a).getResultIntent().getLongExtra("KEY_CURR_DATE", 0));

		a = start(CalendarActivity.class, new Intent().putExtra("KEY_CURR_DATE", 0L));
		shadowOf(a).clickMenuItem(R.id.btn_date_picker_dialog);
		// Asking for the stock picker cancels the result, with "KEY_STOCK_CALENDAR" set true in
		// the result intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("KEY_STOCK_CALENDAR", false));
	}

	@Test
	public void quickAddSavesTaskDueTodayWithReminder() {
		// The action resolves to QuickAdd, so the manifest registers it for this action.
		Intent action = new Intent("com.dgt.gtd.intent.action.ACTION_QUICK_ADD");
		assertEquals(QuickAdd.class.getName(),
				ctx.getPackageManager().resolveActivity(action, 0).activityInfo.name);
		QuickAdd a = start(QuickAdd.class, action.setClass(ctx, QuickAdd.class));
		a.findViewById(R.id.due_today).performClick();
		a.findViewById(R.id.auto_reminder).performClick();
		((EditText) a.findViewById(R.id.title_quick_add)).setText("Pay rent");
		a.findViewById(androidx.appcompat.R.id.add).performClick();

		Task t = dao.findAll().get(0);
		assertEquals("Pay rent", t.getTitle());
		// due at the next full hour
		long now = System.currentTimeMillis();
		assertTrue(t.getDueDate() > now && t.getDueDate() <= now + 3600000L);
		assertTrue(t.isDueTimeSet());
		assertEquals(Reminder.WhenTaskDue.value(), t.getReminder());
		// The reminder when task due sets the alarm to the due time, and that alarm is the next
		// one scheduled.
		assertEquals(t.getDueDate(), t.getAlarm());
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(t.getAlarm(), shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		// The due-today choice is remembered in preferences for the next quick add.
		assertTrue(prefs().getBoolean(ctx.getString(R.string.key_pref_quick_add_widget_today), false));

		// due today off; a long press also opens the saved task in the editor
		a.findViewById(R.id.due_today).performClick();
		((EditText) a.findViewById(R.id.title_quick_add)).setText("Someday");
		// A long press saves the task and opens it in TaskDetailExt by its id in "_id".
		a.findViewById(androidx.appcompat.R.id.add).performLongClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskDetailExt.class.getName(), edit.getComponent().getClassName());
		Task s = dao.findById(edit.getLongExtra("_id", 0));
		assertEquals("Someday", s.getTitle());
		assertEquals(0, s.getDueDate());
	}

	@Test
	public void reminderDialogSnoozesDismissesAndCompletes() {
		long id = task("Dentist", 0, System.currentTimeMillis());
		AlarmDialog a = start(AlarmDialog.class, new Intent().putExtra("_id", id));
		assertEquals("Dentist", ((TextView) a.findViewById(R.id.rem_sum_task_title)).getText().toString());
		a.findViewById(R.id.btn_snooze).performClick();
		idle();
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		long before = System.currentTimeMillis();
		// Item 0 of the snooze list puts the alarm 4 to 5 minutes after before, and reschedules
		// it.
		lv.performItemClick(null, 0, 0);
		idle();
		assertTrue(a.isFinishing());
		long alarm = dao.findById(id).getAlarm();
		assertTrue(alarm >= before + 4 * 60000 && alarm <= before + 5 * 60000);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(alarm, shadowOf(am).getNextScheduledAlarm().triggerAtTime);

		a = start(AlarmDialog.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_dismiss).performClick();
		assertTrue(a.isFinishing());
		// Dismiss clears the task's alarm to 0.
		assertEquals(0, dao.findById(id).getAlarm());

		a = start(AlarmDialog.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_complete).performClick();
		assertTrue(a.isFinishing());
		// Complete stamps a completion time on the task.
		assertTrue(dao.findById(id).getCompleted() > 0);
	}
}
