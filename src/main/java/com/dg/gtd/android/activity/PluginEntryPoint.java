/*
 * Dispatches external actions on a task, reading the URI's second path segment as a task id and
 * loading the task with TaskDAOImpl. When a task is found, the view and edit actions start the
 * matching screen and finish. The complete and delete actions instead run TaskController's cascade
 * with onDismiss, which finishes the activity when called. Without a task, only the insert and
 * hotlist actions open a screen, and anything else just finishes.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.controller.TaskController;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

public class PluginEntryPoint extends Activity implements OnCompleteCascade {

	static final String TAG = PluginEntryPoint.class.getSimpleName();

	private Task mTask;
	private TaskDAOImpl mDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the dialog style applies from the start.
		super.setTheme(GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark_Dialog : R.style.DGThemeLight_Dialog);
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();

		Uri uri = getIntent().getData();
		// For example, a path of tasks/42 gives id 42. The DAO is created only here, so mDao stays
		// null when no id is given, which onDestroy checks.
		if (uri != null && uri.getPathSegments().size() > 1) {
			String id = uri.getPathSegments().get(1);
			if (id != null) {
				mDao = new TaskDAOImpl(this);
				mTask = mDao.findById(Long.valueOf(id));
			}
		}
		
		if (mTask != null) {
			if ("com.dg.gtd.android.activity.ACTION_VIEW".equals(action)) {
				Intent intent;
				// Projects and checklists open as task lists, and other types open the screen
				// class that TaskManager maps the type to.
				if (mTask.getType() == TaskType.PROJECT.value()) {
					intent = new Intent(this, TaskList.class);
					intent.putExtra("TASKLIST_TYPE",
							TaskListType.PROJECT.name());
					intent.putExtra(Task.Column.ID.name(), mTask.getId());
					intent.putExtra("WIDGET_CLICK", true);
					startActivity(intent);
				} else if (mTask.getType() == TaskType.CHECKLIST.value()) {
					intent = new Intent(this, TaskList.class);
					intent.putExtra("TASKLIST_TYPE",
							TaskListType.CHECKLIST.name());
					intent.putExtra(Task.Column.ID.name(), mTask.getId());
					intent.putExtra("WIDGET_CLICK", true);
					startActivity(intent);
				} else {
					intent = new Intent(this, TaskManager.getClass(mTask
							.getType()));
					intent.putExtra(Task.Column.ID.value(), mTask.getId());
					startActivity(intent);
				}
				finish();
			} else if ("com.dg.gtd.android.activity.ACTION_EDIT".equals(action)) {
				Intent intent;
				intent = new Intent(this, TaskManager.getClass(mTask.getType()));
				intent.putExtra(Task.Column.ID.value(), mTask.getId());
				startActivity(intent);
				finish();
			} else if ("com.dg.gtd.android.activity.ACTION_COMPLETE".equals(action)) {
				// A preference, defaulting to a string resource, decides whether completion asks
				// for confirmation. No finish is called here; onDismiss is passed in and finishes
				// when called.
				SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean doConfirm = mPreferences.getBoolean(getString(R.string.key_pref_confirm_complete_task_from_reminder), Boolean.parseBoolean(getString(R.string.def_pref_confirm_complete_task_from_reminder)));
				TaskController.completeOnCascade(this, mDao, mTask, true, onDismiss, doConfirm);
			} else if ("com.dg.gtd.android.activity.ACTION_DELETE".equals(action)) {
				TaskController.deleteOnCascade(this, mDao, mTask, false, onDismiss);
			} else
				finish();
		} else if ("com.dg.gtd.android.activity.ACTION_INSERT".equals(action)) {
			Intent intent = new Intent(this, TaskDetailExt.class);
			intent.putExtra("flag_skip_task_type_choice", true);
			// getLongExtra defaults to 0, so a due date is forwarded only when a positive one was
			// given.
			Long dueDate = getIntent().getLongExtra(Task.Column.DUE_DATE.value(), 0L);
			if (dueDate != null && dueDate > 0)
				intent.putExtra(Task.Column.DUE_DATE.value(), dueDate);
			startActivity(intent);
			finish();
		} else if ("com.dg.gtd.android.activity.ACTION_VIEW_HOTLIST".equals(action)) {
			Intent intent = new Intent(this, Welcome.class);
			intent.putExtra("WIDGET_BADGE_CLICK", true);
			startActivity(intent);
			finish();
		} else
			finish();
	}

	@Override
	protected void onDestroy() {
		if (mDao != null) {
			mDao.destroy();
			mDao = null;
		}
		super.onDestroy();
	}

	/**
	 * Passed to the cascade operations so the activity closes when their dialog is dismissed.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			Logger.d(TAG, "on dialog dismiss");
			finish();
		}
	};

	@Override
	public void toggled(Long entityId, Long now) {

	}
}
