package com.dg.gtd.common.model.enums;

/**
 * Snooze choices of the alarm dialog; codes are minutes from now. Each constant needs a string
 * resource with exactly its name.
 */
public enum Snooze implements BaseEnum {
	InFiveMinutes(5),
	InTenMinutes(10),
	InFifteenMinutes(15),
	InThirtyMinutes(30),
	InOneHour(60),
	InTwoHours(120),
	InOneDay(1440);

	private int _snoozeValue;

	@Override
    public int value() {
        return _snoozeValue;
    }

	Snooze(int value) {
		_snoozeValue = value;
	}
}
