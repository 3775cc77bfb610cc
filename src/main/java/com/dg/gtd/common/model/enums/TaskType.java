/*
 * Task kinds with integer codes and string keys, plus static tests that group them. The int
 * overloads first map the code through getTaskType, so the two forms of each test always agree.
 */
package com.dg.gtd.common.model.enums;

public enum TaskType implements BaseEnum {
	
	TASK(0, "task_type_normal"),
	PROJECT(1, "task_type_project"),
	CHECKLIST(2, "task_type_checklist"),
	CHECKLISTITEM(3, "task_type_checklist_item"),
	NOTE(4, "task_type_note"),
	CALL(5, "task_type_call"),
	EMAIL(6, "task_type_email"),
	SMS(7, "task_type_sms"),
	RETURN_CALL(8, "task_type_return_call");
	
	private int mValue;
	private String mResId;

	@Override
    public int value() {
        return mValue;
    }

    public String resId(){
    	return mResId;
    }

	TaskType(int value, String resId) {
		mValue = value;
		mResId = resId;
	}

	/**
	 * An unknown code such as 42 gives TASK, so isSimple(42) and isFeatured(42) are both true.
	 */
	public static TaskType getTaskType(int value) {
		TaskType taskType = TASK;
		for (TaskType p : TaskType.values())
			if (p.value() == value) {
				taskType = p;
				break;
			}
		return taskType;
	}

	/**
	 * Only a plain task or a checklist item counts as simple.
	 */
	public static boolean isSimple(TaskType taskType) {
		return taskType == TASK || taskType == CHECKLISTITEM;
	}

	public static boolean isSimple(int taskType) {
		return isSimple(getTaskType(taskType));
	}

	/**
	 * True for every kind except CHECKLISTITEM and NOTE.
	 */
	public static boolean isFeatured(TaskType taskType) {
		return taskType != CHECKLISTITEM && taskType != NOTE;
	}

	public static boolean isFeatured(int taskType) {
		return isFeatured(getTaskType(taskType));
	}

	/**
	 * Only projects and checklists hold child items.
	 */
	public static boolean hasHierarchyFeature(TaskType taskType) {
		return taskType == PROJECT || taskType == CHECKLIST;
	}

	public static boolean hasHierarchyFeature(int taskType) {
		return hasHierarchyFeature(getTaskType(taskType));
	}

	/**
	 * Compares the raw code with those of CALL, RETURN_CALL, EMAIL and SMS (5 to 8), without
	 * mapping through getTaskType, so an unknown code gives false.
	 */
	public static boolean isContact(int taskType) {
		return taskType == CALL.value() || taskType == RETURN_CALL.value()
				|| taskType == EMAIL.value() || taskType == SMS.value();
	}

	/**
	 * Tests the same four contact codes as isContact, so both give the same result for every
	 * input.
	 */
	public static boolean isKnownContact(int taskType) {
		return taskType == CALL.value() || taskType == RETURN_CALL.value() || taskType == EMAIL.value()
				|| taskType == SMS.value();
	}

}
