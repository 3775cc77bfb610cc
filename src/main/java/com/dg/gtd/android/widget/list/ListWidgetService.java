/*
 * Supplies the rows of a home-screen list widget that shows tasks. The service gives the host a
 * factory for each request. In onDataSetChanged the factory reloads the widget's preferences and
 * opens a task cursor. Then getViewAt moves that cursor to a row, turns it into a Task and builds
 * a RemoteViews row through prepareView and the bind helpers. The cursor, DAO and cached
 * preference values are shared state that only onDataSetChanged sets, so it must run before
 * getViewAt is called. Each row carries a fill-in intent with the row position, the task id and
 * the task type.
 */
package com.dg.gtd.android.widget.list;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.PreferenceHelper;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;

/**
 * Service the widget host binds to, so that it can obtain the factory that fills the task list.
 */
public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is made on each call; it reads the widget id from the intent it is handed.
        return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        final String TAG = ListRemoteViewsFactory.class.getSimpleName();
        private Context mContext;
        private TaskDAOImpl mDao;
        private Cursor mCursor;
        /**
         * Widget instance served by this factory, or 0 when the intent lacks the extra; it is
         * appended to several preference keys so that each widget keeps its own settings.
         */
        private int mAppWidgetId;
        private SharedPreferences mPreferences;
        /**
         * Cached by setPrefs on every data refresh, so that building a row does not look up these
         * values again.
         */
        private String mTimePattern;
        private String mDateWidgetPattern;
        private boolean mForceShowTime;
        private int mFontSize;

        public ListRemoteViewsFactory(Context context, Intent intent) {
            Logger.d(TAG, "ListRemoteViewsFactory");
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        public void onCreate() {
            Logger.d(TAG, "onCreate");
        }

        public void onDestroy() {
            Logger.d(TAG, "onDestroy");
            // The cursor stays null if no refresh ever ran, so it is closed only when present.
            if (mCursor != null) {
                mCursor.close();
            }
        }

        public int getCount() {
            Logger.d(TAG, "getCount");
            // Before the first refresh there is no cursor, and the list reports zero rows.
            if (mCursor != null) {
                return mCursor.getCount();
            } else {
                return 0;
            }
        }

        public RemoteViews getViewAt(int position) {
            Logger.d(TAG, "getViewAt");
            // Needs the cursor opened by onDataSetChanged; prepareView and the extras below all
            // read whatever row this call selects.
            mCursor.moveToPosition(position);

            RemoteViews row = prepareView(position);

            Bundle extras = new Bundle();
            extras.putInt("com.dg.gtd.android.widget.list.EXTRA_ITEM", position);
            // Task id and type are read straight from the cursor columns, not from the Task model
            // built in prepareView.
            extras.putLong("com.dg.gtd.android.widget.list.EXTRA_ID", mCursor.getLong(mCursor.getColumnIndex(Task.Column.ID.value())));
            extras.putInt("com.dg.gtd.android.widget.list.EXTRA_TYPE", mCursor.getInt(mCursor.getColumnIndex(Task.Column.TYPE.value())));

            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);

            // Only the title view carries the fill-in intent, which the host merges into the click
            // template set on the list.
            row.setOnClickFillInIntent(R.id.title, fillInIntent);

            return row;
        }

        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int position) {
            // Ids are row positions, so a row's id changes whenever the query result reorders.
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public void onDataSetChanged() {
            Logger.d(TAG, "onDataSetChanged");
            // Preferences are read again on every refresh, so setting changes appear at the next
            // widget update.
            mPreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
            setPrefs();
            openCursor();
        }

        private void setPrefs() {
            // Per-widget key: for widget 42 the key is the force-show-time key followed by "42";
            // the time and date formats below are shared by all widgets.
            mForceShowTime = mPreferences.getBoolean(getString(R.string.key_widget_force_show_time) + mAppWidgetId, Boolean.valueOf(getString(R.string.def_pref_widget_force_show_time)));
            mFontSize = PreferenceHelper.getWidgetFontSize(mContext, mAppWidgetId);

            // Chooses a 24-hour pattern or a 12-hour pattern with an am/pm marker.
            mTimePattern = mPreferences.getBoolean(getString(R.string.key_pref_time_format), Boolean.parseBoolean(getString(R.string.def_use_24h_format))) ? "kk:mm" : "hh:mm aa";
            mDateWidgetPattern = mPreferences.getString(getString(R.string.key_pref_widget_date_format), getString(R.string.def_widget_date_format));

        }

        private void openCursor() {
            mDao = new TaskDAOImpl(mContext);
            // Per-widget flag, passed to the DAO, that decides whether the query applies the
            // hotlist settings.
            boolean hotlistPrefs = mPreferences.getBoolean(getString(R.string.key_pref_widget_use_hotlist_prefs) + mAppWidgetId, Boolean.valueOf(getString(R.string.key_pref_widget_use_hotlist_prefs)));
            // release the cursor of the previous data set before replacing it
            if (mCursor != null) {
                mCursor.close();
            }
            // The widget id goes to the DAO as a string, so the query can select the tasks for
            // this widget.
            mCursor = mDao.fetchWidgetTasks(false, hotlistPrefs, Integer.toString(mAppWidgetId));
        }

        private RemoteViews prepareView(int position) {
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_tasklist_row);
            
            // Converts the row the cursor currently points at, which getViewAt has just set.
            Task task = mDao.toModel(mCursor);
            // setFloat calls TextView.setTextSize(float) on the remote view, so mFontSize is taken
            // as scaled pixels.
            row.setFloat(R.id.due_date, "setTextSize", mFontSize);
            row.setFloat(R.id.title, "setTextSize", mFontSize);
            
            row.setTextViewText(R.id.title, task.getTitle());
            // Next-action titles use their own colour; every other status uses the task-title
            // colour, each from user prefs with a resource colour as the fallback.
            if (task.getStatus() == Status.NextAction.value()) {
                row.setTextColor(R.id.title, mPreferences.getInt(getString(R.string.key_widget_colors_next_action), Color.parseColor(mContext.getString(R.color.widget_colors_next_action))));
            } else {
                row.setTextColor(R.id.title, mPreferences.getInt(getString(R.string.key_widget_colors_task_title), Color.parseColor(mContext.getString(R.color.widget_colors_task_title))));
            }
            bindPriority(row, task);
            bindDuedate(row, task);
            bindTaskType(row, task);
            
            // Each indicator icon is set VISIBLE or GONE on every bind, because a recycled row may
            // still show the previous task's icons.
            if (task.getNote().length() > 0)
                row.setViewVisibility(R.id.note_icon, View.VISIBLE);
             else
                row.setViewVisibility(R.id.note_icon, View.GONE);
            
            if (task.isStarred())
                row.setViewVisibility(R.id.star_icon, View.VISIBLE);
            else
                row.setViewVisibility(R.id.star_icon, View.GONE);           
            
            if (task.getAlarm() > 0)
                row.setViewVisibility(R.id.alarm_icon, View.VISIBLE);
            else
                row.setViewVisibility(R.id.alarm_icon, View.GONE);          
            
            // A repeat icon is shown for any repeat mode except Norepeat.
            if (Repeat.getRepeat(task.getRepeat_new()) != Repeat.Norepeat)
                row.setViewVisibility(R.id.repeat_icon, View.VISIBLE);
            else
                row.setViewVisibility(R.id.repeat_icon, View.GONE);
            
            return row;
        }
        
        private void bindPriority(RemoteViews row, Task task) {
            // fetch priority layout position preference
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String priorityPosition = sharedPref.getString(mContext.getString(R.string.key_pref_priority_layout_position), "left");
            // The priority bar sits on the right only for the exact value "right"; "left", the
            // default or any other value uses the left view, and the unused side is hidden.
            int resourceId = priorityPosition.equals("right") ? R.id.priority_right : R.id.priority_left;
            int otherViewId = priorityPosition.equals("right") ? R.id.priority_left : R.id.priority_right;
            row.setViewVisibility(otherViewId, View.GONE);

            // set priority
            int priority = task.getPriority();

            // Maps priority 0 to 3 onto low, medium, high and top colours; any other value, such
            // as -1 or 4, gets the no-priority colour.
            switch (priority) {
            case 0:
                row.setImageViewResource(resourceId, R.color.prio_low);
                break;
            case 1:
                row.setImageViewResource(resourceId, R.color.prio_med);
                break;
            case 2:
                row.setImageViewResource(resourceId, R.color.prio_high);
                break;
            case 3:
                row.setImageViewResource(resourceId, R.color.prio_top);
                break;
            default:
                row.setImageViewResource(resourceId, R.color.prio_none);
                break;
            }
        }

        private void bindDuedate(RemoteViews row, Task task) {
            // fetch align text preference
            boolean boolHideEmpty = mPreferences.getBoolean(getString(R.string.key_widget_align_text) + mAppWidgetId, Boolean.valueOf(getString(R.string.def_pref_widget_align_text)));

            // set due date / project
            long due = 0;
            // Projects take their due date from a separate project field.
            if (task.getType() == TaskType.PROJECT.value())
                due = task.getDueDateProject();
            else
                due = task.getDueDate();

            // Formatted date is the default text; the branches below may replace it with "today"
            // or with a time only.
            row.setTextViewText(R.id.due_date, android.text.format.DateFormat.format(mDateWidgetPattern, due).toString());

            boolean duetime = false;
            // Cascade checked in order: before the start of today means overdue, so a task with no
            // date (due 0) also gets the overdue colour here, though it is hidden further down.
            if (due < DateHelper.getToday().getTimeInMillis()) {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_overdue), Color.parseColor(mContext.getString(R.color.widget_colors_overdue))));
            } else if (due < Calendar.getInstance().getTimeInMillis() && task.isDueTimeSet()) {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_overdue), Color.parseColor(mContext.getString(R.color.widget_colors_overdue))));
                duetime = true;
            } else if (due < DateHelper.getTodayEOD().getTimeInMillis()) {
                duetime = task.isDueTimeSet();
                row.setTextViewText(R.id.due_date, getString(R.string.today));
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_today), Color.parseColor(mContext.getString(R.color.widget_colors_today))));
            } else if (due < DateHelper.getTomorrowEOD().getTimeInMillis()) {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_tomorrow), Color.parseColor(mContext.getString(R.color.widget_colors_tomorrow))));
            } else if (due < DateHelper.getEOD(7).getTimeInMillis()) {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_7days), Color.parseColor(mContext.getString(R.color.widget_colors_7days))));
            } else if (due < DateHelper.getEOD(14).getTimeInMillis()) {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_14days), Color.parseColor(mContext.getString(R.color.widget_colors_14days))));
            } else {
                row.setTextColor(R.id.due_date, mPreferences.getInt(getString(R.string.key_widget_colors_future), Color.parseColor(mContext.getString(R.color.widget_colors_future))));
            }

            // set floating-flag
            if (task.getFloatingEvent() > 0)
                row.setViewVisibility(R.id.floatingFlag, View.VISIBLE);
            else if (due > 0 || boolHideEmpty)
                row.setViewVisibility(R.id.floatingFlag, View.INVISIBLE);
            else
                row.setViewVisibility(R.id.floatingFlag, View.GONE);

            // The floating flag above is visible for floating events, INVISIBLE when the row has a
            // date or aligned slots, and GONE otherwise; here a due time set above replaces the
            // date text entirely.
            if (duetime) {
                row.setTextViewText(R.id.due_date, GuiHelper.formatTimeOrNone(mContext, due, true, mTimePattern));
            } else {
                // For dates other than today, the time is appended after the date only when the
                // widget forces it and the task has a time.
                if (task.isDueTimeSet() && mForceShowTime) {
                    row.setTextViewText(R.id.due_date, android.text.format.DateFormat.format(mDateWidgetPattern, due).toString() + " " + GuiHelper.formatTimeOrNone(mContext, due, true, mTimePattern));
                }
            }

            // A due value of 0 means no date.
            if (due > 0) {
                row.setViewVisibility(R.id.due_date, View.VISIBLE);
            } else {
                if (boolHideEmpty) {
                    // Today's formatted date serves as placeholder text, so the invisible slot
                    // takes the same width as a real date.
                    row.setTextViewText(R.id.due_date, android.text.format.DateFormat.format(mDateWidgetPattern, Calendar.getInstance().getTimeInMillis()).toString());
                    row.setViewVisibility(R.id.due_date, View.INVISIBLE);
                    row.setViewVisibility(R.id.floatingFlag, View.INVISIBLE);
                } else {
                    row.setViewVisibility(R.id.due_date, View.GONE);
                }
            }
        }

        private void bindTaskType(RemoteViews row, Task task) {
            // task type
            if (task.getType() == TaskType.PROJECT.value()) {
                // Only project, checklist, call, email and SMS types get an icon; every other type
                // hides the view.
                row.setImageViewResource(R.id.task_type, R.drawable.task_type_project_small);
                row.setViewVisibility(R.id.task_type, View.VISIBLE);
            } else if (task.getType() == TaskType.CHECKLIST.value()) {
                row.setImageViewResource(R.id.task_type, R.drawable.task_type_checklist_small);
                row.setViewVisibility(R.id.task_type, View.VISIBLE);
            } else if (task.getType() == TaskType.CALL.value()) {
                row.setImageViewResource(R.id.task_type, R.drawable.task_type_phone_small);
                row.setViewVisibility(R.id.task_type, View.VISIBLE);
            } else if (task.getType() == TaskType.EMAIL.value()) {
                row.setImageViewResource(R.id.task_type, R.drawable.task_type_email_small);
                row.setViewVisibility(R.id.task_type, View.VISIBLE);
            } else if (task.getType() == TaskType.SMS.value()) {
                row.setImageViewResource(R.id.task_type, R.drawable.task_type_sms_small);
                row.setViewVisibility(R.id.task_type, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.task_type, View.GONE);
            }

            // subtask icon
            if (task.getParent() > 0) {
                // Any task with a parent shows a subtask marker, using the checklist-item icon for
                // checklist items and the generic child icon for all other types.
                if (task.getType() == TaskType.CHECKLISTITEM.value()) {
                    row.setImageViewResource(R.id.subtask, R.drawable.task_type_checklist_item_small);
                } else {
                    row.setImageViewResource(R.id.subtask, R.drawable.task_type_child_small);
                }
                row.setViewVisibility(R.id.subtask, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.subtask, View.GONE);
            }
        }
    }

}
