package com.dg.gtd.common.model.enums;

/**
 * Codes up to ThirtyDays are minutes before the due date; None (-1) means no reminder. A stored
 * reminder above ThirtyDays is an alarm time in ms, chosen through Time. Each constant needs a
 * string resource with exactly its name.
 */
public enum Reminder implements BaseEnum {
	None(-1),
	WhenTaskDue(0),
	FiveMinutes(5),
	TenMinutes(10),
	FifteenMinutes(15),
	ThirtyMinutes(30),
	OneHour(60),
	TwoHours(120),
	OneDay(1440),
	TwoDays(2880),
	OneWeek(10080),
	TwoWeeks(20160),
	ThirtyDays(43200),
	Time(43201);

	private int _reminderValue;

	@Override
    public int value() {
        return _reminderValue;
    }

	Reminder(int value) {
		_reminderValue = value;
	}

	/**
	 * Values above ThirtyDays give Time; other unknown codes give None.
	 */
	public static Reminder getReminder(long value) {
		Reminder reminder = value > ThirtyDays.value() ? Time : None;
		for (Reminder p : Reminder.values())
			if (p.value() == value) {
				reminder = p;
				break;
			}
		return reminder;
	}
}
