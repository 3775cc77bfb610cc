/*
 * Applies one change to a whole set of tasks, whose ids arrive in the starting intent, and leaves
 * as soon as that change is written. A "requestCode" intent extra chooses the layout: 2000 builds
 * the move view and 2001 builds the schedule view. The layout's onClick handlers send each tap to
 * a method that opens a dialog, and the dialog's callback writes to storage through the content
 * resolver or the task DAO. Each path then leaves through the back dispatcher, whose callback
 * broadcasts a widget update first. The flags computed while building the move view decide which
 * move operations do anything, while mHideUntilBean and mDialogId carry dialog state between a
 * dialog and its result callback.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.Constants;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.DialogCallbackBean;
import com.dg.gtd.android.helper.DialogCallbackIF;
import com.dg.gtd.android.helper.DurationBean;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.HideUntilBean;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.ModelCheckItemSet;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Activity to change some property of all selected tasks.
 * Started with requestCode 2000 (move operations) or 2001 (schedule operations).
 */
public class BulkUpdate extends AbstractFragmentActivity implements DialogCallbackIF {
	/**
	 * Log tag for the debug lines written by taskIdsToInClause and by delete.
	 */
	private static final String TAG = "BulkUpdate";
 
	
	/**
	 * Ids of the selected tasks, read once in onCreate and iterated by every operation; an id
	 * whose task no longer exists is skipped wherever findById returns null.
	 */
	private long[] mTaskIds;
	/**
	 * Holds the hide-until choice while the calendar is open, so the result callback can add the
	 * picked date to it before applying it.
	 */
	private HideUntilBean mHideUntilBean;
	/** true to show 24 hour time format, else false to show AM/PM format */
	private boolean h24;
	/** It holds the ID of the current Dialog on screen, so in the callback intercept the right ID. */
	private int mDialogId;
	/**
	 * A tag is stored inside a task's tag text as its id wrapped in TAG_PREFIX and TAG_SUFFIX, so
	 * the lookup for tag 1 uses the wrapped form and does not match the stored form of tag 12.
	 */
	static final String TAG_PREFIX = "|\u00AC";
	static final String TAG_SUFFIX = "|\u00AC";
	/**
	 * Set by prepareViewMove when at least one existing selected task has a parent;
	 * moveOutOfProject does nothing while it is false.
	 */
	boolean hasParent;
	/**
	 * Set when at least one existing selected task is of a simple type; moveToChecklist does
	 * nothing while it is false.
	 */
	boolean hasSimpleTaskOrItem;
	/**
	 * Set when at least one existing selected task is of a featured type; the folder, status,
	 * priority, context, goal and tag operations return at once while it is false. As a field it
	 * starts out false.
	 */
	boolean hasFeaturedTask;
	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity is started. Only the GivenDate branch of the hide-until dialog launches it; if
	 * the calendar is canceled, no task is changed and the activity stays open.
	 */
	final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					mHideUntilBean.hideUntil =
							result.getData().getLongExtra("KEY_CURR_DATE", 0);
					setHideUntil(mHideUntilBean);
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids are looked up under the name of the ID column enum constant, which the caller
		// must use as the key.
		mTaskIds = getIntent().getLongArrayExtra(Task.Column.ID.name());
		// The code is read from an extra rather than from a result request; a value other than
		// 2000 or 2001 builds neither view.
		int requestCode = getIntent().getIntExtra("requestCode", 0);
		switch (requestCode) {
			case 2000:
				prepareViewMove();
				break;
			case 2001:
				prepareViewSchedule();
				break;
		}
		// Registering with this activity as the lifecycle owner ties the callback to the
		// activity's lifetime.
		getOnBackPressedDispatcher().addCallback(BulkUpdate.this, callback);
	}

	/**
	 * Every exit runs through here, including the onBackPressed calls made after each operation,
	 * so widgets are refreshed once the tasks change. The callback disables itself before
	 * dispatching again; otherwise the second dispatch would reach this same callback instead of
	 * the default handling that finishes the activity.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			IntentUtils.sendBroadcastWidgetUpdate(getApplicationContext());
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};
	
	/**
	 * Reads every selected task once to set the three flags, then greys out the labels of
	 * operations that would not apply. The title is the move label followed by the count, for
	 * example "(3)" for three ids.
	 */
	private void prepareViewMove() {
		setContentView(R.layout.bulk_update_operations);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(String.format(getString(R.string.btn_move) + " (%s)",
				mTaskIds.length));
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		hasParent = false;
		hasSimpleTaskOrItem = false;
		// last existing task of the selection
		Task _task = null;
		// Tasks deleted since selection are ignored, so the flags describe only tasks that still
		// exist.
		for (long l : mTaskIds) {
			Task found = taskDAOImpl.findById(l);
			if (found != null) {
				if (found.getParent() > 0) {
					hasParent = true;
				}
				if (TaskType.isSimple(found.getType())) {
					hasSimpleTaskOrItem = true;
				}
				if (TaskType.isFeatured(found.getType())) {
					hasFeaturedTask = true;
				}
				_task = found;
			}
		}
		// The move-out label is switched to the checklist wording only when the last existing task
		// in the selection is a checklist item; the other tasks in the selection do not affect
		// that choice.
		if (hasParent) {
			if (_task != null
					&& _task.getType() == TaskType.CHECKLISTITEM.value()) {
				((ImageView) findViewById(R.id.drawable_move_out_of_project)).setImageResource(
						R.drawable.move_out_of_checklist);
				((TextView) findViewById(R.id.label_move_out_of_project)).setText(R.string.menu_move_out_of_checklist);
			}
		} else {
			((TextView) findViewById(R.id.label_move_out_of_project)).setTextColor(Color.GRAY);
		}
		if (!hasSimpleTaskOrItem) {
			((TextView) findViewById(R.id.label_move_to_checklist)).setTextColor(Color.GRAY);
		}
		if (!hasFeaturedTask) {
			((TextView) findViewById(R.id.label_folder)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_assign_to_status)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_priority)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_assign_to_context)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_assign_tag)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_remove_tag)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.label_assign_to_goal)).setTextColor(Color.GRAY);
		}
	}
	/**
	 * Builds the schedule view and reads the 24-hour preference used by the due time picker; when
	 * no preference is stored, the default comes from a boolean resource string.
	 */
	private void prepareViewSchedule(){
		setContentView(R.layout.bulk_schedule_operations);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(String.format(getString(R.string.btn_schedule) + " (%s)",
				mTaskIds.length));
		SharedPreferences prefs =
				ApplUtility.getPreferences(BulkUpdate.this);
		h24 = prefs.getBoolean(getString(R.string.key_pref_time_format),
				Boolean.parseBoolean(getString(R.string.def_use_24h_format)));
	}

	/**
	 Handler for all move view click events from onClick=
	 */
	public void clickHandlerMove(View v) {
		// Cancel goes through the back dispatcher too, so the widget broadcast also happens when
		// nothing was changed.
		if (v.getId() == R.id.btn_cancel) {
			getOnBackPressedDispatcher().onBackPressed();
		} else if (v.getId() == R.id.sel_move_to_folder) {
			// The tapped view is passed on so that its tag can hold the show-hidden toggle across
			// the dialog being reopened.
			moveToFolder(v);
		} else if (v.getId() == R.id.sel_move_to_project) {
			moveToProject();
		} else if (v.getId() == R.id.sel_move_to_checklist) {
			moveToChecklist();
		} else if (v.getId() == R.id.sel_move_out_of_project) {
			moveOutOfProject();
		} else if (v.getId() == R.id.sel_assign_to_status) {
			assignToStatus();
		} else if (v.getId() == R.id.sel_assign_to_context) {
			assignToContext(v);
		} else if (v.getId() == R.id.sel_assign_to_goal) {
			assignToGoal(v);
		} else if (v.getId() == R.id.sel_assign_to_priority) {
			assignToPriority();
		} else if (v.getId() == R.id.sel_add_tags) {
			chooseTags(TagOperation.ADD);
		} else if (v.getId() == R.id.sel_remove_tags) {
			chooseTags(TagOperation.REMOVE);
		} else if (v.getId() == R.id.btn_delete) {
			delete();
		}
	}

	/**
	 Handler for all schedule view click events from onClick=
	 */
	public void clickHandlerSchedule(View v) {
		// The picked date comes back in onActivityResult under request code 501.
		if (v.getId() == R.id.sel_duedate) {
			final Intent intent = new Intent(this, CalendarActivity.class);
			intent.putExtra("KEY_TITLE", BulkUpdate.this.getText(R.string.duedate));
			startActivityForResult(intent, 501);
		} else if (v.getId() == R.id.sel_duetime) {
			// Marks the time picker as open so that mTimeSetListener applies the picked time.
			mDialogId = 505;
			Calendar calendar = Calendar.getInstance();
			// The picker opens at the next full hour. Rolling HOUR stays within the same half of
			// the day, so 14:35 opens at 15:00 but 11:35 opens at 00:00.
			calendar.roll(Calendar.HOUR, true);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			TimePickerDialog timePickerDialog = new
					TimePickerDialog(this, mTimeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					h24);
			timePickerDialog.show();
		} else if (v.getId() == R.id.sel_remove_duetime) {
			// Removing due times is confirmed first; OK runs removeDueTime and then leaves, and
			// cancel keeps the activity open.
			new AlertDialog.Builder(BulkUpdate.this)
					.setMessage(R.string.msg_confirm)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(android.content.DialogInterface dialogInterface, int i) {
									removeDueTime();
									getOnBackPressedDispatcher().onBackPressed();
									dialogInterface.dismiss();
								}
							})
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(android.content.DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
					.create()
					.show();
		} else if (v.getId() == R.id.sel_duration) {
			// Dialog id 1 is what onClickDialogPositiveButton matches to send the chosen duration
			// to updateDuration.
			GuiHelper.createDialogDuration(this, 1, new DurationBean());
		} else if (v.getId() == R.id.sel_hide_until) {
			// A fresh bean per dialog starts at DontHide with hideUntilDue set; the row chosen
			// later overwrites the code.
			HideUntilBean hideUntilBean = new HideUntilBean();
			hideUntilBean.hideCode = HideUntil.DontHide.value();
			hideUntilBean.hideUntilDue = true;
			GuiHelper.createDialogHideUntil(this, hideUntilBean, true, new
					AdapterView.
							OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
							// Each row view's tag is the name of a HideUntil constant, which gives
							// the code to store.
							hideUntilBean.hideCode = HideUntil.valueOf((String) view.getTag()).value();
							mHideUntilBean = hideUntilBean;
							// Only GivenDate needs a date, so only that choice goes through the
							// calendar; any other choice is applied at once with hideUntil left at
							// the bean's value.
							if (mHideUntilBean.hideCode == HideUntil.GivenDate.value()) {
								Intent intent = new Intent(BulkUpdate.this, CalendarActivity.class);
								intent.putExtra("KEY_CURR_DATE", GuiHelper.getToday());
								intent.putExtra("KEY_TITLE", BulkUpdate.this.getText(R.string.hideUntil));
								mStartForResult.launch(intent);
							} else {
								setHideUntil(hideUntilBean);
							}
						}
					});
		}
	}

	/**
	 * Handles the result of the due date calendar (501) and of the context list (210).
	 * If the started activity was canceled, this activity is closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, for either request, closes this activity without changing anything.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 501:   //CalendarActivity due date
					// If the extra is missing, schedule receives 0.
					long result = data.getLongExtra("KEY_CURR_DATE", 0);
					schedule(result);
					// Reports success to the caller before leaving, since the due dates were
					// rewritten.
					setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(), BulkUpdate.this));
					getOnBackPressedDispatcher().onBackPressed();
					break;
				case 210:   //GtdContextList.edit
					// Returning from the context list reopens the context dialog, so contexts that
					// were just added or edited appear in it; the view is looked up again because
					// no view came with the result.
					assignToContext(findViewById(R.id.sel_assign_to_context));
					break;
			}
		} else {
			getOnBackPressedDispatcher().onBackPressed();
		}
	}



	/**
	 * Folder ids are written for every selected id through one content resolver update, so
	 * selected tasks that are not featured are moved as well once the flag lets the method run.
	 */
	private void moveToFolder(final View v) {
		if (!hasFeaturedTask) {
			return;
		}
		// Get an instance of the database access object
		FolderDAOImpl folderDAOImpl = new FolderDAOImpl(BulkUpdate.this);
		List<Folder> availFolders = null;
		// The view tag is a Boolean toggle; without a tag, only visible folders are listed.
		boolean showHidden = v.getTag() != null ? (Boolean) v.getTag() : false;
		if (showHidden) {
			availFolders = folderDAOImpl.findAll();
		} else {
			availFolders = folderDAOImpl.findAllVisible();
		}
		// close the database connection
		folderDAOImpl.destroy();
		// Make a "None (explicit)" entry
		Folder noneFolder = new Folder();
		noneFolder.setTitle(getString(R.string.none_explicit));
		// The none entry goes first, so dialog row 0 is that entry and row n maps to entities
		// index n.
		availFolders.add(0, noneFolder);
		ModelAdapter mAdapter = new ModelAdapter(BulkUpdate.this, new ArrayList(), availFolders);

		AlertDialog.Builder menu = new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.folders).setIcon(R.drawable.office_folders)
				.setCancelable(true);

		final List<Folder> entities = availFolders;
		final boolean showHiddenfinal = showHidden;
		// The neutral button flips the tag and calls this method again, which rebuilds the list
		// with or without hidden folders.
		menu.setNeutralButton(showHiddenfinal ? R.string.btn_filter_hidden : R.string.btn_show_hidden,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
						v.setTag(!showHiddenfinal);
						moveToFolder(v);
					}
				});
		menu.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// We do nothing and only terminate
				dialogInterface.cancel();
			}

		});
		menu.setAdapter(mAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						long toFolderId = entities.get(item).getId();
						ContentValues values = new ContentValues();
						values.put(Task.Column.FOLDER.value(), toFolderId);
						values.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
						// The where clause covers every id in mTaskIds, and MODIFIED is stamped
						// with the current time so the change counts as a new edit.
						getContentResolver().update(Constants.TASK_GENERIC_CONTENT_URI, values, taskIdsToWhereClause(), null);

						getOnBackPressedDispatcher().onBackPressed();
					}
				});

		//create the menu dialog and show it
		menu.create().show();
	}

	/**
	 * Unlike the other move operations, this one has no flag check and always offers the project
	 * list.
	 */
	private void moveToProject() {
		TaskType taskType = TaskType.PROJECT;

		String sourceStr = taskIdsToInClause(mTaskIds).toString();
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		long[] parentIds = taskDAOImpl.findParentByTaskId(sourceStr);

		// Parent ids come first and the selected ids follow; parents [5] and a selection of [8, 9]
		// give the list "5,8,9" as the include argument of findMoveIntoProjects.
		long[] mTaskIdsAndParents = new long[parentIds.length + mTaskIds.length];
		for (int i = 0; i < parentIds.length; i++) {
			mTaskIdsAndParents[i] = parentIds[i];
		}
		for (int i = 0; i < mTaskIds.length; i++) {
			mTaskIdsAndParents[parentIds.length + i] = mTaskIds[i];
		}
		String include = taskIdsToInClause(mTaskIdsAndParents).toString();
		List<Task> projects = taskDAOImpl.findMoveIntoProjects(taskType.value(), include);
		// The candidate list is narrowed once for each selected task, so only projects that pass
		// the filter for every task remain.
		for (long mTaskId : mTaskIds) {
			projects = TaskManager.filterMoveIntoProjects(taskDAOImpl, mTaskId, projects, false);
		}
		// Sorted by Task's natural order so the dialog rows and entities share one order.
		Collections.sort(projects);

		ModelAdapter mAdapter = new ModelAdapter(BulkUpdate.this, new ArrayList(), projects);

		final List<Task> entities = projects;
		new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.menu_move_to_project)
				.setIcon(R.drawable.icon_move)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// We do nothing and only terminate
						dialogInterface.cancel();
					}

				})
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						String toWhere = taskIdsToWhereClause();

						ContentValues values = new ContentValues();
						values.put(Task.Column.PARENT.value(),
								entities.get(item).getId());
						values.put(Task.Column.EXTERNAL_PARENT_ID.value(),
								entities.get(item).getExternalId());
						values.put(Task.Column.MODIFIED.value(), Calendar.getInstance()
								.getTimeInMillis());

						// Parent and external parent id are set for every selected id in one
						// update; the parent's due date is recomputed only after the
						// checklist-item conversion has also been written.
						getContentResolver().update(Constants.TASK_GENERIC_CONTENT_URI, values, toWhere, null);

						// Selected checklist items moved into a project are turned into plain
						// tasks.
						checklistitemToTask(toWhere);
						TaskManager.updateParentDuedateTransaction(taskDAOImpl,
								entities.get(item).getId());
						getOnBackPressedDispatcher().onBackPressed();
					}

				}).create()
				.show();
	}

	/**
	 * Only simple tasks are moved: the local mTaskIds array shadows the field, so the parent
	 * lookup, the candidate filter and the final update all use just the simple tasks.
	 */
	private void moveToChecklist() {
		if (!hasSimpleTaskOrItem) {
			return;
		}
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);

		List<Long> simpleTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isSimple(tmpTask.getType())) {
				simpleTaskIdList.add(mTaskId);
			}
		}
		// only the simple tasks of the selection are moved
		final long[] mTaskIds = new long[simpleTaskIdList.size()];
		for (int i = 0; i < simpleTaskIdList.size(); i++) {
			mTaskIds[i] = simpleTaskIdList.get(i);
		}
		TaskType taskType = TaskType.CHECKLIST;
		String sourceStr = taskIdsToInClause(mTaskIds).toString();

		long[] parentIds = taskDAOImpl.findParentByTaskId(sourceStr);

		// The combined list is built as in moveToProject, with parents first and the simple tasks
		// after them.
		long[] mTaskIdsAndParents = new long[parentIds.length + mTaskIds.length];
		for (int i = 0; i < parentIds.length; i++) {
			mTaskIdsAndParents[i] = parentIds[i];
		}
		for (int i = 0; i < mTaskIds.length; i++) {
			mTaskIdsAndParents[parentIds.length + i] = mTaskIds[i];
		}
		String include = taskIdsToInClause(mTaskIdsAndParents).toString();
		// The same candidate query as for projects is used, asked for the checklist type.
		List<Task> checklists = taskDAOImpl.findMoveIntoProjects(taskType.value(), include);
		for (long mTaskId : mTaskIds) {
			checklists = TaskManager.filterMoveIntoProjects(taskDAOImpl, mTaskId, checklists,
					false);
		}
		Collections.sort(checklists);

		ModelAdapter mAdapter = new ModelAdapter(BulkUpdate.this, new ArrayList(), checklists);

		final List<Task> entities = checklists;
		new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.menu_move_to_checklist)
				.setIcon(R.drawable.icon_move)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// We do nothing and only terminate
						dialogInterface.cancel();
					}

				})
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						long parentId = entities.get(item).getId();
						// Each task is converted and saved on its own through the DAO rather than
						// in one bulk update, because convertFromTaskToItem builds a new task
						// state for every task.
						for (long mTaskId : mTaskIds) {
							Task task = taskDAOImpl.findById(mTaskId);
							if (task == null) { // task deleted
								continue;
							}
							task = TaskManager.convertFromTaskToItem(task, parentId);
							taskDAOImpl.update(task);
						}
						getOnBackPressedDispatcher().onBackPressed();
							}

						}).create()
				.show();
	}

	/**
	 * The confirmation shows the label text, which prepareViewMove may have switched to the
	 * checklist wording.
	 */
	private void moveOutOfProject() {
		if (!hasParent) {
			return;
		}
		final TaskDAOImpl dao = new TaskDAOImpl(BulkUpdate.this);

		new AlertDialog.Builder(this)
				.setMessage(((TextView) findViewById(R.id.label_move_out_of_project)).getText())
				.setCancelable(true)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int item) {

						// The old parents are collected before the update clears them, so their
						// due dates can be recomputed afterwards; a parent shared by two tasks
						// appears twice in the list.
						List<Long> parentIdList = new ArrayList<Long>();
						for (long mTaskId : mTaskIds) {
							Task tmpTask = dao.findById(mTaskId);
							if (tmpTask != null) {
								parentIdList.add(tmpTask.getParent());
							}
						}

						String where = taskIdsToWhereClause();

						ContentValues values = new ContentValues();
						// Parent and external parent id both go to 0 for every selected id.
						values.put(Task.Column.PARENT.value(), 0);
						values.put(Task.Column.EXTERNAL_PARENT_ID.value(), 0);
						values.put(Task.Column.MODIFIED.value(), Calendar.getInstance()
								.getTimeInMillis());

						getContentResolver().update(Constants.TASK_GENERIC_CONTENT_URI, values, where, null);

						// Checklist items taken out of their checklist become plain tasks.
						checklistitemToTask(where);
						TaskManager.updateParentDuedateTransaction(dao, parentIdList);
						getOnBackPressedDispatcher().onBackPressed();
					}

				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();

					}

				})
				.create()
				.show();
	}

	/**
	 * Deletion is confirmed first; the cascade runs over all selected ids.
	 */
	private void delete() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.msg_bulk_deletion_title)
				.setMessage(R.string.msg_bulk_deletion)
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						TaskDAOImpl _taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
						TaskManager.deleteOnCascade(BulkUpdate.this, _taskDAOImpl, mTaskIds);
						Logger.d(TAG, "completed deleteOnCascade");
						// Reports success to the caller before leaving.
						setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(), BulkUpdate
						.this));
						getOnBackPressedDispatcher().onBackPressed();
					}

				}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();

			}

		})
				.create()
				.show();
	}

	/**
	 * Status is written only to the featured tasks among the selection, which are collected before
	 * the dialog opens.
	 */
	private void assignToStatus() {
		if (!hasFeaturedTask) {
			return;
		}
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}
		final long[] featuredTaskIds = new long[featuredTaskIdList.size()];
		for (int i = 0; i < featuredTaskIdList.size(); i++) {
			featuredTaskIds[i] = featuredTaskIdList.get(i);
		}

		EnumAdapter adapter = new EnumAdapter(BulkUpdate.this, null, Status.class, null);

		new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.status)
				.setIcon(R.drawable.status_dialog_icon)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Retrieve the selected status
						int newStatus = Status.values()[which].value();
						for (long mTaskId : featuredTaskIds) {
							Task task = taskDAOImpl.findById(mTaskId);
							if (task == null) { // task deleted
								continue;
							}
							task.setStatus(newStatus);
							taskDAOImpl.update(task);
						}
						getOnBackPressedDispatcher().onBackPressed();
					}

				}).create()
				.show();
	}

	/**
	 * Priority is handled like status: only featured tasks are updated, and the row index picks
	 * the Priority constant.
	 */
	private void assignToPriority() {
		if (!hasFeaturedTask) {
			return;
		}
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}
		final long[] featuredTaskIds = new long[featuredTaskIdList.size()];
		for (int i = 0; i < featuredTaskIdList.size(); i++) {
			featuredTaskIds[i] = featuredTaskIdList.get(i);
		}

		EnumAdapter adapter = new EnumAdapter(BulkUpdate.this, null, Priority.class, null);

		new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.priority)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Retrieve the selected priority
						int assignedPriority = Priority.values()[which].value();
						for (long mTaskId : featuredTaskIds) {
							Task task = taskDAOImpl.findById(mTaskId);
							if (task == null) { // task deleted
								continue;
							}
							task.setPriority(assignedPriority);
							taskDAOImpl.update(task);
						}
						getOnBackPressedDispatcher().onBackPressed();
					}

				}).create()
				.show();
	}

	/**
	 * Context is written only to featured tasks, and all contexts are listed; unlike folders and
	 * goals, this dialog has no hidden toggle.
	 */
	private void assignToContext(final View v) {
		if (!hasFeaturedTask) {
			return;
		}
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}
		final long[] featuredTaskIds = new long[featuredTaskIdList.size()];
		for (int i = 0; i < featuredTaskIdList.size(); i++) {
			featuredTaskIds[i] = featuredTaskIdList.get(i);
		}

		//Get an instance of the database access object
		ContextDAOImpl contextDAO = new ContextDAOImpl(BulkUpdate.this);
		List<GtdContext> availContexts = contextDAO.findAll();
		contextDAO.destroy();
		// Make a "None (explicit)" entry
		GtdContext noneContext = new GtdContext();
		noneContext.setTitle(getString(R.string.none_explicit));
		// The none entry is row 0, matching entities index 0.
		availContexts.add(0, noneContext);

		ModelAdapter mAdapter = new ModelAdapter(BulkUpdate.this, new ArrayList(), availContexts);
		final List<GtdContext> entities = availContexts;
				AlertDialog menu =
				new AlertDialog.Builder(BulkUpdate.this).setTitle(R.string
						.contexts)
						.setCancelable(true)
						.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new
								DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.cancel();
									}
								})
						.setPositiveButton(R.string.btn_edit, new
								DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

										final Intent intent = new Intent(BulkUpdate.this,
												GtdContextList.class);
										// The context list returns under request 210, and
										// onActivityResult then reopens this dialog; canceling
										// that list closes this activity instead.
										startActivityForResult(intent, 210);
										dialogInterface.cancel();
									}
								})
						.setAdapter(mAdapter,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int item) {
										// Retrieve the ID of the selected context
										long assignedContext = entities.get(item).getId();
										// Each featured task is loaded again at click time and
										// skipped if it was deleted in the meantime.
										for (long mTaskId : featuredTaskIds) {
											Task task = taskDAOImpl.findById(mTaskId);
											if (task == null) { // task deleted
												continue;
											}
											task.setContext(assignedContext);
											taskDAOImpl.update(task);
										}

										getOnBackPressedDispatcher().onBackPressed();
									}

								}).create();
						// The icon is set on the built dialog rather than on the builder.
						menu.
						setIcon(R.drawable.context_all);
		menu.show();

	}

	/**
	 * Goals work like folders, with a hidden toggle stored in the view tag, but only featured
	 * tasks are updated, one at a time through the DAO.
	 */
	private void assignToGoal(final View v) {
		if (!hasFeaturedTask) {
			return;
		}
		final TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}
		final long[] featuredTaskIds = new long[featuredTaskIdList.size()];
		for (int i = 0; i < featuredTaskIdList.size(); i++) {
			featuredTaskIds[i] = featuredTaskIdList.get(i);
		}

		// Get an instance of the database access object
		GoalDAOImpl goalDAOImpl = new GoalDAOImpl(BulkUpdate.this);
		boolean showHidden = v.getTag() != null ? (Boolean) v.getTag() : false;
		List<Goal> availGoals;
		if (showHidden) {
			availGoals = goalDAOImpl.findAll();
		} else {
			availGoals = goalDAOImpl.findAllVisible();
		}
		// close the database connection
		goalDAOImpl.destroy();
		// Make a "None (explicit)" entry
		Goal noneGoal = new Goal();
		noneGoal.setTitle(getString(R.string.none_explicit));
		availGoals.add(0, noneGoal);

		ModelAdapter mAdapter = new ModelAdapter(BulkUpdate.this, new ArrayList(), availGoals);

		AlertDialog.Builder menu = new AlertDialog.Builder(BulkUpdate.this)
				.setTitle(R.string.goals).setIcon(R.drawable.target)
				.setCancelable(true);

		final List<Goal> entities = availGoals;
		final boolean showHiddenfinal = showHidden;
		// Flips the view tag and rebuilds the dialog with or without hidden goals.
		menu.setNeutralButton(showHiddenfinal ? R.string.btn_filter_hidden : R.string.btn_show_hidden,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
						v.setTag(!showHiddenfinal);
						assignToGoal(v);
					}
				});

		menu.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// We do nothing and only terminate
				dialogInterface.cancel();
			}

		});
		menu.setAdapter(mAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						// Retrieve the ID of the selected goal
						long assignedGoal = entities.get(item).getId();
						for (long mTaskId : featuredTaskIds) {
							Task task = taskDAOImpl.findById(mTaskId);
							if (task == null) { // task deleted
								continue;
							}
							task.setGoal(assignedGoal);
							taskDAOImpl.update(task);
						}

						getOnBackPressedDispatcher().onBackPressed();
					}

				}).create().show();
	}

	/**
	 * Wraps the id list for the whole selection in an IN condition on _id; ids 4 and 7 give "_id
	 * IN(4,7)".
	 */
	private String taskIdsToWhereClause() {
		StringBuilder sb = taskIdsToInClause(mTaskIds);
		sb.insert(0, "_id IN(");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Joins the ids with commas and no spaces, for example [5, 8] gives "5,8", and writes the
	 * result to the debug log; an empty array gives an empty builder.
	 */
	private StringBuilder taskIdsToInClause(long[] taskIds) {
		StringBuilder sb = new StringBuilder();
		for (long mTaskId : taskIds) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(mTaskId);
		}
		Logger.d(TAG, "In clause: " + sb.toString());
		return sb;
	}

	/**
	 * Adds a condition on the checklist item type to the given clause, so only those rows are
	 * changed.
	 */
	private void checklistitemToTask(String where) {
		// Checklist items among the given tasks become plain tasks with low priority
		ContentValues values = new ContentValues();
		values.put(Task.Column.TYPE.value(), TaskType.TASK.value());
		values.put(Task.Column.PRIORITY.value(), Priority.LOW.value());
		values.put(Task.Column.MODIFIED.value(), Calendar.getInstance()
				.getTimeInMillis());

		getContentResolver().update(Constants.TASK_GENERIC_CONTENT_URI, values, where + "AND type = "
				+ TaskType.CHECKLISTITEM.value(), null);
	}

	/**
	 * The checked array of modCis is updated in place as boxes are ticked; OK collects the ids at
	 * the checked positions, for example checks [false, true, true] over ids [3, 8, 11] give [8,
	 * 11], then adds or removes them.
	 */
	private void chooseTags(final TagOperation mode) {
		if (!hasFeaturedTask) {
			return;
		}
		final List<Long> selectedTags = new ArrayList<Long>();
		final ModelCheckItemSet modCis = getTagCheckItemSet();
		AlertDialog menu = new AlertDialog.Builder(BulkUpdate.this, GuiHelper.getDialogTheme(BulkUpdate.this))
				.setTitle(R.string.tags)
				.setIcon(R.drawable.tag_any)
				.setMultiChoiceItems(modCis.getItems(), modCis.getCheckedItems(), new
						DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
								// The shared array is written by hand so that the OK handler can
								// read the final state of the checkboxes.
								modCis.getCheckedItems()[which] = isChecked;
							}
						}).setPositiveButton(R.string.btn_ok, new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								for (int i = 0; i < modCis.getCheckedItems().length; i++) {
									if (modCis.getCheckedItems()[i]) {
										selectedTags.add((Long) modCis.getItemsPosition().get(i));
									}
								}

								switch (mode) {
									case ADD:
										addTags(selectedTags);
										break;
									case REMOVE:
										removeTags(selectedTags);
										break;
									default:
										//nothing
								}
							}
						}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new
						DialogInterface.OnClickListener() {
							// Closing leaves the activity open and changes no tags.
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// We do nothing and only terminate
							}
						}).
				create();

		menu.show();
	}

	/** Titles and ids of all tags, none of them checked */
	private ModelCheckItemSet getTagCheckItemSet() {
		// Index i of items holds tag i's title and index i of itemsPosition holds its id; the
		// checked array starts all false.
		List<String> items = new ArrayList<String>();
		List<Long> itemsPosition = new ArrayList<Long>();
		TagDAOImpl tagDAOImpl = new TagDAOImpl(BulkUpdate.this);
		List<Tag> tags = tagDAOImpl.findAll();
		tagDAOImpl.destroy();
		Tag tmpTag;
		for (int i = 0; i < tags.size(); i++) {
			tmpTag = tags.get(i);
			items.add(tmpTag.getTitle());
			itemsPosition.add(i, tmpTag.getId());
		}

		boolean[] checkedItems = new boolean[items.size()];

		ModelCheckItemSet modCis = new ModelCheckItemSet(items, checkedItems, itemsPosition);
		return modCis;
	}

	/**
	 * Each chosen tag is appended in its wrapped form unless the task already holds it, so running
	 * this twice adds nothing the second time; a task is saved only if at least one tag was added.
	 */
	private void addTags(List<Long> selectedTags) {
		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}
		for (long mTaskId : featuredTaskIdList) {
			Task task = taskDAOImpl.findById(mTaskId);
			if (task == null) { // task deleted
				continue;
			}
			boolean updated = false;
			for (Long tagPos : selectedTags) {
				// Tag 8 becomes TAG_PREFIX + "8" + TAG_SUFFIX before it is compared.
				String tagStr = TAG_PREFIX + tagPos.toString() + TAG_SUFFIX;
				if (!task.getTag().contains(tagStr)) {
					task.setTag(task.getTag() + tagStr);
					updated = true;
				}
			}
			if (updated) taskDAOImpl.update(task);
		}

		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Removal deletes every occurrence of the wrapped form of each chosen tag; a task is saved
	 * only if something was removed.
	 */
	private void removeTags(List<Long> selectedTags) {
		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		List<Long> featuredTaskIdList = new ArrayList<>();
		Task tmpTask = null;
		for (long mTaskId : mTaskIds) {
			tmpTask = taskDAOImpl.findById(mTaskId);
			if ((tmpTask != null) && TaskType.isFeatured(tmpTask.getType())) {
				featuredTaskIdList.add(mTaskId);
			}
		}

		for (long mTaskId : featuredTaskIdList) {
			Task task = taskDAOImpl.findById(mTaskId);
			if (task == null) { // task deleted
				continue;
			}
			boolean updated = false;
			for (Long tagPos : selectedTags) {
				String tagStr = TAG_PREFIX + tagPos.toString() + TAG_SUFFIX;
				if (task.getTag().contains(tagStr)) {
					task.setTag(task.getTag().replace(tagStr, ""));
					updated = true;
				}
			}
			if (updated) taskDAOImpl.update(task);
		}

		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Sets the given due date on all selected tasks.
	 * Projects start from their project due date.
	 *
	 * @param dueDate to set
	 */
	private void schedule(long dueDate) {
		// Each task is loaded twice: task is modified and origin stays as the stored state, so
		// persistTaskChange gets both the new and the old version.
		TaskManager manager = new TaskManager();
		Calendar duedate = Calendar.getInstance();

		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		for (long mTaskId : mTaskIds) {
			Task task = taskDAOImpl.findById(mTaskId);
			if (task == null) { // task deleted
				continue;
			}
			Task origin = taskDAOImpl.findById(mTaskId);
			// For projects, both copies start from the project due date, so the change is measured
			// against that date.
			if (task.getType() == TaskType.PROJECT.value()) {
				task.setDueDate(task.getDueDateProject());
				origin.setDueDate(origin.getDueDateProject());
			}
			// The shared Calendar is reset to the chosen date on every pass, so each task gets
			// that date whatever happened to the Calendar while handling the previous task.
			duedate.setTimeInMillis(dueDate);
			// A task is persisted only when setDueDate reports a change.
			if (manager.setDueDate(task, duedate)) {
				TaskManager.persistTaskChange(this, taskDAOImpl, task, origin, false);
			}
		}
	}

	/**
	 Implementation of the callback method to be invoked when the positive button of a dialog is
	 * clicked.
	 * @param dialogId type of the dialog, 1 for the duration dialog
	 * @param gtdCallbackBean Bean with return values
	 */
	@Override
	public void onClickDialogPositiveButton(int dialogId, DialogCallbackBean gtdCallbackBean) {
		// Only dialog id 1, the duration dialog, is handled; other ids are ignored.
		switch (dialogId) {
			case 1:
				updateDuration((DurationBean) gtdCallbackBean);
				break;
			default:
		}

	}

	/**
	 * Sets the duration chosen in the duration dialog on all selected tasks
	 */
	private void updateDuration(DurationBean gtdCallbackBean) {
		// Duration follows the same load-twice pattern as schedule, and a task is persisted only
		// when setDuration reports a change.
		TaskManager manager = new TaskManager();

		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		for (long mTaskId : mTaskIds) {
			Task task = taskDAOImpl.findById(mTaskId);
			if (task == null) { // task deleted
				continue;
			}
			Task origin = taskDAOImpl.findById(mTaskId);
			if (task.getType() == TaskType.PROJECT.value()) {
				task.setDueDate(task.getDueDateProject());
				origin.setDueDate(origin.getDueDateProject());
			}
			if (manager.setDuration(task, gtdCallbackBean.duration)) {
				TaskManager.persistTaskChange(this, taskDAOImpl, task, origin, false);
			}
		}
		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Leaving the activity is done by the confirmation's OK handler, not by this method.
	 */
	private void removeDueTime() {
		Calendar duedate = Calendar.getInstance();

		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		for (long mTaskId : mTaskIds) {
			Task task = taskDAOImpl.findById(mTaskId);
			if (task == null) { // task deleted
				continue;
			}
			Task origin = taskDAOImpl.findById(mTaskId);
			if (task.getType() == TaskType.PROJECT.value()) {
				task.setDueDate(task.getDueDateProject());
				origin.setDueDate(origin.getDueDateProject());
			}
			// Only tasks with a due date and a set due time change; a due date at 14:30 becomes
			// 00:00 on the same day.
			if ((task.getDueDate() > 0) && task.isDueTimeSet()) {
				duedate.setTimeInMillis(task.getDueDate());
				duedate.set(Calendar.HOUR_OF_DAY, 0);
				duedate.set(Calendar.MINUTE, 0);
				duedate.set(Calendar.SECOND, 0);
				duedate.set(Calendar.MILLISECOND, 0);
				//Reset due date to reset HOUR and MINUTE
				task.setDueDate(duedate.getTimeInMillis());
				task.setDueTimeSet(false);
				// Reminders whose value is at most that of ThirtyDays are cleared once the time is
				// removed.
				if (task.getReminder() <= Reminder.ThirtyDays.value()) {
					task.setReminder(Reminder.None.value());
				}
				TaskManager.persistTaskChange(this, taskDAOImpl, task, origin, false);
			}
		}
	}

	/** Invoked from the time picker opened by the due time entry of the schedule view */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// The picked time is applied only when the due time entry opened the picker;
					// the activity is left afterwards in any case.
					if (mDialogId == 505) {
						Calendar duetime = Calendar.getInstance();
						duetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
						duetime.set(Calendar.MINUTE, minute);
						duetime.set(Calendar.SECOND, 0);
						duetime.set(Calendar.MILLISECOND, 0);

						//Update Task
						TaskDAOImpl taskDAOImpl = new TaskDAOImpl(BulkUpdate.this);
						for (long mTaskId : mTaskIds) {
							Task task = taskDAOImpl.findById(mTaskId);
							if (task == null) { // task deleted
								continue;
							}
							Task origin = taskDAOImpl.findById(mTaskId);
							if (task.getType() == TaskType.PROJECT.value()) {
								task.setDueDate(task.getDueDateProject());
								origin.setDueDate(origin.getDueDateProject());
							}
							// Tasks without a due date get no time. Only hour and minute are
							// replaced, so a due date on day D at 00:00 with 9:15 picked becomes D
							// at 09:15.
							if (task.getDueDate() > 0) {
								Calendar duedate = Calendar.getInstance();
								duedate.setTimeInMillis(task.getDueDate());
								duedate.set(Calendar.HOUR_OF_DAY, duetime.get(Calendar
										.HOUR_OF_DAY));
								duedate.set(Calendar.MINUTE, duetime.get(Calendar.MINUTE));

								task.setDueDate(duedate.getTimeInMillis());
								// Marks the time as explicitly set, which removeDueTime checks
								// later.
								task.setDueTimeSet(true);
								TaskManager.persistTaskChange(
										BulkUpdate.this, taskDAOImpl, task, origin, false);

							}
						}

					}
					getOnBackPressedDispatcher().onBackPressed();
				}
			};

	/**
	 * Sets the hide until code on the selected tasks
	 */
	private void setHideUntil(HideUntilBean bean) {
		//Update Task
		TaskDAOImpl taskDAOImpl = new TaskDAOImpl(this);
		// All tasks are updated in one transaction. endTransaction runs in finally, so the
		// transaction is always closed, and it is marked successful only after the loop finishes
		// without throwing.
		taskDAOImpl.beginTransaction();
		try {
			for (long mTaskId : mTaskIds) {
				Task task = taskDAOImpl.findById(mTaskId);
				if (task == null) { // task deleted
					continue;
				}
				Task origin = taskDAOImpl.findById(mTaskId);
				// Only featured tasks get the hide code and date; origin is passed so
				// TaskManager.setHideUntil can work from the stored values.
				if (TaskType.isFeatured(task.getType())) {
					task.setHide(bean.hideCode);
					task.setHideUntil(bean.hideUntil);
					TaskManager.setHideUntil(task, origin);
					TaskManager.update(this, taskDAOImpl, task, true, false);
				}
			}
			taskDAOImpl.setTransactionSuccessful();
		} finally {
			taskDAOImpl.endTransaction();
		}
		// Leaving happens after the transaction has ended.
		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Tells the OK handler of chooseTags whether the checked tags go to addTags or removeTags.
	 */
	enum TagOperation {
		ADD,
		REMOVE
	}
}
