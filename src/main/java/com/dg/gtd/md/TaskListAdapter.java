/*
 * Binds task rows from a database cursor into a list and, when grouping applies, splits them into
 * labelled groups by due, start or alarm date bucket or by priority. getItemViewType asks
 * isNewGroup whether a row's bucket differs from the previous row's, onCreateViewHolder then
 * inflates a header or plain row, and onBindViewHolder writes the matching bucket label into the
 * header. Settings read in loadPreferences (grouping, sort mode, hidden subtasks, completion
 * confirmation, immediate date save) steer all of these, so the constructor loads them before any
 * row is laid out. Two click listeners complete or reopen a task and open the date editor for a
 * row's task.
 */
package com.dg.gtd.md;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.activity.helper.TaskOverviewHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.SortMode;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;

public class TaskListAdapter extends AbstractTaskListAdapter {

	private static final int VIEW_TYPE_GROUP_START = 0;
	private static final int VIEW_TYPE_GROUP_CONT = 1;

	/**
	 * Two row types exist, so the count is the highest constant plus one; adding a type means
	 * raising this.
	 */
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_CONT + 1;

	private boolean mConfirmCompletion;

	private TaskOverviewHelper mTaskOverviewHelper;
	private LayoutInflater mInflater;

	private boolean listHeader;

	// Date - used for duedate calculation
	private long mToday = DateHelper.getToday().getTimeInMillis();
	/**
	 * Day boundaries for bucketing dates, captured at construction and recomputed together by
	 * refreshDayBoundaries once the current time reaches mTomorrow.
	 */
	private long mTomorrow = DateHelper.getBOD(1).getTimeInMillis();
	private long mSevenDays = DateHelper.getBOD(7).getTimeInMillis();
	private long mFourteenDays = DateHelper.getBOD(14).getTimeInMillis();
	private long mThirtyDays = DateHelper.getBOD(30).getTimeInMillis();

	private View.OnClickListener duedateListener;
	private TaskListType mTaskListType;

	/**
	 * Passed to the date editor as the flag_immediate extra.
	 */
	private boolean immediateSaveDate;
	/**
	 * When true, or in the projects list, project rows are bucketed by their own DUE_DATE instead
	 * of DUE_DATE_PROJECT.
	 */
	private boolean mHideSubtasks;

	private SortMode mSortMode;

