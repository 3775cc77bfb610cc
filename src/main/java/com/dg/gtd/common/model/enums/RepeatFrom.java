/*
 * Whether a repeat counts from the due date or from completion, read from a name or a code.
 */
package com.dg.gtd.common.model.enums;

public enum RepeatFrom implements BaseEnum {
	Duedate(0),
	Completion(1);

	private int value;

	@Override
    public int value() {
        return value;
    }

	RepeatFrom(int value) {
		this.value = value;
	}

	/**
	 * valueOf is case-sensitive, so "completion" fails and returns Duedate; only "Completion"
	 * gives Completion.
	 */
	public static RepeatFrom getRepeatFrom(String repeatFromString) {
		RepeatFrom repeatFrom = Duedate;
		try {
			repeatFrom = RepeatFrom.valueOf(repeatFromString);
		} catch (IllegalArgumentException exception) {
			// use default value
		}
		return repeatFrom;
	}
	
	/**
	 * Codes other than 0 and 1 fall back to Duedate.
	 */
	public static RepeatFrom getRepeatFrom(int value) {
		RepeatFrom repeatFrom = Duedate;
		for (RepeatFrom p : RepeatFrom.values())
			if (p.value() == value) {
				repeatFrom = p;
				break;
			}
		return repeatFrom;
	}
}
