/*
 * Drives a home-screen icon widget that shows a badge with hot-task counts and, if the user
 * chooses, a label, and opens Welcome when tapped. The system calls onUpdate with specific widget
 * ids. The custom FORCE_WIDGET_UPDATE broadcast instead looks up every placed instance of this
 * provider and refreshes them all. Both paths end in the private updateCounter, which queries the
 * DAO once and then pushes views to each id. The label setting is stored per widget under the
 * string resource key plus the widget id, and onDeleted removes those entries.
 */
package com.dg.gtd.android.intent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;

public class IconWidgetReceiver extends AppWidgetProvider {
	static final String TAG = IconWidgetReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive");

		// The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// other callbacks. Only the custom action is handled here.
		super.onReceive(context, intent);
		String action = intent.getAction();
		
		if ("com.dg.intent.action.FORCE_WIDGET_UPDATE".equals(action)) {
			updateCounter(context);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Logger.d(TAG, "onEnabled");
		super.onEnabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// An empty id array skips opening a preferences editor at all.
		int len = appWidgetIds.length;
		if (len > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = 0; i < len; i++) 
				editor.remove(context.getString(R.string.key_widget_hotlist_label) + appWidgetIds[i]);
			// commit writes the removals synchronously before the system finishes deleting the
			// widget.
			editor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.d(TAG, "onUpdate");
		updateCounter(context, appWidgetManager, appWidgetIds);
	}

	public void updateCounter(Context context) {
		ComponentName thisWidget = new ComponentName(context, IconWidgetReceiver.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// This returns the ids of all current instances of this provider. With none placed,
		// updateCounter does nothing.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		updateCounter(context, appWidgetManager, appWidgetIds);
	}
	
	private void updateCounter(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int len = appWidgetIds.length;
		if (len > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			TaskDAOImpl mTaskDAO = new TaskDAOImpl(context);
			// Only indexes 0 and 1 are read below. Index 0 decides the badge and index 1 is an
			// optional prefix.
			Integer[] stats = mTaskDAO.getHotTaskCounter();
			// The DAO is released right after its one query, before any views are built.
			mTaskDAO.destroy();


			// One RemoteViews object is reused for every id. Each pass sets the badge, label and
			// click intent again before calling updateAppWidget, so nothing stale carries over
			// from the previous widget.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon);
			
			for (int i = 0; i < len; i++) {
				int appWidgetId = appWidgetIds[i];
				
				// With stats {5, 2} the badge reads "2/5", with {5, 0} it reads "5", and when
				// stats[0] is 0 or less the badge is hidden.
				if (stats[0] > 0) {
					StringBuilder count_text_builder = new StringBuilder();

                    if (stats[1] > 0)
						count_text_builder.append(Integer.toString(stats[1])).append("/");
					count_text_builder.append(Integer.toString(stats[0]));
					views.setTextViewText(R.id.widget_count, count_text_builder.toString());
					views.setViewVisibility(R.id.badge_layout, View.VISIBLE);
				} else 
					views.setViewVisibility(R.id.badge_layout, View.GONE);
				
				// Boolean.valueOf on the default string gives true only for "true" in any letter
				// case. Any other text gives false.
				boolean hotlistLabelVisible = prefs.getBoolean(
						context.getString(R.string.key_widget_hotlist_label) + appWidgetId, 
						Boolean.valueOf(context.getString(R.string.def_pref_widget_hotlist_label)));
				views.setViewVisibility(R.id.widget_label, hotlistLabelVisible ? View.VISIBLE : View.GONE);
				
				Intent intentActivity = new Intent(context, Welcome.class);
				intentActivity.putExtra("WIDGET_BADGE_CLICK", true);
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The widget id is passed as the request code and FLAG_UPDATE_CURRENT refreshes
				// the extras of an existing matching intent.
				views.setOnClickPendingIntent(R.id.widget_layout, 
						PendingIntentHelper.getActivity(context, appWidgetId, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT));
				
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}
}