	public TaskListAdapter(Context context, Cursor c, TaskDAOImpl taskDAO,
			TaskListType taskListType, boolean noDecore) {
		super(context, c, taskDAO, noDecore);

		mTaskListType = taskListType;
		mInflater = LayoutInflater.from(context);
		mTaskOverviewHelper = new TaskOverviewHelper(context, taskDAO, mTaskListType);

		// Must run before the listeners and view types are used, since grouping, sort mode and
		// confirmation all come from it.
		loadPreferences(context);

		cbListener = new View.OnClickListener() {

			public void onClick(View v) {
				mCb = (ImageView) v;

				// Both tags must be set on the checkbox view; completed is unboxed below, so a
				// missing tag throws a NullPointerException.
				Long taskId = (Long) v.getTag(R.id.tag_key_taskId);
				Long completed = (Long) v.getTag(R.id.tag_key_completed);

				// A completed value of 0 means the task is open: completing stamps it with the
				// current time, while reopening passes 0.
				long date = 0;
				if (completed == 0)
					date = Calendar.getInstance().getTimeInMillis();

				Task entry = mDao.findById(taskId);
				if (entry == null) {
					Toast.makeText(v.getContext(), R.string.msg_validation,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Completing passes a chain of checks, each ending the click: the hierarchy check
				// blocks it with a dialog, children lead to a cascade confirmation, and the
				// confirm setting leads to a plain confirmation; only when none applies is the
				// task completed here.
				if (completed == 0) {
					boolean b = mDao.hasHierarchyWithoutCompleted(taskId);
					if (b) {
						GuiHelper.createDialogCompleteNotAllowed(v
								.getContext()).show();
						return;
					} else {							
						
						// The child count is loaded from the DAO onto the entry before the check
						// below reads it.
						entry.setChildren(mDao.getChildrenCounter(entry.getId()));
						// does task has children?
						if (entry.getChildren() > 0) {
							// Ask for confirmation cascade complete
							GuiHelper.createDialogCompleteOnCascade(mContext,
									null, mDao, entry).show();
							return;
						}

						if (mConfirmCompletion) {
							GuiHelper.createDialogComplete(
									mContext, mDao, entry).show();
							return;
						}
						
						// With no dialog needed the task is completed directly; the host context
						// must implement OnCompleteCascade or the cast throws a
						// ClassCastException.
						TaskManager.completeOnCascade(mContext, mDao,
									new TaskNoteDAOImpl(
											mContext), entry);
						
						// refresh list
						((OnCompleteCascade) mContext).toggled(taskId, date);
						return;
					}
				}

				else {
					// Reopening has no checks; toggleComplete receives the date 0 set above.
					TaskNoteDAOImpl tNoteDAO = new TaskNoteDAOImpl(v
							.getContext());					
					TaskManager.toggleComplete(mContext, mDao,
							tNoteDAO, entry, date);					
					((OnCompleteCascade) mContext).toggled(taskId, date);
				}
			}
		};

		if (mContext != null) {
			duedateListener = new View.OnClickListener() {
				public void onClick(View v) {

					// Date taps are ignored while a bulk update runs.
					if (mIsBulkUpdating)
						return;

					Long taskId = (Long) v.getTag(R.id.tag_key_taskId);

					// mContext must be an Activity, since the result for request code 121 returns
					// to it; REQ_CODE carries the btn_duedate id.
					Intent intentDetail = new Intent(mContext,
							TaskDetailExt.class);
					intentDetail.putExtra(Task.Column.ID.value(), taskId);
					intentDetail.putExtra("REQ_CODE", R.id.btn_duedate);
					intentDetail.putExtra("flag_immediate", immediateSaveDate);
					((Activity) mContext).startActivityForResult(intentDetail,
							121);

				}
			};
		}

	}

	/**
	 * With grouping off every row is plain; otherwise the first row always starts a group and
	 * later rows do when their bucket differs from the previous row's.
	 */
	@Override
	public int getItemViewType(int position) {

		// delimiter for group header
		Cursor cur = (Cursor) getCursor();
		cur.moveToPosition(position);
		if (!isGroupHeaderAffected()) {
			return VIEW_TYPE_GROUP_CONT;
		}
		if (position == 0) {
			return VIEW_TYPE_GROUP_START;
		}
		if (isNewGroup(cur, position)) {
			return VIEW_TYPE_GROUP_START;
		} else {
			return VIEW_TYPE_GROUP_CONT;
		}
	}

	/**
	 * Computes the buckets of the current and previous rows from raw columns and compares them.
	 * Position must be at least 1, because the cursor steps to position - 1; it is moved back
	 * before returning so later reads see the current row.
	 */
	private boolean isNewGroup(Cursor cur, int position) {

		if (!isGroupHeaderAffected())
			return false;

		long comp, alarm, duedate;
		int priority, priorityPrev, type;

		priority = cur.getInt(cur
				.getColumnIndex(Task.Column.PRIORITY.value()));
		comp = cur.getLong(cur.getColumnIndex(Task.Column.COMPLETED.value()));

		// Get double required fields for
		// a) previous item
		// b) current item

		duedate = -1;
		// Alarm lists bucket by alarm time whatever the sort mode; this column choice must match
		// onBindViewHolder so each header sits exactly where its label changes.
		if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
			alarm = cur.getLong(cur.getColumnIndex(Task.Column.ALARM.value()));
			duedate = alarm;
		} else if (mSortMode == SortMode.duedate) {
			type = cur.getInt(cur.getColumnIndex(Task.Column.TYPE.value()));
			if (type == TaskType.PROJECT.value()) {
				if (mHideSubtasks || mTaskListType == TaskListType.PROJECTS)
					duedate = cur
							.getLong(cur.getColumnIndex(Task.Column.DUE_DATE
									.value()));
				else
					duedate = cur
							.getLong(cur.getColumnIndex(Task.Column.DUE_DATE_PROJECT
									.value()));
			} else {
				duedate = cur.getLong(cur.getColumnIndex(Task.Column.DUE_DATE
						.value()));
			}
		} else if (mSortMode == SortMode.startdate) {
			duedate = cur.getLong(cur.getColumnIndex(Task.Column.START_DATE
					.value()));
		}

		// Get double required fields for a) previous item
		cur.moveToPosition(position - 1);

		priorityPrev = cur.getInt(cur
				.getColumnIndex(Task.Column.PRIORITY.value()));
		long compPrev = cur.getLong(cur
				.getColumnIndex(Task.Column.COMPLETED.value()));

		long duedatePrev = -1;
		if (mTaskListType == TaskListType.ACTIVE_ALARMS)
			duedatePrev = cur.getLong(cur
					.getColumnIndex(Task.Column.ALARM.value()));
		else if (mSortMode == SortMode.duedate) {
			type = cur.getInt(cur.getColumnIndex(Task.Column.TYPE.value()));
			if (type == TaskType.PROJECT.value()) {
				if (mHideSubtasks || mTaskListType == TaskListType.PROJECTS)
					duedatePrev = cur.getLong(cur
							.getColumnIndex(Task.Column.DUE_DATE.value()));
				else
					duedatePrev = cur
							.getLong(cur.getColumnIndex(Task.Column.DUE_DATE_PROJECT
									.value()));
			} else {
				duedatePrev = cur.getLong(cur.getColumnIndex(Task.Column.DUE_DATE
						.value()));
			}
		} else if (mSortMode == SortMode.startdate) {
			duedatePrev = cur.getLong(cur.getColumnIndex(Task.Column.START_DATE
					.value()));
		}

		cur.moveToPosition(position);

		// For any other sort mode id and pid both stay -1, so no row after the first starts a
		// group.
		int id = -1, pid = -1;
		if (mTaskListType == TaskListType.ACTIVE_ALARMS
				|| mSortMode == SortMode.duedate
				|| mSortMode == SortMode.startdate) {
			id = getDueDateKind(duedate, comp);
			pid = getDueDateKind(duedatePrev, compPrev);
		} else if (mSortMode == SortMode.priority) {
			id = getPriorityKind(priority, comp);
			pid = getPriorityKind(priorityPrev, compPrev);
		}

		// Example: sorted by due date, a previous row due tomorrow gets the tomorrow label and a
		// current row dated after mTomorrow but not after mSevenDays gets next7days, so the
		// current row opens a new group.
		if (id != pid)
			return true;
		else
			return false;
	}

	/**
	 * Shared gate for getItemViewType and isNewGroup; when false every row uses the plain layout
	 * and no header is shown.
	 */
	private boolean isGroupHeaderAffected() {
		return listHeader
				&& !mTaskListType.equals(TaskListType.COMPLETED)
				&& !mTaskListType.equals(TaskListType.CHECKLIST)
				&& !mTaskListType.equals(TaskListType.RECENTLY_ADDED)
				&& !mTaskListType.equals(TaskListType.RECENTLY_MODIFIED)
				&& mSortMode != SortMode.alphabetical;
	}

	// viewtype: last = regular, first = separator
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		// inflate a new view and setup the view holder for future use
		View itemView;
		// Only the group-start type gets the layout with a header; every other type gets the plain
		// row.
		if (viewType == VIEW_TYPE_GROUP_START) {
			itemView = mInflater.inflate(R.layout.task_list_row_group,
					viewGroup, false);
		} else {
			itemView = mInflater.inflate(R.layout.task_list_row,
					viewGroup, false);
		}

		ViewHolder holder = new ViewHolder(itemView);
		return holder;
	}

