/*
 * Trampoline activity that applies filters from its launch intent's data URI, then starts the task
 * list. It copies the list type, folder title and folder id into that intent, using 0 when no id
 * extra is present, and marks it as a widget click. It finishes itself right after, so it never
 * remains visible.
 */
package com.dg.gtd.android.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.helper.FilterHelper;
import com.dg.gtd.common.model.Folder;

public class LocationReminder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FilterHelper.setFilters(this, getIntent().getData(), null);

		Intent taskListIntent = new Intent(this, TaskList.class);
		taskListIntent.putExtra("TASKLIST_TYPE", getIntent().getStringExtra("TASKLIST_TYPE"));
		taskListIntent.putExtra(Folder.Column.TITLE.value(), getIntent().getStringExtra(Folder.Column.TITLE.value()));
		taskListIntent.putExtra(Folder.Column.ID.value(), getIntent().getLongExtra(Folder.Column.ID.value(), 0L));
		taskListIntent.putExtra("WIDGET_CLICK", true);
		// CLEAR_TOP closes any activities above an existing task list instance in its task.
		// NEW_TASK is set on this start alongside it.
		taskListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(taskListIntent);

		finish();
	}
}
