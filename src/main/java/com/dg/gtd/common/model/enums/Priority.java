/*
 * Task priorities whose codes run from 3 for TOP down to -1 for None.
 */
package com.dg.gtd.common.model.enums;

public enum Priority implements BaseEnum {
	TOP(3),
	HIGH(2),
	MED(1),
	LOW(0),
	None(-1);

	private int _value;

	@Override
    public int value() {
        return _value;
    }

	Priority(int value) {
		_value = value;
	}

	/**
	 * Any code outside -1 to 3, e.g. 7, yields None.
	 */
	public static Priority getPriority(int value) {
		Priority priority = Priority.None;
		for (Priority p : Priority.values())
			if (p.value() == value) {
				priority = p;
				break;
			}
		return priority;
	}
}
