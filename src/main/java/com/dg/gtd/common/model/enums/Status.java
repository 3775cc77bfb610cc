/*
 * Task workflow states with codes 0 to 10, mapped back by getStatus.
 */
package com.dg.gtd.common.model.enums;

public enum Status implements BaseEnum {
	None(0),
	NextAction(1),
	Active(2),
	Planning(3),
	Delegated(4),
	Waiting(5),
	Hold(6),
	Postponed(7),
	Someday(8),
	Canceled(9),
	Reference(10);

	private int _statusValue;

	@Override
    public int value(){
        return _statusValue;
    }

	Status(int value) {
		_statusValue = value;
	}

	/**
	 * A code outside 0 to 10, e.g. 11, returns None rather than null, so callers always get a
	 * state.
	 */
	public static Status getStatus(int value) {
		Status status = Status.None;
		for (Status p : Status.values())
			if (p.value() == value) {
				status = p;
				break;
			}
		return status;
	}
}
