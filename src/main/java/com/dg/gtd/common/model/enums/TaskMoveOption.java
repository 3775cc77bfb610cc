/*
 * Move and switch actions for a task, each with an integer code and a string key. It has value()
 * but does not implement BaseEnum.
 */
package com.dg.gtd.common.model.enums;

public enum TaskMoveOption {
	
	SWITCH_TO_PROJECT(0, "menu_switch_to_project"),
	SWITCH_TO_CHECKLIST(1, "menu_switch_to_checklist"),
	MOVE_OUT(2, "menu_move_out"),
	MOVE_OUT_PROJECT(3, "menu_move_out_of_project"),
	MOVE_OUT_CHECKLIST(4, "menu_move_out_of_checklist"),
	MOVE_TO_PROJECT(5, "menu_move_to_project"),
	MOVE_TO_CHECKLIST(6, "menu_move_to_checklist");

	private int mValue;
	private String mResId;

    public int value() {
        return mValue;
    }

    public String resId(){
        return mResId;
    }

	TaskMoveOption(int value, String resId) {
		mValue = value;
		mResId=resId;
	}

	/**
	 * Unknown codes, e.g. 9, give MOVE_OUT, not the first constant.
	 */
	public static TaskMoveOption getTaskType(int value) {
		TaskMoveOption moveOption = MOVE_OUT;
		for (TaskMoveOption p : TaskMoveOption.values())
			if (p.value() == value) {
				moveOption = p;
				break;
			}
		return moveOption;
	}
	
}
