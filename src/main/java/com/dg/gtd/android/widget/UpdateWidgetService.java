/*
 * Background work that redraws the task-list home-screen widgets. startWorkRequest packs widget
 * ids, a row limit and an optional filter URI into WorkManager input data. doWork rebuilds an
 * Intent from that data and passes it to onHandleIntent. onHandleIntent loads preferences and
 * opens one TaskDAOImpl for all widgets. For each widget id it paints the background, fills the
 * task rows and hands the views to WidgetProvider.setListeners. The fields hold preference values
 * read at the start of each run and a font size read per widget, so they must be set before
 * addTaskRow and bindDuedate read them.
 */
package com.dg.gtd.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.FilterHelper;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.PreferenceHelper;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;

public class UpdateWidgetService extends Worker {
    /**
     * Used both as the log tag and as the tag attached to every enqueued work request.
     */
    final static String TAG = "UpdateWidgetService";
    private SharedPreferences mPreferences;
    /**
     * Filled by setPrefs on each run; bindDuedate formats every date and every date-plus-time text
     * with it.
     */
    private String mDateWidgetPattern;
    private String mTimePattern;
    /**
     * Read per widget in prepareTasklist, before any row of that widget is built, and applied to
     * the title and due-date text of each row.
     */
    private int mFontSize;
    private int mMaxRows;

    public static void startWorkRequest(Context context, int[] appWidgetIds, int maxRows, Uri filterParameters) {
        // The keys "appWidgetIds", "maxrows" and "LlamaFilters" must match the ones doWork reads
        // back.
        Data.Builder inputData = new Data.Builder().putIntArray("appWidgetIds", appWidgetIds).putInt("maxrows", maxRows);
        if (filterParameters != null) {
            // The filter Uri is stored as its string form because Data has no Uri type; doWork
            // parses it back with Uri.parse.
            inputData.putString("LlamaFilters", filterParameters.toString());
        }

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UpdateWidgetService.class)
                        .setInputData(inputData.build())
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(TAG)
                        .build();

