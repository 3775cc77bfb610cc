/*
 * Kinds of task list view. isChildIconNeeded decides from the last shown view type whether a child
 * icon is wanted.
 */
package com.dg.gtd.common.model.enums;

public enum TaskListType {
	ALL,
	HOTLIST,
	TODAY,
	STARRED,
	INBOX,
	COMPLETED,
	FOLDERS,	
	PROJECT,
	CHECKLIST,
	SEARCH,
	GOALS,
	PROJECTS,
	CHECKLISTS,
	OUTLINE,
	RECENTLY_ADDED,
	RECENTLY_MODIFIED,
	ACTIVE_ALARMS;

	/**
	 * Lists fifteen of the seventeen constants, so the result is true for every type except
	 * PROJECT and CHECKLIST; a null argument fails every == test and gives false.
	 */
	public static boolean isChildIconNeeded(TaskListType lastTaskListType) {
		return lastTaskListType == TaskListType.ALL || lastTaskListType == TaskListType.HOTLIST
				|| lastTaskListType == TaskListType.TODAY || lastTaskListType == TaskListType.STARRED
				|| lastTaskListType == TaskListType.INBOX || lastTaskListType == TaskListType.COMPLETED
				|| lastTaskListType == TaskListType.FOLDERS || lastTaskListType == TaskListType.SEARCH
				|| lastTaskListType == TaskListType.GOALS || lastTaskListType == TaskListType.PROJECTS
				|| lastTaskListType == TaskListType.CHECKLISTS || lastTaskListType == TaskListType.RECENTLY_ADDED
				|| lastTaskListType == TaskListType.RECENTLY_MODIFIED || lastTaskListType == TaskListType.OUTLINE
				|| lastTaskListType == TaskListType.ACTIVE_ALARMS;
	}
}
