/*
 * Binds task rows from a database cursor to list views and can group them under headers. Each
 * row's group is a bucket label: completed, a date range for the alarm, due date or start date, or
 * its priority, chosen from the list type and the stored sort mode. getItemViewType and newView
 * give a row the header layout when its bucket differs from the previous row's, and bindView fills
 * in the header text and passes the rest of the row to TaskOverviewHelper. Preferences loaded in
 * the constructor set grouping, sort mode and completion confirmation. Two click listeners
 * complete or reopen a task and open its due date editor.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TaskListAdapter extends AbstractListCursorAdapter {

    // *****************************************************************//
    // *************************** LOGGING *****************************//
    // *****************************************************************//

    static String TAG = "TaskListAdapter";

    /**
     * Android requires getItemViewType to return values from 0 to getViewTypeCount() minus one, so
     * these two types and the count of 2 must change together. START rows get the layout with a
     * header and CONT rows get the plain one.
     */
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    // group rows under headers
    private boolean listHeader; // <-----preference
    /**
     * Passed to the due date editor as flag_immediate; it is read from preferences with a default
     * of false.
     */
    private boolean immediateSaveDate;
    private SortMode mSortMode;
    /**
     * These day boundaries are computed when the adapter is created and refreshed once the day
     * has passed. getDueDateKind sorts every date into a bucket against these values.
     */
    private long mToday = DateHelper.getToday().getTimeInMillis();
    private long mTomorrow = DateHelper.getBOD(1).getTimeInMillis();
    private long mSevenDays = DateHelper.getBOD(7).getTimeInMillis();
    private long mFourteenDays = DateHelper.getBOD(14).getTimeInMillis();
    private long mThirtyDays = DateHelper.getBOD(30).getTimeInMillis();
    /**
     * When true, completing a childless task from the list shows a confirmation dialog instead of
     * completing it at once.
     */
    private boolean mConfirmCompletion;
    private LayoutInflater mInflater;
    /**
     * Stays null when there is no activity, because starting the editor for a result needs one;
     * bindView then attaches no due date listener.
     */
    private View.OnClickListener duedateListener;
    private TaskListType mTaskListType;
    private TaskOverviewHelper mTaskOverviewHelper;
	/**
	 * Defaults to true. When false and the list is not PROJECTS, project rows group by their
	 * project due date column instead of their own due date.
	 */
	private boolean mHideSubtasks;
	/**
	 * Forwarded to TaskOverviewHelper.bindTaskOverview on every bind.
	 */
	public boolean mBusy;

    /**
     * Only reached through the public constructor, which always passes autoRequery as true.
     */
    private TaskListAdapter(Context context, Cursor cursor, TaskDAOImpl dao,
            boolean autoRequery, boolean filterProjCheckbox) {
        super(context, cursor, dao, autoRequery, filterProjCheckbox);
    }

    public TaskListAdapter(Context context, Cursor cursor, TaskDAOImpl dao,
            TaskListType taskListType, boolean filterProjCheckbox) {
        this(context, cursor, dao, true, filterProjCheckbox);
        mTaskListType = taskListType;
        mTaskOverviewHelper = new TaskOverviewHelper(context, dao, taskListType);
        mInflater = LayoutInflater.from(context);
        // Must run after mTaskOverviewHelper is created, because loadPreferences also loads the
        // helper's preferences.
        loadPreferences(context);

        // The completed tag holds 0 for an open task, so a click completes it with the current
        // time; any other value reopens the task with a completion time of 0.
        cbListener = new View.OnClickListener() {
            public void onClick(View v) {
                mCb = (ImageView) v;
                Long taskId = (Long) v.getTag(R.id.tag_key_taskId);
                Long completed = (Long) v.getTag(R.id.tag_key_completed);

                long completeTime = 0L;
                if (completed == 0) {
                    completeTime = Calendar.getInstance().getTimeInMillis();
                }

                // reload from dao
                Task task = mDao.findById(taskId);

                // A task that is no longer found gets only a validation message, and nothing
                // changes.
                if (null == task) {
                	Toast.makeText(v.getContext(), R.string.msg_validation, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (completed == 0) { // is complete?
                    // Completion is refused while the DAO reports uncompleted tasks in the task's
                    // hierarchy.
                    if (mDao.hasHierarchyWithoutCompleted(taskId)) {
                        GuiHelper.createDialogCompleteNotAllowed(v.getContext())
                                .show();
                        return;
                    }

                    // exact count of children
                    task.setChildren(mDao.getChildrenCounter(task.getId()));

                    // A task with children is completed through the cascade dialog, so neither the
                    // confirmation setting nor the direct path below applies.
                    if (task.getChildren() > 0) {
                        GuiHelper.createDialogCompleteOnCascade(mContext, null,
                                mDao, task).show();
                        return;
                    }

                    if (mConfirmCompletion) {
                        GuiHelper.createDialogComplete(mContext, mDao, task)
                                .show();
                    } else {
                        // mContext must implement OnCompleteCascade or the cast below throws
                        // ClassCastException; the callback receives the id and the time taken
                        // before the DAO work.
                        TaskManager.completeOnCascade(mContext, mDao,
                                new TaskNoteDAOImpl(mContext), task);
                        ((OnCompleteCascade) mContext).toggled(taskId,
                                completeTime);
                    }
                }
                // uncomplete has no popup
                else {
                    // Reopening skips every check and dialog and goes straight to toggleComplete.
                    TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(
                            v.getContext());
                    TaskManager.toggleComplete(mContext, mDao, noteDao, task,
                            completeTime);
                    ((OnCompleteCascade) mContext).toggled(taskId, completeTime);
                }
            }
        };

        if (mActivity != null) {
            duedateListener = new View.OnClickListener() {
                public void onClick(View v) {
                	// Taps are ignored while a bulk update is running.
                	if (mIsBulkUpdating)
                		return;
                    Long taskId = (Long) v.getTag(R.id.tag_key_taskId);

                    // Opens TaskDetailExt for this task with REQ_CODE set to the due date button
                    // id, and the result returns to mActivity under request code 121.
                    Intent toDetailExt = new Intent(mContext,
                            TaskDetailExt.class);
                    toDetailExt.putExtra(Task.Column.ID.value(), taskId);
                    toDetailExt.putExtra("REQ_CODE", R.id.btn_duedate);
                    toDetailExt.putExtra("flag_immediate", immediateSaveDate);

                    mActivity.startActivityForResult(toDetailExt, 121);
                }
            };
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor to position as a side effect; isNewGroup relies on this and
        // leaves the cursor there when it returns.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        if (!isGroupHeaderAffected()) {
            return VIEW_TYPE_GROUP_CONT;
        } else {
            // The first row always starts a group and must be handled here, because isNewGroup
            // reads the row at position - 1.
            if (position == 0) {
                return VIEW_TYPE_GROUP_START;
            }
            if (isNewGroup(cursor, position)) {
                return VIEW_TYPE_GROUP_START;
            }
            return VIEW_TYPE_GROUP_CONT;
        }
    }

    /**
     * Expects the cursor at position and position to be at least 1. It reads the current row,
     * steps back one row, then moves back to position so later reads see the right row. For
     * example, a row due tomorrow that follows a row due today gives tomorrow against today and
     * starts a new group. A sort mode other than the three handled leaves both buckets at -1, so
     * no new group starts.
     */
    private boolean isNewGroup(Cursor cursor, int position) {
        if (!isGroupHeaderAffected()) {
            return false;
        }
        // *** GET CURRENT ***
        // priority
        int priority = cursor.getInt(cursor.getColumnIndex(Task.Column.PRIORITY
                .value()));
        // completed
        long completed = cursor.getLong(cursor.getColumnIndex(Task.Column.COMPLETED
                .value()));

        // alarm, due date or start date
        long date = -1;
        if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
            date = cursor.getLong(cursor.getColumnIndex(Task.Column.ALARM.value()));
        } else if (mSortMode == SortMode.duedate) {
            int type = cursor.getInt(cursor.getColumnIndex(Task.Column.TYPE.value()));
            // A project row uses DUE_DATE_PROJECT only when subtasks are shown and the list is not
            // PROJECTS. This test must match the one in bindView, or header positions and header
            // texts disagree.
            if (type == TaskType.PROJECT.value() && !mHideSubtasks
            		&& mTaskListType != TaskListType.PROJECTS) {
                date = cursor.getLong(cursor
                        .getColumnIndex(Task.Column.DUE_DATE_PROJECT.value()));
            } else {
                date = cursor
                        .getLong(cursor.getColumnIndex(Task.Column.DUE_DATE.value()));
            }
        } else if (mSortMode == SortMode.startdate) {
            date = cursor.getLong(cursor.getColumnIndex(Task.Column.START_DATE
                    .value()));
        }

        // *** MOVE TO PREVIOUS ***
        cursor.moveToPosition(position - 1);
        // priority
        int pPriority = cursor.getInt(cursor.getColumnIndex(Task.Column.PRIORITY
                .value()));
        // completed
        long pCmpltd = cursor.getLong(cursor.getColumnIndex(Task.Column.COMPLETED
                .value()));

        // alarm, due date or start date
        long pDue = -1;
        if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
            pDue = cursor.getLong(cursor.getColumnIndex(Task.Column.ALARM.value()));
        } else if (mSortMode == SortMode.duedate) {
            int pType = cursor.getInt(cursor.getColumnIndex(Task.Column.TYPE
                    .value()));
            if (pType == TaskType.PROJECT.value() && !mHideSubtasks
            		&& mTaskListType != TaskListType.PROJECTS) {
                pDue = cursor.getLong(cursor.getColumnIndex(Task.Column.DUE_DATE_PROJECT
                        .value()));
            } else {
                pDue = cursor.getLong(cursor.getColumnIndex(Task.Column.DUE_DATE
                        .value()));
            }
        } else if (mSortMode == SortMode.startdate) {
            pDue = cursor.getLong(cursor.getColumnIndex(Task.Column.START_DATE
                    .value()));
        }

        // *** RESTORE CURSOR POSTION ***
        cursor.moveToPosition(position);

        int first = -1;
        int prev = -1;

        // Alarm lists always group by date, whatever the sort mode.
        if (mTaskListType == TaskListType.ACTIVE_ALARMS
				|| mSortMode == SortMode.duedate
                || mSortMode == SortMode.startdate) {
            first = getDueDateKind(date, completed);
            prev = getDueDateKind(pDue, pCmpltd);
        } else if (mSortMode == SortMode.priority) {
            first = getPriorityKind(priority, completed);
            prev = getPriorityKind(pPriority, pCmpltd);
        }
        return first != prev;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // newView stored this ViewHolder as the view's tag.
        ViewHolder holder = (ViewHolder) view.getTag();

        Task task = mDao.toModel(cursor);

        // groupHeader is null for views inflated from the plain row layout, so only group-start
        // rows get a header text.
        if (holder.groupHeader != null) {
            if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
                holder.groupHeader.setText(getDueDateKind(task.getAlarm(), task
                        .getCompleted()));
            } else if (mSortMode == SortMode.duedate) {
                if (task.getType() == TaskType.PROJECT.value() 
                		&& !mHideSubtasks
                		&& mTaskListType != TaskListType.PROJECTS) {
                    holder.groupHeader.setText(getDueDateKind(task
                            .getDueDateProject(), task.getCompleted()));
                } else {
                    holder.groupHeader.setText(getDueDateKind(task
                            .getDueDate(), task.getCompleted()));
                }
            } else if (mSortMode == SortMode.startdate) {
                holder.groupHeader.setText(getDueDateKind(task.getStartDate(),
                        task.getCompleted()));
            } else if (mSortMode == SortMode.priority) {
                holder.groupHeader.setText(getPriorityKind(
                        task.getPriority(), task.getCompleted()));
            }
        }

        Long taskId = cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value()));
        Long duedate;

        // This value, stored as the due date tag, uses DUE_DATE_PROJECT for every project row. The
        // grouping rule above also checks mHideSubtasks and the list type.
        if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
            duedate = cursor.getLong(cursor
                    .getColumnIndex(Task.Column.ALARM.value()));
        } else if (task.getType() == TaskType.PROJECT.value()) {
            duedate = cursor.getLong(cursor
                    .getColumnIndex(Task.Column.DUE_DATE_PROJECT.value()));
        } else {
            duedate = cursor.getLong(cursor
                    .getColumnIndex(Task.Column.DUE_DATE.value()));
        }
        
        
        // Alarm lists get no due date click handler, and no handler exists without an activity.
        if (mActivity != null && mTaskListType != TaskListType.ACTIVE_ALARMS) {
            holder.due_date.setOnClickListener(duedateListener);
            holder.due_date.setTag(R.id.tag_key_taskId, taskId);
            holder.due_date.setTag(R.id.tag_key_duedate, duedate);
        }

        mTaskOverviewHelper.bindTaskOverview(holder, task, false,
				mBusy);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        View v;
        // Repeats getItemViewType's rule so a recycled view of a given type has or lacks the
        // header as expected; pos 0 returns before isNewGroup is reached.
        int pos = cursor.getPosition();
        if (isGroupHeaderAffected() && (pos == 0 || isNewGroup(cursor, pos))) {
            v = mInflater.inflate(R.layout.task_list_row_group, group, false);
        } else {
            v = mInflater.inflate(R.layout.task_list_row, group, false);
        }

        ViewHolder holder = new ViewHolder(v);

        v.setTag(holder);

        return v;
    }

    /**
     * Completion wins over any date, and a zero date means none is set. Otherwise the date is cut
     * to local midnight and compared with strict greater-than tests, starting from the farthest
     * boundary. A date whose midnight equals mTomorrow is not after it but is after mToday, so it
     * maps to tomorrow. A date equal to mToday maps to today, and earlier dates map to overdue or
     * started.
     */
    private int getDueDateKind(long duedate, long completed) {
        refreshDayBoundaries();
        if (completed > 0) {
            return R.string.completed;
        }
        // Zero maps to noStartdate whenever the sort mode is not duedate, which includes alarm
        // lists sorted by priority or start date.
        if (duedate == 0) {
            if (mSortMode == SortMode.duedate) {
                return R.string.noDuedate;
            } else {
                return R.string.noStartdate;
            }
        } else {
            Calendar dc = Calendar.getInstance();
            dc.setTimeInMillis(duedate);
            // clean up to 00:00:00:000
            dc.set(Calendar.HOUR_OF_DAY, 0);
            dc.set(Calendar.MINUTE, 0);
            dc.set(Calendar.SECOND, 0);
            dc.set(Calendar.MILLISECOND, 0);

            long dueDate = dc.getTimeInMillis();

            if (dueDate > mThirtyDays) {
                return R.string.future;
            } else if (dueDate > mFourteenDays) {
                return R.string.next15_30days;
            } else if (dueDate > mSevenDays) {
                return R.string.next7_14days;
            } else if (dueDate > mTomorrow) {
                return R.string.next7days;
            } else if (dueDate > mToday) {
                return R.string.tomorrow;
            } else if (dueDate == mToday) {
                return R.string.today;
            } else if (dueDate < mToday) {
                // Past dates read as overdue only when sorting by due date; otherwise they read as
                // started.
                if (mSortMode == SortMode.duedate) {
                    return R.string.overdue;
                } else {
                    return R.string.started;
                }
            }
        }
        return 0;
    }

    private void refreshDayBoundaries() {
        // Recomputes all five boundaries once the clock reaches mTomorrow, so in a list left open
        // past midnight, rows from the old today then fall before mToday.
        if (System.currentTimeMillis() >= mTomorrow) {
            mToday = DateHelper.getToday().getTimeInMillis();
            mTomorrow = DateHelper.getBOD(1).getTimeInMillis();
            mSevenDays = DateHelper.getBOD(7).getTimeInMillis();
            mFourteenDays = DateHelper.getBOD(14).getTimeInMillis();
            mThirtyDays = DateHelper.getBOD(30).getTimeInMillis();
        }
    }

    /**
     * Looks up a string resource named after the Priority constant for this value; getIdentifier
     * returns 0 when no such resource exists.
     */
    private int getPriorityKind(int priority, long completed) {
        if (completed > 0) {
            return R.string.completed;
        }
        return mContext.getResources().getIdentifier(
                Priority.getPriority(priority).name(), "string",
                mContext.getPackageName());
    }

    public void loadPreferences(Context context) {
    	SharedPreferences settings = ApplUtility.getPreferences(mContext);
        String key = context.getString(R.string.key_pref_task_group);
        String deflt = context.getString(R.string.def_task_grouping);
        // The default is a string resource parsed with Boolean.parseBoolean, so any text other
        // than true, in any case, means false.
        listHeader = settings.getBoolean(key, Boolean.parseBoolean(deflt));

        key = context.getString(R.string.key_pref_immediate_calendar);
        immediateSaveDate = settings.getBoolean(key, false);
        
        mHideSubtasks = settings.getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true);

        mTaskOverviewHelper.loadPreferences(context);

        // confirm task completion
        key = context.getString(R.string.key_pref_confirm_complete_task_from_list);
        deflt = context.getString(R.string.def_pref_confirm_complete_task_from_list);
        mConfirmCompletion = settings.getBoolean(key, Boolean.parseBoolean(deflt));
        String def = mContext.getString(R.string.key_pref_sort_mode);
        // SortMode.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name; with no stored value, the list sorts by due date.
        mSortMode = SortMode.valueOf(settings.getString(def, SortMode.duedate.name()));
    }

    /**
     * Affects grouping and header rules only on later binds; mTaskOverviewHelper keeps the list
     * type it was built with.
     */
    public void setTaskListType(TaskListType mTaskListType) {
        this.mTaskListType = mTaskListType;
    }

    private boolean isGroupHeaderAffected() {
        // Headers need the grouping preference on, a list type other than COMPLETED, CHECKLIST,
        // RECENTLY_ADDED and RECENTLY_MODIFIED, and any sort except alphabetical; mTaskListType
        // must not be null here.
        return listHeader
                && !mTaskListType.equals(TaskListType.COMPLETED)
                && !mTaskListType.equals(TaskListType.CHECKLIST)
                && !mTaskListType.equals(TaskListType.RECENTLY_ADDED)
                && !mTaskListType.equals(TaskListType.RECENTLY_MODIFIED)
                && mSortMode != SortMode.alphabetical;
    }
}
