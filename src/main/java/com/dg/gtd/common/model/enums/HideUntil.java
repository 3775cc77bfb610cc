/*
 * Hide rules for a task, each with an integer code. Start-date rules use 5 to 7 and 210 to 260,
 * due-date rules use 1 to 3 and 110 to 160, and GivenDate uses 4.
 */
package com.dg.gtd.common.model.enums;

public enum HideUntil implements BaseEnum {
	DontHide(0),
	StartDate(5),
	DayBeforeStartDate(6),
	WeekBeforeStartDate(7),
	OneMonthBeforeStart(210),
	TwoMonthsBeforeStart(220),
	ThreeMonthsBeforeStart(230),
	FourMonthsBeforeStart(240),
	FiveMonthsBeforeStart(250),
	SixMonthsBeforeStart(260),
	TaskIsDue(1),
	DayBeforeDue(2),
	WeekBeforeDue(3),
	OneMonthBeforeDue(110),
	TwoMonthsBeforeDue(120),
	ThreeMonthsBeforeDue(130),
	FourMonthsBeforeDue(140),
	FiveMonthsBeforeDue(150),
	SixMonthsBeforeDue(160),
	GivenDate(4);

	private int _hideValue;

	@Override
    public int value() {
        return _hideValue;
    }

	HideUntil(int value) {
		_hideValue = value;
	}

	/**
	 * A linear scan over all constants; an unknown code such as 999 falls back to DontHide, so
	 * hiding is off by default.
	 */
	public static HideUntil getHideUntil(int value) {
		HideUntil hideUntil = DontHide;
		for (HideUntil p : HideUntil.values())
			if (p.value() == value) {
				hideUntil = p;
				break;
			}
		return hideUntil;
	}
}
