/*
 * Groups four enums that turn free repeat text into parts of an advanced repeat rule: an ordinal,
 * a weekday, a unit of time and a month. Each enum holds a display label beside its constant name,
 * and its static lookup lower-cases the input and tests both the name and the label against it.
 * The lookups run in declaration order and return the first hit, or null when nothing matches.
 * Repeat.getRepeat uses the ordinal, unit and day lookups to classify repeat strings.
 */
package com.dg.gtd.common.model.enums;

public class AdvancedRepeat {
	
	public enum Ordinal implements BaseEnum {
		first("1st"),
		second("2nd"),
		third("3rd"),
		fourth("4th"),
		fifth("5th"),
		last("last");
		
		private static Ordinal defaultValue = first;

		private String mOrdinal;

		Ordinal(String ordinal) {
			mOrdinal = ordinal;
		}

		public String getOrdinal() {
			return mOrdinal;
		}

		/**
		 * Uses a plain substring test, so the ordinal may sit anywhere in the text, e.g. "on the
		 * 2nd monday" contains "2nd" and gives second; a null argument fails at toLowerCase.
		 */
		public static Ordinal getOrdinal(String ordinal) {
			ordinal = ordinal.toLowerCase();
			for (Ordinal rep : Ordinal.values())
				if (ordinal.contains(rep.name().toLowerCase()) || ordinal.contains(rep.mOrdinal.toLowerCase()))
					return rep;
			return null;
		}
		
		@Override
		public int value() {
			return 0;
		}
		
	}
	
	public enum Days implements BaseEnum {
		Mon("Monday"),
		Tue("Tuesday"),
		Wed("Wednesday"),
		Thu("Thursday"),
		Fri("Friday"),
		Sat("Saturday"),
		Sun("Sunday");
		
		private static Days defaultValue = Mon;

		private String mDay;

		Days(String day) {
			mDay = day;
		}

		public String getDay() {
			return mDay;
		}

		/**
		 * String.matches must cover the whole input and the pattern has no trailing wildcard, so
		 * the day has to be the last word: "every monday" gives Mon through the "monday" label,
		 * while "monday weekly" gives null.
		 */
		public static Days getDays(String day) {
			day = day.toLowerCase();
			for (Days rep : Days.values())
				if (day.matches(".*\\b" + rep.name().toLowerCase() + "\\b")
						|| day.matches(".*\\b" + rep.mDay.toLowerCase() + "\\b"))
					return rep;
			return null;
		}
		
		@Override
		public int value() {
			return 0;
		}
		
	}
	
	public enum UnitOfTime implements BaseEnum {
		Day("days"),
		Week("weeks"),
		Month("months"),
		Year("years");
		
		private static UnitOfTime defaultValue = Day;

		private String mUnitOfTime;

		UnitOfTime(String unitOfTime) {
			mUnitOfTime = unitOfTime;
		}

		public String getUnitOfTime() {
			return mUnitOfTime;
		}

		/**
		 * As with days, the unit must end the text: "every 3 weeks" matches the "weeks" label and
		 * "every 3 week" matches the name "week", both giving Week.
		 */
		public static UnitOfTime getUnitOfTime(String unitOfTime) {
			unitOfTime = unitOfTime.toLowerCase();
			for (UnitOfTime rep : UnitOfTime.values())
				if (unitOfTime.matches(".*\\b" + rep.name().toLowerCase() + "\\b")
						|| unitOfTime.matches(".*\\b" + rep.mUnitOfTime.toLowerCase() + "\\b"))
					return rep;
			return null;
		}
		
		@Override
		public int value() {
			return 0;
		}
		
	}
	
	public enum Months implements BaseEnum {
		Jan("January"),
		Feb("February"),
		Mar("March"),
		Apr("April"),
		May("May"),
		Jun("June"),
		Jul("July"),
		Aug("August"),
		Sep("September"),
		Oct("October"),
		Nov("November"),
		Dec("December");
		
		private static Months defaultValue = Jan;

		private String mMonth;

		Months(String month) {
			mMonth = month;
		}

		public String getMonth() {
			return mMonth;
		}

		/**
		 * Same end-of-text word rule, so "every 2nd jan" gives Jan through the name and "on 5
		 * june" gives Jun through the label.
		 */
		public static Months getMonths(String month) {
			month = month.toLowerCase();
			for (Months rep : Months.values())
				if (month.matches(".*\\b" + rep.name().toLowerCase() + "\\b")
						|| month.matches(".*\\b" + rep.mMonth.toLowerCase() + "\\b"))
					return rep;
			return null;
		}
		
		@Override
		public int value() {
			return 0;
		}
		
	}
	
}
