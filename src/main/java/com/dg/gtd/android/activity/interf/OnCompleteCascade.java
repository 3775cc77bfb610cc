/*
 * Declares a toggled callback that receives a task id and a parent id.
 */
package com.dg.gtd.android.activity.interf;

public interface OnCompleteCascade {
	void toggled(final Long taskId, final Long parentId);
}
