/*
 * Repeat patterns with integer codes, built either from a stored code or from a text value. The
 * last four before WITHPARENT are advanced patterns whose text is parsed with the AdvancedRepeat
 * lookups.
 */
package com.dg.gtd.common.model.enums;

public enum Repeat implements BaseEnum {
	Norepeat(0),
	Daily(1),
	BusinessDay(2),
	Weekend(3),
	Weekly(4),
	Biweekly(5),
	Monthly(6),
	Bimonthly(7),
	Quarterly(8),
	Semiannually(9),
	Yearly(10),
	EveryXT(11), // EveryUnitOfTimeValue
	OnTheXD(12), // OnTheOrdinalAndDay
	EveryW(13), // EveryDayOfWeek
	LastDayOfEveryXM(14), // LastDayOfEvery
	WITHPARENT(15); // With Parent

	private int _priorityValue;

	@Override
    public int value(){
        return _priorityValue;
    }

	Repeat(int value) {
		_priorityValue = value;
	}

	/**
	 * Tries an exact constant name first; on IllegalArgumentException it checks the text in a
	 * fixed order, so "On the 2nd Monday" hits the ordinal test and becomes OnTheXD before the day
	 * test runs. "Every 3 weeks" becomes EveryXT, "every monday" becomes EveryW, and unmatched
	 * text stays Norepeat.
	 */
	public static Repeat getRepeat(String repeatString) {
		Repeat repeat = Norepeat;
		try {
			repeat = Repeat.valueOf(repeatString);
		} catch (IllegalArgumentException exception) {
			if ("With Parent".equals(repeatString))
				repeat = WITHPARENT;
			else if (repeatString.startsWith("Last day of every"))
				repeat = LastDayOfEveryXM;
			else if (AdvancedRepeat.Ordinal.getOrdinal(repeatString) != null)
				repeat = Repeat.OnTheXD;
			else if (AdvancedRepeat.UnitOfTime.getUnitOfTime(repeatString) != null)
				repeat = Repeat.EveryXT;
			else if (AdvancedRepeat.Days.getDays(repeatString) != null)
				repeat = Repeat.EveryW;
		}
		return repeat;
	}

	/**
	 * Unknown codes, e.g. 20, give Norepeat.
	 */
	public static Repeat getRepeat(int value) {
		Repeat repeat = Norepeat;
		for (Repeat p : Repeat.values())
			if (p.value() == value) {
				repeat = p;
				break;
			}
		return repeat;
	}
}
