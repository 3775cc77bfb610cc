package com.dg.common.helper;

import java.util.Calendar;

/**
 * Finds the day of the month of the nth given weekday, e.g. the 2nd Tuesday.
 */
public class NthWeekDayOfTheMonthFinder {

  private NthWeekDayOfTheMonthFinder() {
  }

  /**
   * dayOfWeek is Calendar.SUNDAY to SATURDAY, month is 0-based. The result is not capped at the
   * month's length, so a 5th weekday that does not exist gives a day past the month's end.
   */
  public static int findNthWeekDayOfTheMonth(int nth, int dayOfWeek, int month, int year) {
    Calendar first = Calendar.getInstance();
    first.clear();
    first.set(year, month, 1);
    int firstMatch = 1 + (dayOfWeek - first.get(Calendar.DAY_OF_WEEK) + 7) % 7;
    return firstMatch + (nth - 1) * 7;
  }
}
