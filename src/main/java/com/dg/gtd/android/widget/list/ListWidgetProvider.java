/*
 * Drives a home-screen list widget. Each refresh builds RemoteViews for every widget id from
 * getLayoutId(), binds R.id.list to ListWidgetService through a per-widget service intent, paints
 * the back panel from a preference colour and installs a click template that broadcasts
 * VIEW_TASK_ACTION back to this provider. Refreshes come from the system's onUpdate or from the
 * force-update and locator broadcasts in onReceive; the broadcast path can first apply locator
 * filters for widgets that opted in. onReceive turns a clicked item into an activity launch chosen
 * by task type. Subclasses override only getWidgetClass and getLayoutId.
 */
package com.dg.gtd.android.widget.list;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.helper.FilterHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.widget.WidgetProvider;
import com.dg.gtd.android.widget.WidgetUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

public class ListWidgetProvider extends AppWidgetProvider {
    static final String TAG = ListWidgetProvider.class.getSimpleName();
    public static final String VIEW_TASK_ACTION = "com.dg.gtd.android.widget.list.VIEW_TASK_ACTION";
    public static final String EXTRA_ITEM = "com.dg.gtd.android.widget.list.EXTRA_ITEM";
    public static final String EXTRA_ID = "com.dg.gtd.android.widget.list.EXTRA_ID";
    public static final String EXTRA_TYPE = "com.dg.gtd.android.widget.list.EXTRA_TYPE";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.d(TAG, "onDeleted");
        // Per-widget settings live in this named preferences file, so each removed id has its
        // entries cleared there.
        SharedPreferences prefs = context.getSharedPreferences("com.dg.gtd.android.lite_preferences", 
                Context.MODE_PRIVATE);
        final int N = appWidgetIds.length;
        if (N > 0) {
            for (int i = 0; i < N; i++) {
                Logger.d(TAG, "deleting id=" + appWidgetIds[i]);
                WidgetUtility.removePreferences(prefs, context, appWidgetIds[i]);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Logger.d(TAG, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Logger.d(TAG, "onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");
        if (intent.getAction().equals(VIEW_TASK_ACTION)) {
            // Both extras fall back to 0 when absent, since the click template itself carries only
            // the widget id.
            long taskId = intent.getLongExtra(ListWidgetProvider.EXTRA_ID, 0);
            int type = intent.getIntExtra(ListWidgetProvider.EXTRA_TYPE, 0);
            Intent taskIntent;
            // Projects and checklists open TaskList keyed by Column.ID.name(). Other types open
            // the class TaskManager maps from the type and use Column.ID.value() as the key.
            if (type == TaskType.PROJECT.value()) {
                taskIntent = new Intent(context, TaskList.class);
                taskIntent.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
                taskIntent.putExtra(Task.Column.ID.name(), taskId);
            } else if (type == TaskType.CHECKLIST.value()) {
                taskIntent = new Intent(context, TaskList.class);
                taskIntent.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
                taskIntent.putExtra(Task.Column.ID.name(), taskId);
            } else {
                taskIntent = new Intent(context, TaskManager.getClass(type));
                taskIntent.putExtra(Task.Column.ID.value(), taskId);
            }
            taskIntent.putExtra("WIDGET_CLICK", true);
            // NEW_TASK is required because a receiver context has no activity task. CLEAR_TOP
            // reuses an existing instance of the target activity and drops activities above it.
            taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(taskIntent);
        } else if ("com.dg.intent.action.FORCE_WIDGET_UPDATE".equals(intent.getAction()) || 
                "com.dg.gtd.LOCATOR_FILTER_PRIVATE".equals(intent.getAction())) {
            // The broadcast intent is passed on so its data can drive locator filtering.
            prepareViews(context, intent);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.d(TAG, "onUpdate");
        // No intent is passed, so locator filters are left untouched on a system update.
        prepareViews(context, appWidgetManager, appWidgetIds, null);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void prepareViews(Context context, Intent intent) {
        Logger.d(TAG, "prepareViews(Context)");
        ComponentName thisWidget = new ComponentName(context, getWidgetClass());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up every placed instance of the concrete subclass, so each variant refreshes only
        // its own widgets.
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        prepareViews(context, manager, appWidgetIds, intent);
        // Makes the list collections refetch their rows. The onUpdate path does not do this.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
    }

    private void prepareViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
            Intent intent) {
        Logger.d(TAG, "prepareViews(Context, AppWidgetManager, int[])");
        for (int i = 0; i < appWidgetIds.length; i++) {
            Logger.d(TAG, "prepareViews appWidgetId=" + appWidgetIds[i]);
            Intent svcIntent = new Intent(context, ListWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Encoding the extras into the data URI makes each widget's service intent distinct
            // under Intent.filterEquals, so widgets do not share one list adapter.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            if (intent != null && intent.getData() != null) {
                SharedPreferences prefs = context.getSharedPreferences(
                        "com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
                // The opt-in flag is stored per widget under the resource key plus the widget id
                // and defaults to false.
                if (prefs.getBoolean(context.getString(R.string.key_pref_listen_locator_broadcast_message) + appWidgetIds[i],
                        false)) {
                    FilterHelper.setFilters(context, intent.getData(), appWidgetIds[i]);
                }
            }
    
            RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId());
            rv.setRemoteAdapter(appWidgetIds[i], R.id.list, svcIntent);
    
            // The panel colour is re-read on every refresh, so a changed preference shows up on
            // the next update.
            setBackPanelColor(context, rv);
    
            // Targeting getWidgetClass() sends clicks from a subclass's widget back to that
            // subclass's onReceive.
            Intent openActivity = new Intent(context, getWidgetClass());
            openActivity.setAction(VIEW_TASK_ACTION);
            openActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
    
            PendingIntent openTaskPendingIntent = PendingIntentHelper.getBroadcast(context, 0, openActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Clicks on list rows fire this template, and the system merges each row's fill-in
            // extras into it.
            rv.setPendingIntentTemplate(R.id.list, openTaskPendingIntent);
    
            // Sets the listeners from WidgetProvider on these views before they are pushed to the
            // host.
            WidgetProvider.setListeners(context, appWidgetManager, appWidgetIds[i], rv);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    /**
     * Takes the ARGB value from the preferences and sets it as the color of the back panel.
     */
    private void setBackPanelColor(Context context, RemoteViews rv) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fixed 100x100 bitmap filled with a single ARGB colour serves as the panel image.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With no stored colour, the colour string from the widget_colors_bg resource is parsed
        // instead.
        canvas.drawColor(prefs.getInt(context.getString(R.string.key_widget_colors_bg), Color
                .parseColor(context.getString(R.color.widget_colors_bg))));
        rv.setImageViewBitmap(R.id.backpanelImg, bitmap);
    }

    /**
     * Overridden by subclasses. This class drives the widget-id lookup and the click broadcast
     * target.
     */
    protected Class getWidgetClass() {
        return ListWidgetProvider.class;
    }

    /**
     * Overridden by subclasses to supply their layout. It must contain R.id.list and
     * R.id.backpanelImg.
     */
    protected int getLayoutId() {
        return R.layout.list_widget;
    }
}
