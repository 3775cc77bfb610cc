/*
 * Home-screen widget provider that answers the system widget callbacks and two custom broadcasts.
 * Updates from onUpdate, and broadcasts that refresh every instance of this provider class, all
 * end in prepareViews. prepareViews hands the widget ids, a row limit and an optional filter Uri
 * to UpdateWidgetService. The static setListeners styles one widget's header, wires its click
 * targets and publishes the views. On deletion, each widget's per-id preferences are cleared
 * through WidgetUtility, using the same preferences file that setListeners reads.
 */
package com.dg.gtd.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.widget.AppWidgetSettingsActivityCompat;
import com.dg.gtd.android.utility.PreferenceHelper;
import com.dg.gtd.common.model.enums.TaskListType;

public class WidgetProvider extends AppWidgetProvider {
	final static String TAG = WidgetProvider.class.getSimpleName();
	public static final String LLAMA_FILTERS = "LlamaFilters";
	public static final String MAX_WIDGET_ROWS = "maxrows";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive");
		// super.onReceive still dispatches the standard widget broadcasts to onUpdate and
		// onDeleted, so the custom actions below are checked in addition to those.
		super.onReceive(context, intent);
		// Either custom action refreshes every instance of this provider, and the intent's data
		// Uri, possibly null, becomes the filter.
		if ("com.dg.intent.action.FORCE_WIDGET_UPDATE".equals(intent.getAction())
				|| "com.dg.gtd.LOCATOR_FILTER_PRIVATE".equals(intent.getAction())) {
			prepareViews(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Logger.d(TAG, "onUpdate");
		// A null intent means these ids are sent without a filter Uri.
		prepareViews(context, appWidgetManager, appWidgetIds, null);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.d(TAG, "onDeleted");
		SharedPreferences preferences = context.getSharedPreferences("com.dg.gtd.android.lite_preferences",
				Context.MODE_PRIVATE);
		// Keys are removed before super runs, and an empty id array leaves the preferences
		// untouched.
		int n = appWidgetIds.length;
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				Logger.d(TAG, "deleting id=" + appWidgetIds[i]);
				WidgetUtility.removePreferences(preferences, context, appWidgetIds[i]);
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	private void prepareViews(Context context, Intent intent) {
		// getClass() gives the runtime class, so a subclass provider refreshes only its own widget
		// ids.
		ComponentName thisWidget = new ComponentName(context, getClass());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		prepareViews(context, appWidgetManager, appWidgetIds, intent);
	}

	private void prepareViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Intent intent) {
		Logger.d(TAG, "prepareViews");
		Uri filterUri = null;
		if (intent != null) {
			filterUri = intent.getData();
		}
		// getMaxRows is called on this, so a subclass override changes the row limit sent with the
		// request.
		UpdateWidgetService.startWorkRequest(context, appWidgetIds, this.getMaxRows(), filterUri);
	}

	/**
	 * The row limit is 40 here, and subclasses may return another value.
	 */
	protected int getMaxRows() {
		return 40;
	}

	/**
	 * Applies one widget's header style and click targets to remoteViews and then publishes it
	 * with updateAppWidget. Changes made to remoteViews after this call are not pushed by it.
	 */
	public static void setListeners(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			RemoteViews remoteViews) {

		SharedPreferences prefs = context.getSharedPreferences("com.dg.gtd.android.lite_preferences",
				Context.MODE_PRIVATE);

		Logger.d(TAG, "Set listeners for widget id:" + appWidgetId);

		int fontSize = PreferenceHelper.getWidgetFontSize(context, appWidgetId);
		// The title color key has no widget id appended, so all widgets share it. The fallback is
		// the color resource's text form parsed by Color.parseColor.
		int taskTitleColor = prefs.getInt(context.getString(R.string.key_widget_colors_task_title),
				Color.parseColor(context.getString(R.color.widget_colors_task_title)));

		remoteViews.setFloat(R.id.title, "setTextSize", fontSize);
		remoteViews.setTextColor(R.id.title, taskTitleColor);
		// The title is cleared first so button mode shows no leftover text. The custom-title
		// branch below sets it again.
		remoteViews.setTextViewText(R.id.title, "");

		// Header buttons are only set up when no custom title is shown
		if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_title) + appWidgetId,
				Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_title)))) {
			remoteViews.setViewVisibility(R.id.actions, View.VISIBLE);

			// Each of the six buttons follows one rule. Its per-widget boolean is stored under the
			// key with the widget id appended and defaults to the parsed resource string. False
			// hides the button and true wires its click. Visibility is set in both branches, so
			// the result depends only on the current preference values.
			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_dashbaord) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_dashbaord)))) {
				remoteViews.setViewVisibility(R.id.dashboard_bg, View.GONE);
			} else {
				Intent dashboard = new Intent(context, Dashboard.class);
				dashboard.putExtra("WIDGET_CLICK", true);
				dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Each button gets its own request code, from -1 to -8. PendingIntents whose
				// intents differ only in extras count as equal, so with FLAG_UPDATE_CURRENT the
				// TaskList buttons, which differ only in TASKLIST_TYPE, would otherwise overwrite
				// each other's extras.
				remoteViews.setOnClickPendingIntent(
						R.id.dashboard_bg,
						PendingIntentHelper.getActivity(context, -1, dashboard,
								PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.dashboard_bg, View.VISIBLE);
			}

			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_all) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_all)))) {
				remoteViews.setViewVisibility(R.id.all_bg, View.GONE);
			} else {
				Intent all = new Intent(context, TaskList.class);
				all.putExtra("WIDGET_CLICK", true);
				all.putExtra("TASKLIST_TYPE", TaskListType.ALL.name());
				all.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				remoteViews.setOnClickPendingIntent(R.id.all_bg, PendingIntentHelper.getActivity(context,
						-2, all, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.all_bg, View.VISIBLE);
			}

			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_hotlist) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_hotlist)))) {
				remoteViews.setViewVisibility(R.id.hotlist_bg, View.GONE);
			} else {
				Intent hotlist = new Intent(context, TaskList.class);
				hotlist.putExtra("WIDGET_CLICK", true);
				hotlist.putExtra("TASKLIST_TYPE", TaskListType.HOTLIST.name());
				hotlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				remoteViews.setOnClickPendingIntent(R.id.hotlist_bg, PendingIntentHelper.getActivity(context,
						-3, hotlist, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.hotlist_bg, View.VISIBLE);
			}

			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_starred) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_starred)))) {
				remoteViews.setViewVisibility(R.id.starred_bg, View.GONE);
			} else {
				Intent starred = new Intent(context, TaskList.class);
				starred.putExtra("WIDGET_CLICK", true);
				starred.putExtra("TASKLIST_TYPE", TaskListType.STARRED.name());
				starred.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				remoteViews.setOnClickPendingIntent(R.id.starred_bg, PendingIntentHelper.getActivity(context,
						-4, starred, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.starred_bg, View.VISIBLE);
			}

			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_inbox) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_inbox)))) {
				remoteViews.setViewVisibility(R.id.inbox_bg, View.GONE);
			} else {
				Intent inbox = new Intent(context, TaskList.class);
				inbox.putExtra("WIDGET_CLICK", true);
				inbox.putExtra("TASKLIST_TYPE", TaskListType.INBOX.name());
				inbox.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				remoteViews.setOnClickPendingIntent(R.id.inbox_bg, PendingIntentHelper.getActivity(context,
						-5, inbox, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.inbox_bg, View.VISIBLE);
			}

			if (!prefs.getBoolean(context.getString(R.string.key_pref_widget_header_completed) + appWidgetId,
					Boolean.parseBoolean(context.getString(R.string.def_pref_widget_header_completed)))) {
				remoteViews.setViewVisibility(R.id.complete_bg, View.GONE);
			} else {
				Intent completed = new Intent(context, TaskList.class);
				completed.putExtra("WIDGET_CLICK", true);
				completed.putExtra("TASKLIST_TYPE", TaskListType.COMPLETED.name());
				completed.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				remoteViews.setOnClickPendingIntent(R.id.complete_bg, PendingIntentHelper.getActivity(context,
						-6, completed, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setViewVisibility(R.id.complete_bg, View.VISIBLE);
			}
		} else {
			// With a custom title, the whole actions row is hidden and the saved per-widget title
			// is shown, or an empty string if none was saved.
			remoteViews.setViewVisibility(R.id.actions, View.GONE);
			remoteViews.setTextViewText(R.id.title, prefs.getString(
					context.getString(R.string.key_pref_widget_header_title_string) + appWidgetId, ""));
		}

		// The quick-task, add and settings targets are wired in both header modes. Quick task
		// opens the inbox list with flag_quick_task set.
		Intent flash = new Intent(context, TaskList.class);
		flash.putExtra("WIDGET_CLICK", true);
		flash.putExtra("TASKLIST_TYPE", TaskListType.INBOX.name());
		flash.putExtra("flag_quick_task", true);
		flash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		remoteViews.setOnClickPendingIntent(R.id.flash_bg, PendingIntentHelper.getActivity(context,
				-7, flash, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent add = new Intent(context, TaskDetailExt.class);
		add.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		remoteViews.setOnClickPendingIntent(R.id.plus_bg, PendingIntentHelper.getActivity(context,
				-8, add, PendingIntent.FLAG_UPDATE_CURRENT));

		// The settings request code is the widget id, and the intent carries that id as
		// EXTRA_APPWIDGET_ID. This keeps each widget's settings button from sharing one
		// PendingIntent, and its extra, with the settings button of another widget.
		Intent settings = new Intent(context, AppWidgetSettingsActivityCompat.class);
		settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		remoteViews.setOnClickPendingIntent(R.id.settings_bg, PendingIntentHelper.getActivity(context, appWidgetId,
				settings, PendingIntent.FLAG_UPDATE_CURRENT));

		// None of the RemoteViews changes above reach the screen until this single update is made.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}

}
