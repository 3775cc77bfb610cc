/*
 * Abstract ListActivity base for task lists that defines only a log tag.
 */
package com.dg.gtd.android.activity;

import android.app.ListActivity;

public abstract class AbstractTaskList extends ListActivity {

	@SuppressWarnings("unused")
	private static final String TAG = AbstractTaskList.class.getSimpleName();
}