	/**
	 * Sorts a date into a label bucket against the day boundaries, which are refreshed once the
	 * day has passed. The checks run from the latest bucket down, so each one only sees dates
	 * below the one before it.
	 */
	private int getDueDateKind(long duedate, long completed) {
		int kind = 0;
		refreshDayBoundaries();

		// Completed tasks form one bucket regardless of date.
		if (completed > 0)
			return R.string.completed;

		// A zero date means none is set; the label follows the sort mode, so an alarm list not
		// sorted by due date reads as no start date.
		if (duedate == 0) {
			if (mSortMode == SortMode.duedate)
				return R.string.noDuedate;
			else
				return R.string.noStartdate;
		}

		// The date is cut to midnight in the default time zone, e.g. 15:30 on a day becomes 00:00
		// that day, so every time within one day lands in the same bucket.
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(duedate);
		mCal.set(Calendar.HOUR_OF_DAY, 0);
		mCal.set(Calendar.MINUTE, 0);
		mCal.set(Calendar.SECOND, 0);
		mCal.set(Calendar.MILLISECOND, 0);
		duedate = mCal.getTimeInMillis();

		// Checked from the latest boundary down: a date after mSevenDays but not after
		// mFourteenDays gets next7_14days.
		if (duedate > mThirtyDays)
			return R.string.future;

		if (duedate > mFourteenDays)
			return R.string.next15_30days;

		if (duedate > mSevenDays)
			return R.string.next7_14days;

		if (duedate > mTomorrow)
			return R.string.next7days;

		if (duedate > mToday)
			return R.string.tomorrow;

		if (duedate == mToday)
			return R.string.today;

		// Past dates read as overdue under due-date sorting and as started otherwise, alarm lists
		// sorted another way included.
		if (duedate < mToday) {

			if (mSortMode == SortMode.duedate)
				return R.string.overdue;
			else
				return R.string.started;

		}

		return kind;
	}

	/**
	 * Keeps labels correct for an adapter that stays alive past midnight: once the current time
	 * reaches mTomorrow, every boundary is recomputed together.
	 */
	private void refreshDayBoundaries() {
		if (System.currentTimeMillis() >= mTomorrow) {
			mToday = DateHelper.getToday().getTimeInMillis();
			mTomorrow = DateHelper.getBOD(1).getTimeInMillis();
			mSevenDays = DateHelper.getBOD(7).getTimeInMillis();
			mFourteenDays = DateHelper.getBOD(14).getTimeInMillis();
			mThirtyDays = DateHelper.getBOD(30).getTimeInMillis();
		}
	}

