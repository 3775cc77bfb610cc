/*
 * Drives the task editors TaskDetailExt and TaskDetail through clicks, dialog picks and faked
 * activity results, then reads the saved Task back through dao to check each stored field.
 * ManagedDialogShadow is installed so that the editors' managed dialogs are built through
 * onCreateDialog(int, Bundle). answer() stands in for a picker activity by returning RESULT_OK to
 * the activity that a click started, pick() and time() operate the latest dialog, and day() builds
 * exact local timestamps to compare with. Most tests save by leaving the editor with back().
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.DueDateModifier;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

@Config(shadows = ManagedDialogShadow.class)
public class TaskDetailTest extends AppTestCase {

	/** Clicks a view and answers the activity it started for a result. */
	private static void answer(Activity a, int viewId, Intent result) {
		a.findViewById(viewId).performClick();
		// The click must have started an activity; the answer goes to the oldest started intent
		// not yet taken from the queue.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	/** Clicks the row of the latest dialog's list whose text starts with label. */
	private static void pick(String label) {
		// Runs pending work first, so the dialog opened by the preceding click is showing.
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Plain dialogs, and AlertDialogs without a list, fall back to a list with id R.id.list in
		// their own layout.
		ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		if (lv == null) {
			lv = d.findViewById(R.id.list);
		}
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			TextView tv = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
			// Prefix match, so a short label such as "Every X" finds a longer row text; the first
			// matching row wins.
			if (tv.getText().toString().startsWith(label)) {
				// Clicks through the ListView itself, so its item-click listener receives the row,
				// the position and the adapter's item id.
				lv.performItemClick(row, i, ad.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + d);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void time(int h, int m) {
		idle();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the picker before the positive button confirms it; for example, 9 and 30 give 9:30.
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static long day(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's seconds and milliseconds, so two calls with the same
		// fields return equal millis.
		c.clear();
		// m is zero-based, so callers pass Calendar.MARCH rather than 3.
		c.set(y, m, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	public void newTaskFromExtrasOrSharedTextIsSaved() {
		Folder f = new Folder();
		f.setTitle("Work");
		long folder = new FolderDAOImpl(ctx).insert(f);

		// The title arrives padded with spaces and is saved trimmed; the folder and the starred
		// flag come from extras as well.
		TaskDetailExt a = start(TaskDetailExt.class, new Intent()
				.putExtra("title", " Buy milk ").putExtra("folder", folder).putExtra("starred", true));
		back(a);
		assertTrue(a.isFinishing());
		Task t = dao.findById(dao.findAll().get(0).getId());
		assertEquals("Buy milk", t.getTitle());
		assertEquals(folder, t.getFolder());
		assertTrue(t.isStarred());

		// text shared from another app: the title is cut from it
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Checks that the manifest routes plain-text sends to this editor before the test starts
		// it directly.
		assertEquals(TaskDetailExt.class.getName(), ctx.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		back(start(TaskDetailExt.class, send.putExtra(Intent.EXTRA_TEXT, "Call mom. Ask about Sunday")));
		// Relies on ids being handed out in order, one above the first task.
		Task shared = dao.findById(t.getId() + 1);
		// The title is cut after the first sentence and ends in "...", while the note keeps the
		// whole text.
		assertEquals("Call mom...", shared.getTitle());
		assertEquals("Call mom. Ask about Sunday", shared.getNote());

		// the add button: type chooser first, then the title editor
		a = start(TaskDetailExt.class, new Intent());
		// With no id, title or type, the editor first asks for a type and then for the title.
		Intent types = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskTypeList.class.getName(), types.getComponent().getClassName());
		shadowOf(a).receiveResult(types, Activity.RESULT_OK, new Intent().putExtra("TYPE", TaskType.PROJECT.value()));
		Intent title = shadowOf(a).getNextStartedActivity();
		assertEquals(TextArea.class.getName(), title.getComponent().getClassName());
		shadowOf(a).receiveResult(title, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "Move house"));
		back(a);
		Task project = dao.findById(t.getId() + 2);
		assertEquals("Move house", project.getTitle());
		assertEquals(TaskType.PROJECT.value(), project.getType());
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
		long id = add("Old", TaskType.TASK.value(), 0, false, null);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_title, new Intent().putExtra("VALUE_KEY", "New title"));
		answer(a, R.id.btn_note, new Intent().putExtra("VALUE_KEY", "Some note"));
		a.findViewById(R.id.btn_status).performClick();
		pick(a.getString(R.string.NextAction));
		// High priority is set by one click, with no dialog.
		a.findViewById(R.id.btn_prio_high).performClick();
		a.findViewById(R.id.btn_folder).performClick();
		pick("Home");
		a.findViewById(R.id.btn_context).performClick();
		pick("Phone");
		a.findViewById(R.id.btn_tags).performClick();
		pick("urgent");
		// The tag dialog is confirmed with ok() after the pick, before the star button is clicked.
		ok();
		a.findViewById(R.id.btn_starred).performClick();
		// The labels show the new values before anything is saved.
		assertEquals("Home", text(a, R.id.folder));
		assertEquals("Phone", text(a, R.id.context));
		assertEquals("urgent", text(a, R.id.tags));
		assertEquals(a.getString(R.string.NextAction), text(a, R.id.status_text));
		back(a);

		Task t = dao.findById(id);
		assertEquals("New title", t.getTitle());
		assertEquals("Some note", t.getNote());
		assertEquals(Status.NextAction.value(), t.getStatus());
		assertEquals(Priority.HIGH.value(), t.getPriority());
		assertEquals(folder, t.getFolder());
		assertEquals(context, t.getContext());
		// The tag field holds the tag's id wrapped in the same two-character delimiter on each
		// side.
		assertEquals("|\u00ac" + tag + "|\u00ac", t.getTag());
		assertTrue(t.isStarred());
	}

	@Test
	public void datesReminderRepeatAndHidingAreStored() {
		long id = add("Plan", TaskType.TASK.value(), 0, false, null);
		// The due day at midnight, as a calendar pick returns it; dueAt is the same day at 9:30,
		// once the time is set.
		long due = day(2030, Calendar.MARCH, 12, 0, 0);
		long dueAt = day(2030, Calendar.MARCH, 12, 9, 30);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_duedate, new Intent().putExtra("KEY_CURR_DATE", due));
		a.findViewById(R.id.btn_duedate).performLongClick();
		a.findViewById(R.id.btn_duetime).performClick();
		time(9, 30);
		a.findViewById(R.id.btn_reminder).performClick();
		pick(a.getString(R.string.OneHour));
		a.findViewById(R.id.btn_repeat).performClick();
		// Repeat-from-completion is checked before the Weekly row is picked, and it is stored as
		// repeat_from 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.repeatFromCompletion).performClick();
		pick(a.getString(R.string.Weekly));
		answer(a, R.id.btn_startdate, new Intent().putExtra("KEY_CURR_DATE", day(2030, Calendar.MARCH, 10, 0, 0)));
		a.findViewById(R.id.btn_duration).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.hours)).setCurrentItem(2);
		ok();
		a.findViewById(R.id.btn_hideUntil).performClick();
		pick(a.getString(R.string.DayBeforeDue));
		back(a);

		Task t = dao.findById(id);
		assertEquals(dueAt, t.getDueDate());
		assertTrue(t.isDueTimeSet());
		assertEquals(1, t.getFloatingEvent());
		assertEquals(DueDateModifier.OptionallyOn.value, t.getDueDateModifier());
		assertEquals(Reminder.OneHour.value(), t.getReminder());
		// One hour before 9:30 on 12 March is 8:30, which is 3600000 ms earlier.
		assertEquals(dueAt - 3600000L, t.getAlarm());
		assertEquals(Repeat.Weekly.name(), t.getRepeat_new());
		assertEquals(1, t.getRepeat_from());
		assertEquals(day(2030, Calendar.MARCH, 10, 0, 0), t.getStartDate());
		assertEquals(120, t.getDuration());
		assertEquals(HideUntil.DayBeforeDue.value(), t.getHide());
		// Hidden until one day before the due date, keeping the due time: 11 March at 9:30.
		assertEquals(day(2030, Calendar.MARCH, 11, 9, 30), t.getHideUntil());

		// an absolute reminder picked in the calendar plus time, and an advanced repeat
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_reminder).performClick();
		// The Time reminder first opens CalendarActivity for the day, then the time picker.
		pick(a.getString(R.string.Time));
		Intent cal = shadowOf(a).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), cal.getComponent().getClassName());
		shadowOf(a).receiveResult(cal, Activity.RESULT_OK,
				new Intent().putExtra("KEY_CURR_DATE", day(2030, Calendar.MARCH, 11, 0, 0)));
		time(8, 15);
		a.findViewById(R.id.btn_repeat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.repeatFromDuedate).performClick();
		pick("Every X");
		// Wheel indexes 2 and 1 show "Every 3 weeks", which is stored as "Every 3 Weeks" with a
		// capital W.
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.wheel1)).setCurrentItem(2);
		((WheelView) wheels.findViewById(R.id.wheel2)).setCurrentItem(1);
		ok();
		assertEquals("Every 3 weeks", text(a, R.id.repeat));
		back(a);

		t = dao.findById(id);
		// An absolute reminder stores the timestamp itself, 11 March at 8:15, and the alarm is set
		// to the same value.
		assertEquals(day(2030, Calendar.MARCH, 11, 8, 15), t.getReminder());
		assertEquals(t.getReminder(), t.getAlarm());
		assertEquals("Every 3 Weeks", t.getRepeat_new());
		// Repeating from the due date stores 0.
		assertEquals(0, t.getRepeat_from());

		// a list's "edit due date" opens the calendar at once and saves on return
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id)
				.putExtra("REQ_CODE", R.id.btn_duedate).putExtra("flag_immediate", true));
		// flag_immediate together with REQ_CODE btn_duedate makes the editor start the calendar at
		// once, with no click.
		Intent pickDay = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(pickDay, Activity.RESULT_OK,
				new Intent().putExtra("KEY_CURR_DATE", day(2030, Calendar.MARCH, 20, 0, 0)));
		assertTrue(a.isFinishing());
		// The new day keeps the 9:30 due time set earlier, giving 20 March at 9:30, and the editor
		// saves and finishes on return.
		assertEquals(day(2030, Calendar.MARCH, 20, 9, 30), dao.findById(id).getDueDate());
	}

	@Test
	public void taskIsConvertedMovedAndDeleted() {
		long project = add("Project", TaskType.PROJECT.value(), 0, false, null);
		long id = add("Step", TaskType.TASK.value(), 0, false, null);

		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_parent).performClick();
		// Moving to a project opens a second list of projects, and picking Project sets the
		// parent.
		pick(a.getString(R.string.menu_move_to_project));
		pick("Project");
		back(a);
		assertEquals(project, dao.findById(id).getParent());

		long other = add("Other", TaskType.TASK.value(), 0, false, null);
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", other));
		answer(a, R.id.btn_type, new Intent().putExtra("TYPE", TaskType.CHECKLIST.value()));
		back(a);
		assertEquals(TaskType.CHECKLIST.value(), dao.findById(other).getType());
		// Changing the type to checklist is reported to the caller through this result flag.
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("flag_toggled_to_parent_task_type", false));

		long item = add("Item", TaskType.TASK.value(), 0, false, null);
		a = start(TaskDetailExt.class, new Intent().putExtra("_id", item));
		a.findViewById(R.id.btn_parent).performClick();
		pick(a.getString(R.string.menu_move_to_checklist));
		pick("Other");
		// Moving into a checklist reopens the item in TaskDetail, now a checklist item under
		// Other.
		assertEquals(TaskDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TaskType.CHECKLISTITEM.value(), dao.findById(item).getType());
		assertEquals(other, dao.findById(item).getParent());

		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		a.findViewById(R.id.btn_parent).performClick();
		pick(a.getString(R.string.menu_switch_to_project));
		// Switching to the project opens its list, with the id under "ID", instead of editing.
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals("PROJECT", list.getStringExtra("TASKLIST_TYPE"));
		assertEquals(project, list.getLongExtra("ID", 0));

		a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		shadowOf(a).clickMenuItem(R.id.btn_delete);
		ok();
		// After ok() confirms the delete, the editor finishes and the row is gone.
		assertTrue(a.isFinishing());
		assertNull(dao.findById(id));
	}

	@Test
	public void checklistItemEditorSavesItemUnderItsChecklist() {
		long list = add("Packing", TaskType.CHECKLIST.value(), 0, false, null);
		// Builds a checklist item from the type, parent and title extras, without the type
		// chooser.
		TaskDetail a = start(TaskDetail.class, new Intent()
				.putExtra("TaskType", TaskType.CHECKLISTITEM.value()).putExtra("parent", list).putExtra("title", "Socks"));
		answer(a, R.id.btn_note, new Intent().putExtra("VALUE_KEY", "wool"));
		back(a);
		Task item = dao.findByProject(list).get(0);
		assertEquals("Socks", item.getTitle());
		assertEquals("wool", item.getNote());
		assertEquals(TaskType.CHECKLISTITEM.value(), item.getType());
		// Checklist items are saved with no priority.
		assertEquals(Priority.None.value(), item.getPriority());

		a = start(TaskDetail.class, new Intent().putExtra("_id", item.getId()));
		a.findViewById(R.id.btn_completed).performClick();
		// Completing saves at once, without leaving the editor.
		assertTrue(dao.findById(item.getId()).getCompleted() > 0);

		// moved out of its checklist the item becomes a task, reopened in the full editor
		a = start(TaskDetail.class, new Intent().putExtra("_id", item.getId()));
		a.findViewById(R.id.btn_parent).performClick();
		// The menu label is formatted with the checklist type's name.
		pick(a.getString(R.string.menu_move_out, a.getString(R.string.CHECKLIST)));
		assertTrue(a.isFinishing());
		assertEquals(TaskDetailExt.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TaskType.TASK.value(), dao.findById(item.getId()).getType());
		// Moving out clears the parent to 0 and turns the item into a plain task.
		assertEquals(0, dao.findById(item.getId()).getParent());
	}

	@Test
	public void emptyTitleIsRejected() {
		long id = add("Keep", TaskType.TASK.value(), 0, false, null);
		TaskDetailExt a = start(TaskDetailExt.class, new Intent().putExtra("_id", id));
		answer(a, R.id.btn_title, new Intent().putExtra("VALUE_KEY", "  "));
		back(a);
		// A title made only of spaces is rejected: back leaves the editor open and the old title
		// stays.
		assertFalse(a.isFinishing());
		assertEquals("Keep", dao.findById(id).getTitle());
	}
}
