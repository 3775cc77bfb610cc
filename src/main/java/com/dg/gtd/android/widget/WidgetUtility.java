/*
 * Clears one widget's stored settings when that widget is removed. Each setting lives under a
 * resource-string key with the widget id appended, so removing the suffixed keys leaves other
 * widgets' entries in place.
 */
package com.dg.gtd.android.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.gtd.android.lite.R;

public class WidgetUtility {

	/**
	 * Called from WidgetProvider.onDeleted once for each deleted id. Each key is removed and
	 * committed on its own, which makes one synchronous write per key. A key that was never stored
	 * is simply absent, so removing it changes nothing. A new per-widget setting must be added to
	 * this list, or its value stays in the file after the widget is gone.
	 */
	public static void removePreferences(SharedPreferences preferences, Context context, int appWidgetId) {
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_dashbaord) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_all) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_hotlist) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_starred) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_inbox) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_header_completed) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_pref_widget_use_hotlist_prefs) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_header_pref) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_footer_pref) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_task_pref) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_pref) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_task_title) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_overdue) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_today) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_tomorrow) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_7days) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_14days) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_future) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_colors_next_action) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_hide_nodate) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_show_nextaction) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_use_hotlist_prefs) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_font_size) + appWidgetId).commit();
		preferences.edit().remove(context.getString(R.string.key_widget_align_text) + appWidgetId).commit();

	}

}