	/**
	 * The bucket is the string resource named after the Priority constant, looked up at runtime;
	 * getIdentifier yields 0 when no such resource exists. Completed tasks share the completed
	 * bucket.
	 */
	private int getPriorityKind(int priority, long completed) {
		int kind = 0;

		if (completed > 0)
			return R.string.completed;

		Resources res = mContext.getResources();
		Priority prio = Priority.getPriority(priority);
		kind = res.getIdentifier(prio.name(), "string",
				mContext.getPackageName());

		return kind;
	}

	/**
	 * Re-reads every setting the adapter depends on, including the overview helper's. The sort
	 * mode is stored as a SortMode name with duedate as default, and valueOf throws
	 * IllegalArgumentException on an unknown name.
	 */
	public void loadPreferences(Context context) {

		SharedPreferences sharedPref = ApplUtility.getPreferences(mContext);
		String listHeaderKey = context.getString(R.string.key_pref_task_group);
		boolean newListHeader = sharedPref.getBoolean(listHeaderKey,
				Boolean.parseBoolean(context
						.getString(R.string.def_task_grouping)));
		listHeader = newListHeader;

		immediateSaveDate = sharedPref.getBoolean(
				context.getString(R.string.key_pref_immediate_calendar), false);

		mHideSubtasks = sharedPref.getBoolean(
				mContext.getString(R.string.key_pref_hide_subtask), true);

		this.mTaskOverviewHelper.loadPreferences(context);

		mConfirmCompletion = sharedPref
				.getBoolean(
						context.getString(R.string.key_pref_confirm_complete_task_from_list),
						Boolean.parseBoolean(context
								.getString(R.string.def_pref_confirm_complete_task_from_list)));

		// set sort mode
		mSortMode = SortMode.valueOf(sharedPref.getString(
				mContext.getString(R.string.key_pref_sort_mode),
				SortMode.duedate.name()));

	}

	/**
	 * The header label uses the same column choice as isNewGroup, taken here from the bound Task,
	 * so the text matches the group boundary.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, Cursor cursor, Task entry) {

		// Group Header
		if (holder.groupHeader != null) {

			if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
				holder.groupHeader.setText(getDueDateKind(entry.getAlarm(),
						entry.getCompleted()));
			} else if (mSortMode == SortMode.duedate) {
				if (entry.getType() == TaskType.PROJECT.value()) {
					if (mHideSubtasks || mTaskListType == TaskListType.PROJECTS)
						holder.groupHeader.setText(getDueDateKind(
								entry.getDueDate(), entry.getCompleted()));
					else
						holder.groupHeader.setText(getDueDateKind(
								entry.getDueDateProject(), entry.getCompleted()));
				} else {
					holder.groupHeader.setText(getDueDateKind(
							entry.getDueDate(), entry.getCompleted()));
				}
			} else if (mSortMode == SortMode.startdate) {
				holder.groupHeader.setText(getDueDateKind(
						entry.getStartDate(), entry.getCompleted()));
			} else if (mSortMode == SortMode.priority) {
				holder.groupHeader.setText(getPriorityKind(
						entry.getPriority(), entry.getCompleted()));
			}
		}

		// due date thumbnail
		Long taskId, duedate;
		// The id and the thumbnail date come from the cursor; project rows use DUE_DATE_PROJECT
		// here whatever mHideSubtasks says.
		taskId = cursor.getLong(cursor.getColumnIndex(Task.Column.ID
				.value()));

		if (mTaskListType == TaskListType.ACTIVE_ALARMS)
			duedate = cursor.getLong(cursor.getColumnIndex(Task.Column.ALARM
					.value()));
		else {
			if (entry.getType() == TaskType.PROJECT.value()) {
				duedate = cursor
						.getLong(cursor
								.getColumnIndex(Task.Column.DUE_DATE_PROJECT
										.value()));
			} else {
				duedate = cursor.getLong(cursor
						.getColumnIndex(Task.Column.DUE_DATE.value()));
			}
		}

		// Alarm rows get no date tap handler; the tags set here are what duedateListener reads
		// back.
		if (mContext != null && mTaskListType != TaskListType.ACTIVE_ALARMS) {
			holder.due_date.setOnClickListener(duedateListener);
			holder.due_date.setTag(R.id.tag_key_taskId, taskId);
			holder.due_date.setTag(R.id.tag_key_duedate, duedate);
		}

		// bind task list row
		mTaskOverviewHelper.bindTaskOverview(holder, entry, false, mBusy);
	}

}