        // Each call enqueues a separate request, since no unique-work name is used, so repeated
        // calls all run.
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    public UpdateWidgetService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Intent intent = new Intent();
        intent.putExtra("appWidgetIds", getInputData().getIntArray("appWidgetIds"));
        // Falls back to 4 rows when the input data has no "maxrows" entry.
        intent.putExtra("maxrows", getInputData().getInt("maxrows", 4));
        final String llamaFilters = getInputData().getString("LlamaFilters");
        if (llamaFilters != null) {
            final Uri llamaUri = Uri.parse(llamaFilters);
            intent.setData(llamaUri);
        }
        // Runs synchronously on the worker thread, and success is reported once it returns.
        onHandleIntent(intent);
        return Result.success();
    }

    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "onHandleIntent");

        if (intent == null) {
            return;
        }
        // mPreferences must be assigned before setPrefs and every bind method, which all read it.
        mPreferences = getApplicationContext().getSharedPreferences(
                "com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
        setPrefs();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        mMaxRows = intent.getIntExtra("maxrows", 4);

        final int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        // With an empty id array nothing is rendered and no DAO is opened.
        if (appWidgetIds.length > 0) {
            // One DAO serves every widget in the loop, and the finally block destroys it even when
            // rendering a widget throws.
            TaskDAOImpl taskDAO = null;
            try {
                taskDAO = new TaskDAOImpl(getApplicationContext());
                for (int appWidgetId : appWidgetIds) {
                    // A fresh RemoteViews is built for each widget, so rows and colors from one
                    // widget never carry into the next.
                    final RemoteViews widget = new RemoteViews(
                            getApplicationContext().getPackageName(), R.layout.widget);

                    // Background and rows are built first; setButtonEventHandlers comes last and
                    // is the only step that is passed the AppWidgetManager.
                    setBackPanelColor(getApplicationContext(), widget);
                    prepareTasklist(getApplicationContext(), taskDAO, widget, appWidgetId, intent);
                    setButtonEventHandlers(getApplicationContext(), appWidgetManager, widget, appWidgetId);
                }
            }
            finally {
                if (taskDAO != null) {
                    taskDAO.destroy();
                }
            }
        }
    }

    private void setPrefs() {
        // A true preference selects the 24-hour pattern "kk:mm" (hours 1–24); otherwise "hh:mm aa"
        // gives 12-hour time with an AM/PM marker. Boolean.parseBoolean turns the default resource
        // string into true only for "true", ignoring case.
        mTimePattern = mPreferences.getBoolean(getApplicationContext().getString(R.string.key_pref_time_format),
                Boolean.parseBoolean(getApplicationContext().getString(R.string.def_use_24h_format))) ?
                "kk:mm" : "hh:mm aa";
        mDateWidgetPattern = mPreferences.getString(getApplicationContext().getString(R.string.key_pref_widget_date_format),
                getApplicationContext().getString(R.string.def_widget_date_format));
    }

    private void setButtonEventHandlers(Context context, AppWidgetManager appWidgetManager, RemoteViews widget, int appWidgetId) {
        WidgetProvider.setListeners(context, appWidgetManager, appWidgetId, widget);
    }

    private void prepareTasklist(Context context, TaskDAOImpl taskDAO, RemoteViews widget, int appWidgetId, Intent intent) {
        // Clears the rows left from the previous run, so the list is rebuilt from scratch each
        // time.
        widget.removeAllViews(R.id.tasklist);

        // set filters from parameter
        final Uri filterParameters = intent.getData();
        // Preference keys are suffixed with the widget id, so each widget has its own settings.
        // The filter URI is applied only when this widget has its listen option switched on.
        if (filterParameters != null &&
                mPreferences.getBoolean(context.getString(R.string.key_pref_listen_locator_broadcast_message) + appWidgetId, false)) {
            FilterHelper.setFilters(context, filterParameters, appWidgetId);
        }

        final boolean widgetUseHotlistPrefs =
                mPreferences.getBoolean(context.getString(R.string.key_pref_widget_use_hotlist_prefs) + appWidgetId,
                        Boolean.parseBoolean(context.getString(R.string.key_pref_widget_use_hotlist_prefs)));
        // The hotlist flag and the widget id as a string decide which tasks the DAO returns for
        // this widget.
        Cursor tasks = taskDAO.fetchWidgetTasks(false, widgetUseHotlistPrefs, Integer.toString(appWidgetId));
        if (tasks != null) {
            // On a fresh cursor moveToNext lands on the first row. It returns false for an empty
            // result, so no font size is read and no rows are added.
            if (tasks.moveToNext()) {
                mFontSize = PreferenceHelper.getWidgetFontSize(context, appWidgetId);

                int count = tasks.getCount();

                // Bounded by both the row count and mMaxRows. For example, with 10 tasks and
                // mMaxRows 4, rows 0–3 are shown.
                for (int i = 0; i < count && i < mMaxRows; ++i) {
                    Task task = taskDAO.toModel(tasks);
                    addTaskRow(context, task, widget, appWidgetId);
                    // Advances after each conversion; the count check stops the loop before a row
                    // past the end is read.
                    tasks.moveToNext();
                }
            }

            tasks.close();
        }
    }

    private void addTaskRow(Context context, Task task, RemoteViews widget, int appWidgetId) {
        RemoteViews taskRow = new RemoteViews(context.getPackageName(), R.layout.widget_tasklist_row);
        // "setTextSize" calls TextView.setTextSize(float) by reflection, so the font size is
        // applied in sp units.
        taskRow.setFloat(R.id.due_date, "setTextSize", mFontSize);
        taskRow.setFloat(R.id.title, "setTextSize", mFontSize);
        taskRow.setTextViewText(R.id.title, task.getTitle());

        // Next actions get their own title color. Each color comes from a stored int preference,
        // or from the color resource string parsed with Color.parseColor.
        if (task.getStatus() == Status.NextAction.value()) {
            taskRow.setTextColor(R.id.title, mPreferences.getInt(context.getString(R.string.key_widget_colors_next_action),
                    Color.parseColor(context.getString(R.color.widget_colors_next_action))));
        } else {
            taskRow.setTextColor(R.id.title, mPreferences.getInt(context.getString(R.string.key_widget_colors_task_title),
                    Color.parseColor(context.getString(R.color.widget_colors_task_title))));
        }

        // bind priority
        bindPriority(context, taskRow, task);
        // bind due date
        bindDuedate(context, taskRow, task, appWidgetId);
        // bind task type
        bindTaskType(taskRow, task);

        // Icons are only switched on here, never hidden, so each row relies on the row layout for
        // the initial visibility of its icons.
        if (!task.getNote().isEmpty()) {
            taskRow.setViewVisibility(R.id.note_icon, View.VISIBLE);
        }

        if (task.isStarred()) {
            taskRow.setViewVisibility(R.id.star_icon, View.VISIBLE);
        }

        if (task.getAlarm() > 0) {
            taskRow.setViewVisibility(R.id.alarm_icon, View.VISIBLE);
        }

        if (Repeat.getRepeat(task.getRepeat_new()) != Repeat.Norepeat) {
            taskRow.setViewVisibility(R.id.repeat_icon, View.VISIBLE);
        }

        widget.addView(R.id.tasklist, taskRow);
        setListener(context, task, taskRow);
    }

    private void bindPriority(Context context, RemoteViews taskRow, Task task) {
        String prioLayoutPosition = mPreferences.getString(
                context.getString(R.string.key_pref_priority_layout_position), "left");
        // Any value other than "right", including an unknown one, places the priority marker on
        // the left.
        boolean prioIsLeft = !prioLayoutPosition.equals("right");
        // hide the unused side
        taskRow.setViewVisibility(prioIsLeft ? R.id.priority_right : R.id.priority_left, View.GONE);
        int currentPriorityLayoutId = prioIsLeft ? R.id.priority_left : R.id.priority_right;
        int priority = task.getPriority();

        // A priority outside 0–3 matches no case and leaves the marker image unset.
        switch (priority) {
            case 3:
                taskRow.setImageViewResource(currentPriorityLayoutId, R.color.prio_top);
                break;
            case 2:
                taskRow.setImageViewResource(currentPriorityLayoutId, R.color.prio_high);
                break;
            case 1:
                taskRow.setImageViewResource(currentPriorityLayoutId, R.color.prio_med);
                break;
            case 0:
                taskRow.setImageViewResource(currentPriorityLayoutId, R.color.prio_low);
                break;
        }
    }

    private void bindDuedate(Context context, RemoteViews taskRow, Task task, int appWidgetId) {
        boolean showTime = false;
        final boolean forceShowTime = mPreferences.getBoolean(context.getString(R.string.key_widget_force_show_time) + appWidgetId,
                Boolean.parseBoolean(context.getString(R.string.def_pref_widget_force_show_time)));
        final boolean alignText = mPreferences.getBoolean(context.getString(R.string.key_widget_align_text) + appWidgetId,
                Boolean.parseBoolean(context.getString(R.string.def_pref_widget_align_text)));
        long dueDate;
        // Projects show their own project due date instead of the plain due date.
        if (task.getType() == TaskType.PROJECT.value()) {
            dueDate = task.getDueDateProject();
        } else {
            dueDate = task.getDueDate();
        }

        // The formatted date is the default text; the today branch and the time options below may
        // replace it.
        taskRow.setTextViewText(R.id.due_date, DateFormat.format(mDateWidgetPattern, dueDate).toString());

        // The first matching threshold wins. A due date of yesterday is overdue. A date of 0 also
        // matches here, but its text is hidden further down.
        if (dueDate < DateHelper.getToday().getTimeInMillis()) { // < midnight TODAY
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_overdue),
                    Color.parseColor(context.getString(R.color.widget_colors_overdue))));
        } // due date time in the past but current date
        else if ((dueDate < Calendar.getInstance().getTimeInMillis()) && task.isDueTimeSet()) {
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_overdue),
                    Color.parseColor(context.getString(R.color.widget_colors_overdue))));
            showTime = true;
            // < EOD TODAY
        } else if (dueDate < DateHelper.getTodayEOD().getTimeInMillis()) {
            // The date text is replaced with the localized "today" label, and the time is shown
            // only if one was set.
            showTime = task.isDueTimeSet();
            taskRow.setTextViewText(R.id.due_date, context.getString(R.string.today));
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_today),
                    Color.parseColor(context.getString(R.color.widget_colors_today))));
            // < EOD Tomorrow
        } else if (dueDate < DateHelper.getTomorrowEOD().getTimeInMillis()) {
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_tomorrow),
                    Color.parseColor(context.getString(R.color.widget_colors_tomorrow))));
            // < EOD SIEBEN TAGE
        } else if (dueDate < DateHelper.getEOD(7).getTimeInMillis()) {
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_7days),
                    Color.parseColor(context.getString(R.color.widget_colors_7days))));
            // < EOD 14 TAGE
        } else if (dueDate < DateHelper.getEOD(14).getTimeInMillis()) {
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_14days),
                    Color.parseColor(context.getString(R.color.widget_colors_14days))));
            // ANSONSTEN, > EOD in 14 TAGEN
        } else {
            taskRow.setTextColor(R.id.due_date, mPreferences.getInt(context.getString(R.string.key_widget_colors_future),
                    Color.parseColor(context.getString(R.color.widget_colors_future))));
        }

        // showTime replaces the text with the time alone. Otherwise forceShowTime appends the time
        // to the date, and only when the task has a due time.
        if (showTime) {
            taskRow.setTextViewText(R.id.due_date, GuiHelper.formatTimeOrNone(context, dueDate, true, mTimePattern));
        } else if (task.isDueTimeSet() && forceShowTime) {
            taskRow.setTextViewText(R.id.due_date, DateFormat.format(mDateWidgetPattern, dueDate).toString() +
                    " " + DateFormat.format(mTimePattern, dueDate).toString());
        }

        // floating event: show floating icon
        if (task.getFloatingEvent() > 0) {
            taskRow.setViewVisibility(R.id.floatingFlag, View.VISIBLE);
        } else {
            if (dueDate > 0 || alignText) {
                taskRow.setViewVisibility(R.id.floatingFlag, View.INVISIBLE);
            }
        }

        if (dueDate > 0) {
            taskRow.setViewVisibility(R.id.due_date, View.VISIBLE);
        } else {
            // For alignment, a row without a due date still gets today's date as text and is set
            // INVISIBLE. The hidden view then takes the same width as a dated row, so titles line
            // up. Without alignment the view is GONE and takes no space.
            if (alignText) {
                taskRow.setTextViewText(R.id.due_date,
                        DateFormat.format(mDateWidgetPattern, Calendar.getInstance().getTimeInMillis()).toString());
                taskRow.setViewVisibility(R.id.due_date, View.INVISIBLE);
                taskRow.setViewVisibility(R.id.floatingFlag, View.INVISIBLE);
            } else {
                taskRow.setViewVisibility(R.id.due_date, View.GONE);
            }
        }
    }

    private void bindTaskType(RemoteViews taskRow, Task task) {
        // set type icon
        if (task.getType() == TaskType.PROJECT.value()) {
            taskRow.setImageViewResource(R.id.task_type, R.drawable.task_type_project_small);
            taskRow.setViewVisibility(R.id.task_type, View.VISIBLE);
        } else if (task.getType() == TaskType.CHECKLIST.value()) {
            taskRow.setImageViewResource(R.id.task_type, R.drawable.task_type_checklist_small);
            taskRow.setViewVisibility(R.id.task_type, View.VISIBLE);
        } else if (task.getType() == TaskType.CALL.value()) {
            taskRow.setImageViewResource(R.id.task_type, R.drawable.task_type_phone_small);
            taskRow.setViewVisibility(R.id.task_type, View.VISIBLE);
        } else if (task.getType() == TaskType.EMAIL.value()) {
            taskRow.setImageViewResource(R.id.task_type, R.drawable.task_type_email_small);
            taskRow.setViewVisibility(R.id.task_type, View.VISIBLE);
        } else if (task.getType() == TaskType.SMS.value()) {
            taskRow.setImageViewResource(R.id.task_type, R.drawable.task_type_sms_small);
            taskRow.setViewVisibility(R.id.task_type, View.VISIBLE);
        }

        // A positive parent id marks a subtask. Checklist items get their own icon, and other
        // children get the generic child icon.
        if (task.getParent() > 0) {
            if (task.getType() == TaskType.CHECKLISTITEM.value()) {
                taskRow.setImageViewResource(R.id.subtask, R.drawable.task_type_checklist_item_small);
            } else {
                taskRow.setImageViewResource(R.id.subtask, R.drawable.task_type_child_small);
            }
            taskRow.setViewVisibility(R.id.subtask, View.VISIBLE);
        }
    }

    private void setListener(Context context, Task task, RemoteViews taskRow) {
        Intent i;
        // Projects and checklists open TaskList with the list type, and the id is stored under
        // Column.ID.name(). Other types open the activity returned by TaskManager.getClass, with
        // the id under Column.ID.value().
        if (task.getType() == TaskType.PROJECT.value()) { // open project tasklist
            i = new Intent(context, TaskList.class);
            i.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
            i.putExtra(Task.Column.ID.name(), task.getId());
        } else if (task.getType() == TaskType.CHECKLIST.value()) { // open checklist tasklist
            i = new Intent(context, TaskList.class);
            i.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
            i.putExtra(Task.Column.ID.name(), task.getId());
        } else {
            i = new Intent(context, TaskManager.getClass(task.getType()));
            i.putExtra(Task.Column.ID.value(), task.getId());
        }

        i.putExtra("WIDGET_CLICK", true);
        // CLEAR_TOP reuses an existing instance of the target activity in the task and closes the
        // activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The task id serves as the request code, so each task gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one that already exists.
        PendingIntent pendingIntent = PendingIntentHelper.getActivity(context, (int) task.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the title view responds to clicks.
        taskRow.setOnClickPendingIntent(R.id.title, pendingIntent);
    }

    private void setBackPanelColor(Context context, RemoteViews widget) {
        // A solid 100x100 ARGB_8888 bitmap is filled with the chosen color and set as an image, so
        // an alpha value in the stored color is kept.
        Bitmap originalBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap);
        int backgroundColor = mPreferences.getInt(context.getString(R.string.key_widget_colors_bg),
                Color.parseColor(context.getString(R.color.widget_colors_bg)));

        canvas.drawColor(backgroundColor);
        widget.setImageViewBitmap(R.id.backpanelImg, originalBitmap);
    }
}
