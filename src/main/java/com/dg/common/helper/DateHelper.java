/*
 * Builds Calendar values for day boundaries, noon, minute offsets and given clock times, and
 * computes a task's next repeat date from its repeat rule string. It also derives a task's
 * hide-until time from its due or start date, and maps US weekday and month names to index
 * numbers. getNextOccurence picks the repeat type, then either chooses a calendar field and an
 * amount to add or lets the parsed rule helpers (EveryXTHelper, OnTheXDHelper from its factory,
 * EveryWHelper) move the date directly. Business-day and weekend repeats call it again until the
 * date lands on an allowed day. All methods are static and use Calendar in the default time zone.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.AdvancedRepeat;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.RepeatFrom;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DateHelper {
  /**
   * In SimpleDateFormat pattern letters, kk is the hour as 1–24, k the same without padding, hh
   * and h the hour as 1–12, and aa the AM/PM marker; each layout comes as a 12-hour and a 24-hour
   * pair.
   */
  public static final String T24 = "kk:mm";
  public static final String T12 = "hh:mm aa";
  public static final String DT12 = "E, MMM dd, h:mmaa";
  public static final String DT24 = "E, MMM dd, k:mm";
  public static final String DM12 = "E h:mm aa";
  public static final String DM24 = "E k:mm";
  public static final String DTDEF = "E, MMM dd";
  /**
   * Created once at class load in the default locale, so later locale changes do not reach these
   * three shared formatters.
   */
  public static final DateFormat DFS = DateFormat.getDateInstance(DateFormat.SHORT);
  public static final DateFormat DFM = DateFormat.getDateInstance(DateFormat.MEDIUM);
  public static final DateFormat DFL = DateFormat.getDateInstance(DateFormat.LONG);

  /**
   * Midnight at the start of the current day; every time field below the day is zeroed so
   * comparisons against it are by day.
   */
  public static Calendar getToday() {
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    return today;
  }

  /**
   * Same as getToday but fixed at 12:00:00.000.
   */
  public static Calendar getTodayNoon() {
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 12);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    return today;
  }

  /**
   * Last millisecond of today, so any time earlier on the same day compares as not after it.
   */
  public static Calendar getTodayEOD() {
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 23);
    today.set(Calendar.MINUTE, 59);
    today.set(Calendar.SECOND, 59);
    today.set(Calendar.MILLISECOND, 999);
    return today;
  }

  public static Calendar getTomorrowEOD() {
    return getEOD( 1 );
  }

  /**
   * addDays may be negative; adding to DAY_OF_YEAR carries across months and years, e.g. on Dec 31
   * with addDays 1 the result is Jan 1 23:59:59.999.
   */
  public static Calendar getEOD(int addDays) {
    Calendar day = Calendar.getInstance();
    day.add( Calendar.DAY_OF_YEAR, addDays );
    day.set(Calendar.HOUR_OF_DAY, 23);
    day.set(Calendar.MINUTE, 59);
    day.set(Calendar.SECOND, 59);
    day.set(Calendar.MILLISECOND, 999);
    return day;
  }

  /**
   * Start-of-day counterpart of getEOD, e.g. addDays -1 gives yesterday 00:00:00.000.
   */
  public static Calendar getBOD(int addDays) {
    Calendar day = Calendar.getInstance();
    day.add( Calendar.DAY_OF_YEAR, addDays );
    day.set( Calendar.HOUR_OF_DAY, 0 );
    day.set( Calendar.MINUTE, 0 );
    day.set( Calendar.SECOND, 0 );
    day.set( Calendar.MILLISECOND, 0 );
    return day;
  }

  /**
   * Keeps seconds and milliseconds of initialDate; only minutes are shifted, and a negative delta
   * moves back in time.
   */
  public static Calendar getDateWithDelta(long initialDate, int deltaInMin) {
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(initialDate);
    date.add(Calendar.MINUTE, deltaInMin);
    return date;
  }

  /**
   * Seconds and milliseconds are cleared after the add, e.g. now 10:15:42.500 with delta 30 gives
   * 10:45:00.000.
   */
  public static Calendar getNowWithDelta(int deltaInMin) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.MINUTE, deltaInMin);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
    return date;
  }

  /**
   * Keeps baseLine's date, seconds and milliseconds and replaces only the hour and minute.
   */
  public static Calendar getWakeUpTime(long baseLine, int hour, int min) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(baseLine);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, min);
    return cal;
  }

  /**
   * Expects "H:mm" split on the colon, e.g. "7:30" sets 07:30; a non-numeric part throws
   * NumberFormatException and a missing minute part throws NoSuchElementException.
   */
  public static Calendar getWakeUpTime(long baseLine, String timeString) {
    StringTokenizer st = new StringTokenizer(timeString, ":");
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(baseLine);
    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
    cal.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));
    return cal;
  }


  /**
   * Returns the next due time in milliseconds, or 0 when the repeat type is not handled or an
   * every-X rule has an unknown unit. A date with no due date, or a repeatFrom other than Duedate,
   * counts from today instead of from dueDate.
   */
  public static long getNextOccurence(long dueDate, String repeat, int repeatFrom) {
    int numToAdd = 0;
    int calFieldToUse = 0;
    boolean findOutDate = false;

    Calendar checkDate = Calendar.getInstance();
    checkDate.setTimeInMillis(dueDate);
    Repeat repeatType = Repeat.getRepeat(repeat);
    // Counting from today keeps only the due date's hour and minute, e.g. a Weekly task due Mar 3
    // 09:30 repeated from completion on Mar 10 becomes Mar 17 09:30.
    findOutDate = repeatFrom == RepeatFrom.Duedate.value() && dueDate > 0;
    Calendar nextDate = null;
    if(findOutDate){
      nextDate = Calendar.getInstance();
      nextDate.setTimeInMillis(dueDate);
    } else {
      nextDate = DateHelper.getToday();      
      nextDate.set(Calendar.HOUR_OF_DAY, checkDate.get(Calendar.HOUR_OF_DAY));
      nextDate.set(Calendar.MINUTE, checkDate.get(Calendar.MINUTE));
    }

    // These three all step one day here; the business-day and weekend filtering happens after the
    // add.
    if (repeatType == Repeat.Daily || repeatType == Repeat.BusinessDay || repeatType == Repeat.Weekend) {
      numToAdd = 1;
      calFieldToUse = Calendar.DAY_OF_YEAR;
    } else if (repeatType == Repeat.Weekly) {
      numToAdd = 7;
      calFieldToUse = Calendar.DAY_OF_YEAR;
    } else if (repeatType == Repeat.Biweekly) {
      numToAdd = 14;
      calFieldToUse = Calendar.DAY_OF_YEAR;
    } else if (repeatType == Repeat.Monthly) {
      numToAdd = 1;
      calFieldToUse = Calendar.MONTH;
    } else if (repeatType == Repeat.Bimonthly) {
      numToAdd = 2;
      calFieldToUse = Calendar.MONTH;
    } else if (repeatType == Repeat.Quarterly) {
      numToAdd = 3;
      calFieldToUse = Calendar.MONTH;
    } else if (repeatType == Repeat.Semiannually) {
      numToAdd = 6;
      calFieldToUse = Calendar.MONTH;
    } else if (repeatType == Repeat.Yearly) {
      numToAdd = 1;
      calFieldToUse = Calendar.YEAR;
    } else if (repeatType == Repeat.EveryXT) {
      EveryXTHelper everyTime = new EveryXTHelper(repeat);
      numToAdd = everyTime.getX();
      AdvancedRepeat.UnitOfTime unitOfTime =
          AdvancedRepeat.UnitOfTime.getUnitOfTime(everyTime.getUnitOfTime());
      if (unitOfTime == AdvancedRepeat.UnitOfTime.Day) {
        calFieldToUse = Calendar.DAY_OF_YEAR;
      } else if (unitOfTime == AdvancedRepeat.UnitOfTime.Week) {
        calFieldToUse = Calendar.WEEK_OF_YEAR;
      } else if (unitOfTime == AdvancedRepeat.UnitOfTime.Month) {
        calFieldToUse = Calendar.MONTH;
      } else if (unitOfTime == AdvancedRepeat.UnitOfTime.Year) {
        calFieldToUse = Calendar.YEAR;
      } else {
        numToAdd = 0;
        calFieldToUse = 0;
      }
    } else if (repeatType == Repeat.OnTheXD) {
      OnTheXDHelper otxd = OnTheXDHelperFactory.getInstance(repeat);
      Calendar helper = Calendar.getInstance();
      helper.setTimeInMillis(nextDate.getTimeInMillis());
      DateHelper.setNextOccurenceForOnTheXD(helper, nextDate, otxd, Calendar.MONTH);
      calFieldToUse = Calendar.MONTH;
      numToAdd = 0;
    } else if (repeatType == Repeat.EveryW) {
      calFieldToUse = Calendar.MONTH;
      numToAdd = 0;
      if (findOutDate) {
        nextDate.add(Calendar.DAY_OF_YEAR, numToAdd + 1);
      } else {
        nextDate.add(Calendar.DAY_OF_YEAR, numToAdd + 1);
      }
      EveryWHelper helper = new EveryWHelper(repeat);
      DateHelper.setNextOccurenceForEveryW(nextDate, helper);
    } else if (repeatType == Repeat.LastDayOfEveryXM) {
      int toMonth = nextDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      nextDate.set(Calendar.DAY_OF_MONTH, toMonth);
      if (findOutDate) {
        if (nextDate.get(Calendar.DAY_OF_MONTH) <= checkDate.get(Calendar.DAY_OF_MONTH)) {
          // add month
          nextDate.add(Calendar.MONTH, 1);
          // get last day of the month
          toMonth = nextDate.getActualMaximum(Calendar.DAY_OF_MONTH);
          nextDate.set(Calendar.DAY_OF_MONTH, toMonth);
        }
      } else {
        if (nextDate.get(Calendar.DAY_OF_MONTH) <= DateHelper.getToday().get(Calendar.DAY_OF_MONTH)) {
          // add month
          nextDate.add(Calendar.MONTH, 1);
          // get last day of the month
          toMonth = nextDate.getActualMaximum(Calendar.DAY_OF_MONTH);
          nextDate.set(Calendar.DAY_OF_MONTH, toMonth);
        }
      }
      calFieldToUse = Calendar.MONTH;
      numToAdd = 0;
    }

    // A zero field and zero amount together mean no type matched. Calendar.MONTH, DAY_OF_YEAR and
    // YEAR are all non-zero, so the handled types always get past this test.
    if (calFieldToUse != 0 || numToAdd != 0) {
      nextDate.add(calFieldToUse, numToAdd);
      // Each recursive call steps one more day from the landed date in due-date mode, e.g. a
      // business-day rule from Friday lands on Saturday, then Sunday, and returns Monday.
      if(repeatType == Repeat.BusinessDay && (nextDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
          nextDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)){
        return DateHelper.getNextOccurence( nextDate.getTimeInMillis(), repeat, RepeatFrom.Duedate.value() );
      } else if(repeatType == Repeat.Weekend && (nextDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
          nextDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)){
        return DateHelper.getNextOccurence( nextDate.getTimeInMillis(), repeat, RepeatFrom.Duedate.value() );
      } else {
        return nextDate.getTimeInMillis();
      }
    } else {
      return 0;
    }

  }

  /**
   * getOrdinalDayOfWeek with a Sunday-first list gives 0 for Sunday, and adding 1 turns it into
   * the matching Calendar.SUNDAY..SATURDAY value (1–7).
   */
  private static void setNextOccurenceForOnTheXD(Calendar target, Calendar nextDate, OnTheXDHelper otxd, int field) {
    int dayOfWeek = DateHelper.getOrdinalDayOfWeek(false, otxd.getDay()) + 1;
    AdvancedRepeat.Ordinal ordinal = AdvancedRepeat.Ordinal.getOrdinal(otxd.getOrdinal());
    int day;
    if (ordinal == AdvancedRepeat.Ordinal.last) {
      day = DateHelper.getLastOccurrenceOfTheMonth(nextDate, dayOfWeek);
    } else {
      // The ordinal's enum position plus one is used as n; when the nth weekday does not fit in
      // the month, as with a 5th Monday in a month with four Mondays, the last such weekday is
      // used instead.
      day = (int) NthWeekDayOfTheMonthFinder.findNthWeekDayOfTheMonth((ordinal.ordinal() + 1), dayOfWeek, nextDate.get(Calendar.MONTH), nextDate.get(Calendar.YEAR));
      if (day > nextDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        day = DateHelper.getLastOccurrenceOfTheMonth(nextDate, dayOfWeek);
      }
    }
    nextDate.set(Calendar.DAY_OF_MONTH, day);

    // If the found day is not after the start point, it steps forward by the rule's month count
    // and repeats until a later date is found. With OnTheXDHelper that count stays "1".
    if (nextDate.getTimeInMillis() <= target.getTimeInMillis()) {
      nextDate.add(field, Integer.parseInt(otxd.getMonths()));
      DateHelper.setNextOccurenceForOnTheXD(target, nextDate, otxd, field);
    }
  }

  /**
   * The list is Sunday-first US short names, so index+1 equals Calendar's DAY_OF_WEEK value. Rule
   * tokens are matched with case-sensitive indexOf, so they must read like "Mon". The date
   * advances a day at a time until its weekday is in the rule.
   */
  private static void setNextOccurenceForEveryW(Calendar nextDate, EveryWHelper everyW) {
    String[] weekDaysShort = DateHelper.getWeekDays(false, Locale.US, true);
    List<String> weekDayShortList = new LinkedList<String>();
    for(String day : weekDaysShort){
      weekDayShortList.add(day); 
    }
    String[] repeatDays = everyW.getDays();
    boolean isDateMatched = false;
    while(!isDateMatched){
      for(String day: repeatDays){
        int index = weekDayShortList.indexOf(day);
        if(nextDate.get(Calendar.DAY_OF_WEEK) == index+1){
          isDateMatched = true;
          break;
        }
      }
      if(!isDateMatched){
        nextDate.add(Calendar.DAY_OF_YEAR, 1);
      }
    }
  }

  /**
   * Case-insensitive prefix match, so "Monday" and "mon" both give 1 with a Sunday-first list, or
   * 0 with the Monday-first list; a name that matches nothing also gives 0.
   */
  public static int getOrdinalDayOfWeek(boolean isStartingWithMandorAthBeDifferent, String day) {
    String[] daysOfWeek = DateHelper.getWeekDays(isStartingWithMandorAthBeDifferent, Locale.US, true);
    int gotOrdinalOfDayOfWeek = 0;
    for (int i = 0; i < daysOfWeek.length; i++) {
      if (day.toLowerCase().startsWith(daysOfWeek[i].toLowerCase())) {
        gotOrdinalOfDayOfWeek = i;
        break;
      }
    }
    return gotOrdinalOfDayOfWeek;
  }

  /**
   * DateFormatSymbols weekday arrays are indexed by Calendar constants with an empty slot 0. Blank
   * entries are skipped, and the days before startFrom are appended at the end, so false gives
   * Sun..Sat and true gives Mon..Sun, seven entries either way.
   */
  public static String[] getWeekDays(boolean isStartingWithMandorAthBeDifferent, Locale locale, boolean isShortFormRequired) {
    DateFormatSymbols dfs = new DateFormatSymbols(locale);
    String[] weekDays;
    if (isShortFormRequired) {
      weekDays = dfs.getShortWeekdays();
    } else {
      weekDays = dfs.getWeekdays();
    }
    String[] modifiedWeekDays = new String[7];
    int mod = 0, startFrom = 1;
    if (isStartingWithMandorAthBeDifferent) {
      startFrom = 2;
    }
    for (int i = startFrom; i < weekDays.length; i++) {
      if (weekDays[i] != null && weekDays[i].trim().length() > 0) {
        modifiedWeekDays[mod] = weekDays[i];
        mod++;
      }
    }
    for (int i = 0; i < startFrom; i++) {
      if (weekDays[i] != null && weekDays[i].trim().length() > 0) {
        modifiedWeekDays[mod] = weekDays[i];
        mod++;
      }
    }
    return modifiedWeekDays;
  }

  public static String[] getMonths(Locale locale, boolean isShortFormRequired) {
    DateFormatSymbols dfs = new DateFormatSymbols(locale);
    String[] months;
    if (isShortFormRequired) {
      months = dfs.getShortMonths();
    } else {
      months = dfs.getMonths();
    }
    return months;
  }

  /**
   * Index into the US short month array, found by case-insensitive prefix, e.g. "September" starts
   * with "Sep" and gives 8.
   */
  public static int getOrdinalMonthOfYear(String month) {
    String[] monthsOfYear = DateHelper.getMonths(Locale.US, true);
    int gotOrdinalOfMonthOfYear = 0;
    for (int i = 0; i < monthsOfYear.length; i++) {
      if (month.toLowerCase().startsWith(monthsOfYear[i].toLowerCase())) {
        gotOrdinalOfMonthOfYear = i;
        break;
      }
    }
    return gotOrdinalOfMonthOfYear;
  }

  /**
   * Changes the passed Calendar. It moves to the last week row of the month and sets the weekday;
   * if that lands in the next month, as when the last row holds only the 30th and 31st, it steps
   * back seven days. Returns the day of the month.
   */
  public static int getLastOccurrenceOfTheMonth(Calendar nextDate, int dayOfWeek) {
    int currentMonth = nextDate.get(Calendar.MONTH);
    nextDate.set(Calendar.WEEK_OF_MONTH, nextDate.getActualMaximum(Calendar.WEEK_OF_MONTH));
    nextDate.set(Calendar.DAY_OF_WEEK, dayOfWeek);
    if (nextDate.get(Calendar.MONTH) != currentMonth) {
      nextDate.add(Calendar.WEEK_OF_YEAR, -1);
    }
    return nextDate.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Requires exactly five day tokens and finds each abbreviation anywhere in the lower-cased rule
   * text, so "Every Mon, Tue, Wed, Thu, Fri" qualifies.
   */
  public static boolean isBusinessDay(EveryWHelper everyW) {
    String weekDays = everyW.getValue().toLowerCase();
    return everyW.getDays().length == 5 &&
        weekDays.contains("mon") &&
        weekDays.contains("tue") &&
        weekDays.contains("wed") &&
        weekDays.contains("thu") &&
        weekDays.contains("fri");
  }

  /**
   * Exactly two tokens, and the rule text must contain both "sat" and "sun".
   */
  public static boolean isWeekend(EveryWHelper everyW) {
    String weekDays = everyW.getValue().toLowerCase();
    return everyW.getDays().length == 2 &&
        weekDays.contains("sat") &&
        weekDays.contains("sun");
  }

  /**
   * Changes the given Calendar in place rather than returning a copy.
   */
  public static void keepOnlyDate(Calendar dueDate) {
    dueDate.set(Calendar.HOUR_OF_DAY, 0);
    dueDate.set(Calendar.MINUTE, 0);
    dueDate.set(Calendar.SECOND, 0);
    dueDate.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Compares calendar fields in the default time zone, not elapsed time, so 23:59 and 00:01 on the
   * next day are different days.
   */
  public static boolean isSameDay(long firstDate, long secondDate) {
    Calendar calOne = Calendar.getInstance();
    calOne.setTimeInMillis(firstDate);
    Calendar calTwo = Calendar.getInstance();
    calTwo.setTimeInMillis(secondDate);
    return calOne.get(Calendar.YEAR) == calTwo.get(Calendar.YEAR) &&
        calOne.get(Calendar.MONTH) == calTwo.get(Calendar.MONTH) &&
        calOne.get(Calendar.DAY_OF_YEAR) == calTwo.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * DontHide clears the value, GivenDate keeps whatever hide-until the task already has, and every
   * other mode is computed from the due date, then the start date.
   */
  public static void setHideUntilDate(Task currentTask) {
    HideUntil hideUntil = HideUntil.getHideUntil(currentTask.getHide());
    switch (hideUntil) {
      case DontHide:
        currentTask.setHideUntil(0);
        break;
      case GivenDate:
        break;
      // hideUntilCal starts at the current time and is shared by both blocks. With a due-date
      // mode, the start block matches no branch and writes the same value again. With a start-date
      // mode, the due block first writes the current time and the start block then overwrites it.
      default:
        currentTask.setHideUntil(0);
        Calendar hideUntilCal = Calendar.getInstance();
        if (currentTask.getDueDate() > 0) {
          if (currentTask.getHide() == HideUntil.TaskIsDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
          } else if (currentTask.getHide() == HideUntil.DayBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.DAY_OF_YEAR, -1);
          } else if (currentTask.getHide() == HideUntil.WeekBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.WEEK_OF_YEAR, -1);
          } else if (currentTask.getHide() == HideUntil.OneMonthBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            // Month steps clamp to the end of the shorter month, e.g. a due date of Mar 31 with
            // one month before gives the last day of February.
            hideUntilCal.add(Calendar.MONTH, -1);
          } else if (currentTask.getHide() == HideUntil.TwoMonthsBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.MONTH, -2);
          } else if (currentTask.getHide() == HideUntil.ThreeMonthsBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.MONTH, -3);
          } else if (currentTask.getHide() == HideUntil.FourMonthsBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.MONTH, -4);
          } else if (currentTask.getHide() == HideUntil.FiveMonthsBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.MONTH, -5);
          } else if (currentTask.getHide() == HideUntil.SixMonthsBeforeDue.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getDueDate());
            hideUntilCal.add(Calendar.MONTH, -6);
          }
          currentTask.setHideUntil(hideUntilCal.getTimeInMillis());
        }
        if (currentTask.getStartDate() > 0) {
          if (currentTask.getHide() == HideUntil.StartDate.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
          } else if (currentTask.getHide() == HideUntil.DayBeforeStartDate.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.DAY_OF_YEAR, -1);
          } else if (currentTask.getHide() == HideUntil.WeekBeforeStartDate.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.WEEK_OF_YEAR, -1);
          } else if (currentTask.getHide() == HideUntil.OneMonthBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -1);
          } else if (currentTask.getHide() == HideUntil.TwoMonthsBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -2);
          } else if (currentTask.getHide() == HideUntil.ThreeMonthsBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -3);
          } else if (currentTask.getHide() == HideUntil.FourMonthsBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -4);
          } else if (currentTask.getHide() == HideUntil.FiveMonthsBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -5);
          } else if (currentTask.getHide() == HideUntil.SixMonthsBeforeStart.value()) {
            hideUntilCal.setTimeInMillis(currentTask.getStartDate());
            hideUntilCal.add(Calendar.MONTH, -6);
          }
          currentTask.setHideUntil(hideUntilCal.getTimeInMillis());
        }
    }
  }

  /**
   * Rolls the hour forward by one within the same day and adds a day
   * if the resulting hour is before the current hour.
   *
   * @param cal date to be rolled
   */
  public static void rollDate(Calendar cal) {
    // roll wraps 23 to 0 without changing the date, e.g. 23:30 becomes 00:30 on the same day; with
    // now at 22:00, 0 is below 22, so a day is added.
    cal.roll(Calendar.HOUR_OF_DAY, true);
    Calendar now = Calendar.getInstance();
    if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) { //check only hour
      cal.add(Calendar.DAY_OF_YEAR, 1);
    }
  }


  /**
   * The millisecond gap is divided by 86,400,000 and truncated toward zero, e.g. 36 hours gives 1
   * and minus 36 hours gives -1; a day with a clock change still counts as 24 hours.
   */
  public static int getDateDiffInDays(long startDate, long deadline) {
    return (int)((deadline - startDate)/(1000*60*60*24));
  }
}
