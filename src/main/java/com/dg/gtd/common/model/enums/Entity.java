/*
 * Kinds of stored record, as plain constants without extra data.
 */
package com.dg.gtd.common.model.enums;

public enum Entity {
	
	TASK,
	CONTEXT,
	GOAL,
	FOLDER,
	TAG,
	TASKNOTE,
	NOTEBOOK,
    
}
