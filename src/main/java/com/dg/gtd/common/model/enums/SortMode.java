/*
 * Orders in which a task list can be sorted.
 */
package com.dg.gtd.common.model.enums;

public enum SortMode {
	duedate,
	startdate,
	priority,
	alphabetical
	
}
