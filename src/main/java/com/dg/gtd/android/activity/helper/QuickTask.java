package com.dg.gtd.android.activity.helper;

import com.dg.gtd.common.model.Task;

/**
 * Implemented by screens that offer quick task entry.
 */
public interface QuickTask {

	void onQuickAddTaskExecuted();

	/**
	 * Returns a template for a new task.
	 */
	Task getTaskTemplate();
}
