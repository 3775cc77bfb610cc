package com.dg.gtd.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

	private static final long DUE = at(2030, Calendar.MARCH, 12, 9, 30);

	private static long at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, min);
		return c.getTimeInMillis();
	}

	private static Task timed(long reminder) {
		Task t = new Task();
		t.setDueDate(DUE);
		t.setDueTimeSet(true);
		t.setReminder(reminder);
		return t;
	}

	@Test
	public void reminderGivesTheAlarmTime() {
		// a relative reminder counts back from the timed due date
		Task t = timed(Reminder.FifteenMinutes.value());
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(t, new Task()));
		assertEquals(DUE - 15 * 60000L, t.getAlarm());
		// an absolute reminder is the alarm itself, also without a due date
		long abs = at(2030, Calendar.MARCH, 11, 8, 0);
		t = new Task();
		t.setReminder(abs);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(t, new Task()));
		assertEquals(abs, t.getAlarm());
		// removing the absolute reminder, or the due date under a relative one, clears the alarm
		Task removed = new Task();
		removed.setAlarm(abs);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(removed, t));
		assertEquals(0, removed.getAlarm());
		Task undated = timed(Reminder.FifteenMinutes.value());
		undated.setDueDate(0);
		undated.setAlarm(DUE);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(undated, timed(Reminder.FifteenMinutes.value())));
		assertEquals(0, undated.getAlarm());
		// unchanged: no work, unless the completion of an alarmed task changed
		assertFalse(TaskAlarmManager.isAlarmManagementRequired(timed(0), timed(0)));
		Task done = timed(0);
		done.setCompleted(DUE);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(done, timed(0)));
	}

	@Test
	public void editorSettersKeepDueDateReminderAndRepeatConsistent() {
		TaskManager m = new TaskManager();
		// a reminder on a task without due date gives it a timed due date on a whole hour ahead
		Task t = new Task();
		assertTrue(m.setReminder(t, Reminder.OneHour.value()));
		assertTrue(t.isDueTimeSet());
		assertTrue(t.getDueDate() > System.currentTimeMillis());
		assertEquals(0, t.getDueDate() % 60000L);
		// a new date keeps the set time of day; clearing the date drops the time and a relative reminder
		t = timed(Reminder.OneHour.value());
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(at(2030, Calendar.APRIL, 1, 0, 0));
		assertTrue(m.setDueDate(t, day));
		assertEquals(at(2030, Calendar.APRIL, 1, 9, 30), t.getDueDate());
		day.setTimeInMillis(0);
		m.setDueDate(t, day);
		assertFalse(t.isDueTimeSet());
		assertEquals(Reminder.None.value(), t.getReminder());
		long abs = at(2030, Calendar.MARCH, 11, 8, 0);
		t = timed(abs);
		m.setDueDate(t, day);
		assertEquals(abs, t.getReminder());
		// a repeat needs a reminder: the task then reminds when due
		t = timed(Reminder.None.value());
		assertTrue(m.setRepeat(t, Repeat.Weekly.value()));
		assertEquals(Repeat.Weekly.name(), t.getRepeat_new());
		assertEquals(Reminder.WhenTaskDue.value(), t.getReminder());
		assertFalse(m.setRepeat(t, "Weekly"));
	}
}
