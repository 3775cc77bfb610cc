/*
 * Goal horizons with integer codes 0 to 2, read back by getGoalLevel.
 */
package com.dg.gtd.common.model.enums;

public enum GoalLevel implements BaseEnum {
	Lifelong(0),
	LongTerm(1),
	ShortTerm(2);

	private int mValue;

	@Override
    public int value() {
        return mValue;
    }

	GoalLevel(int value) {
		mValue = value;
	}

	/**
	 * An unmatched code keeps the Lifelong default, e.g. 5 gives Lifelong.
	 */
	public static GoalLevel getGoalLevel(int value) {
		GoalLevel goalLevel = Lifelong;
		for (GoalLevel p : GoalLevel.values())
			if (p.value() == value) {
				goalLevel = p;
				break;
			}
		return goalLevel;
	}
}
