/*
 * Checks DateHelper's repeat rules. getNextOccurence is tested for preset and text rules stepped
 * from a due date and for the repeat-from-completion mode, which counts from today.
 * setHideUntilDate is tested for each HideUntil choice. Dates come from at, which clears the
 * Calendar first so that seconds and milliseconds are 0 in the default time zone, making exact
 * millisecond comparisons possible.
 */
package com.dg.common.helper;

import static org.junit.Assert.assertEquals;

import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.RepeatFrom;

import org.junit.Test;

import java.util.Calendar;

public class RepeatRulesTest {

	private static final int DUE = RepeatFrom.Duedate.value();

	/**
	 * Months are zero-based, which is why the tests pass Calendar constants such as MARCH.
	 */
	private static long at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, min);
		return c.getTimeInMillis();
	}

	private static long next(long from, String repeat) {
		return DateHelper.getNextOccurence(from, repeat, DUE);
	}

	@Test
	public void presetsStepFromTheDueDate() {
		long tue = at(2030, Calendar.MARCH, 12, 9, 30);
		assertEquals(at(2030, Calendar.MARCH, 13, 9, 30), next(tue, "Daily"));
		assertEquals(at(2030, Calendar.MARCH, 19, 9, 30), next(tue, "Weekly"));
		assertEquals(at(2030, Calendar.MARCH, 26, 9, 30), next(tue, "Biweekly"));
		assertEquals(at(2030, Calendar.JUNE, 12, 9, 30), next(tue, "Quarterly"));
		assertEquals(at(2031, Calendar.MARCH, 12, 9, 30), next(tue, "Yearly"));
		// Monthly from 31 January lands on 28 February, the last day of that month, because 2030
		// is not a leap year.
		assertEquals(at(2030, Calendar.FEBRUARY, 28, 9, 0), next(at(2030, Calendar.JANUARY, 31, 9, 0), "Monthly"));
		// business days skip the weekend, weekend repeats skip the working days
		assertEquals(at(2030, Calendar.MARCH, 18, 8, 0), next(at(2030, Calendar.MARCH, 15, 8, 0), "BusinessDay"));
		// Monday 18 March gives Saturday the 23rd. The BusinessDay case above takes Friday the
		// 15th to Monday the 18th.
		assertEquals(at(2030, Calendar.MARCH, 23, 8, 0), next(at(2030, Calendar.MARCH, 18, 8, 0), "Weekend"));
		// A rule with no repeat gives 0.
		assertEquals(0, next(tue, "Norepeat"));
	}

	@Test
	public void advancedRulesFindTheNextMatchingDay() {
		long tue = at(2030, Calendar.MARCH, 12, 9, 30);
		// every X units, as the editor's wheels write it
		assertEquals(at(2030, Calendar.APRIL, 2, 9, 30), next(tue, "Every 3 Weeks"));
		// 10 days after 12 March is 22 March. Every 3 Weeks above adds 21 days, reaching 2 April.
		assertEquals(at(2030, Calendar.MARCH, 22, 9, 30), next(tue, "Every 10 days"));
		// Nth weekday of the month: the 2nd Tuesday itself is skipped, a missing 5th falls back to the last
		assertEquals(at(2030, Calendar.APRIL, 9, 9, 30), next(tue, "The 2nd Tue of each month"));
		// The last Friday of March 2030 is the 29th, which is still after the 12th, so the result
		// stays in the same month.
		assertEquals(at(2030, Calendar.MARCH, 29, 9, 30), next(tue, "The last Fri of each month"));
		// April 2030 has Fridays on the 5th, 12th, 19th and 26th, so the missing fifth Friday
		// falls back to the 26th.
		assertEquals(at(2030, Calendar.APRIL, 26, 9, 30), next(at(2030, Calendar.MARCH, 30, 9, 30), "The 5th Fri of each month"));
		// Two months on from March is May, and the first Monday of May 2030 is the 6th.
		assertEquals(at(2030, Calendar.MAY, 6, 9, 30), next(tue, "The 1st Mon every 2 months"));
		assertEquals(at(2030, Calendar.DECEMBER, 27, 9, 30), next(at(2030, Calendar.DECEMBER, 10, 9, 30), "The last Fri of each month"));
		// listed weekdays
		assertEquals(at(2030, Calendar.MARCH, 20, 9, 30), next(at(2030, Calendar.MARCH, 18, 9, 30), "Every Mon, Wed"));
		// From Wednesday the 20th the next listed day is Monday the 25th. From Monday the 18th,
		// the line above gives Wednesday the 20th.
		assertEquals(at(2030, Calendar.MARCH, 25, 9, 30), next(at(2030, Calendar.MARCH, 20, 9, 30), "Every Mon, Wed"));
		// last day of the month
		assertEquals(at(2030, Calendar.MARCH, 31, 9, 30), next(tue, "Last day of every month"));
		// From 31 January, the last day of the following month is 28 February.
		assertEquals(at(2030, Calendar.FEBRUARY, 28, 9, 30), next(at(2030, Calendar.JANUARY, 31, 9, 30), "Last day of every month"));
	}

	@Test
	public void repeatFromCompletionCountsFromTodayAtTheDueTime() {
		// The 2020 due date supplies only its time of 9:30: a Daily rule repeated from completion
		// gives tomorrow at that time.
		Calendar want = DateHelper.getToday();
		want.add(Calendar.DAY_OF_YEAR, 1);
		want.set(Calendar.HOUR_OF_DAY, 9);
		want.set(Calendar.MINUTE, 30);
		assertEquals(want.getTimeInMillis(),
				DateHelper.getNextOccurence(at(2020, Calendar.MARCH, 12, 9, 30), "Daily", RepeatFrom.Completion.value()));
		// without a due date the count starts today too
		assertEquals(DateHelper.getToday().getTimeInMillis() + 7 * 86400000L,
				DateHelper.getNextOccurence(0, "Weekly", DUE), 3600000L);
	}

	@Test
	public void hideUntilFollowsDueOrStartDate() {
		Task t = new Task();
		t.setDueDate(at(2030, Calendar.MARCH, 12, 9, 30));
		t.setStartDate(at(2030, Calendar.MARCH, 10, 0, 0));
		// Each row holds a HideUntil code, the expected day of the month and the expected Calendar
		// month. For example, WeekBeforeDue takes 12 March minus 7 days to 5 March, and
		// WeekBeforeStartDate takes 10 March to 3 March.
		int[][] cases = {
				{HideUntil.TaskIsDue.value(), 12, Calendar.MARCH},
				{HideUntil.DayBeforeDue.value(), 11, Calendar.MARCH},
				{HideUntil.WeekBeforeDue.value(), 5, Calendar.MARCH},
				{HideUntil.OneMonthBeforeDue.value(), 12, Calendar.FEBRUARY},
				{HideUntil.StartDate.value(), 10, Calendar.MARCH},
				{HideUntil.WeekBeforeStartDate.value(), 3, Calendar.MARCH},
		};
		// Only the day and the month are compared; the time of day is not checked.
		Calendar c = Calendar.getInstance();
		for (int[] k : cases) {
			t.setHide(k[0]);
			DateHelper.setHideUntilDate(t);
			c.setTimeInMillis(t.getHideUntil());
			assertEquals("hide " + k[0], k[1], c.get(Calendar.DAY_OF_MONTH));
			assertEquals("hide " + k[0], k[2], c.get(Calendar.MONTH));
		}
		t.setHide(HideUntil.GivenDate.value());
		// GivenDate must leave the stored value, 42, untouched.
		t.setHideUntil(42L);
		DateHelper.setHideUntilDate(t);
		assertEquals(42L, t.getHideUntil());
		t.setHide(HideUntil.DontHide.value());
		DateHelper.setHideUntilDate(t);
		// DontHide resets the hide-until value to 0.
		assertEquals(0, t.getHideUntil());
	}
}
