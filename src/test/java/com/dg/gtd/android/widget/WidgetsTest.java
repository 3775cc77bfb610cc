/*
 * Places home-screen widgets in a Robolectric AppWidgetManager and checks what they show, where
 * their clicks lead, and how their settings screens store per-widget preferences. place binds an
 * id and delivers the update broadcast. click and lastUpdateBroadcast then follow the intents the
 * widgets and settings activities send. setUp routes WorkManager onto the test thread, which makes
 * widget updates that go through it finish before idle() returns. Per-widget preference keys are
 * the base key with the widget id appended, for example the star filter key followed by 31.
 */
package com.dg.gtd.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dg.gtd.android.AppTestCase;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.GtdContextList;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.intent.IconWidgetReceiver;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.prefs.widget.AppWidgetSettingsActivityCompat;
import com.dg.gtd.android.prefs.widget.HotlistWidgetSettingsActivityCompat;
import com.dg.gtd.android.widget.list.ListWidgetBigIconsProvider;
import com.dg.gtd.android.widget.list.ListWidgetProvider;
import com.dg.gtd.android.widget.list.ListWidgetService;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class WidgetsTest extends AppTestCase {
	/**
	 * The shadow of the app's AppWidgetManager; it keeps the bound ids and the last RemoteViews
	 * each widget was given.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// on a device WorkManager starts itself through the provider the manifest declares; here it
		// gets the same set-up, but runs its work on this thread
		assertNotNull(ctx.getPackageManager().resolveContentProvider(ctx.getPackageName() + ".androidx-startup", 0));
		// SynchronousExecutor runs each piece of work where it is submitted, so work the widgets
		// enqueue completes inside the same call.
		Configuration cfg = new Configuration.Builder().setExecutor(new SynchronousExecutor())
				.setTaskExecutor(new SynchronousExecutor())
				.setDefaultProcessName(Application.getProcessName()).build();
		// Replaces the WorkManager singleton. This has to happen before any widget code asks for
		// WorkManager, or that code would get a default instance running on background threads.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, cfg,
				new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
	}

	/** Binds a new widget to the provider and hands the provider the update broadcast, as the launcher does. */
	private View place(AppWidgetProvider provider, int id) {
		widgets.bindAppWidgetId(id, new ComponentName(ctx, provider.getClass()));
		// The update goes straight to this provider instance, not through the system, with the new
		// id as the only one to update.
		provider.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(ctx, provider.getClass()))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		idle();
		// getViewFor inflates the RemoteViews the provider last pushed for this id.
		return widgets.getViewFor(id);
	}

	private Intent click(View v) {
		// performClick returns false when the view has no click handler, so this also proves the
		// widget wired a pending intent to it.
		assertTrue(v.performClick());
		idle();
		return shadowOf(ctx).getNextStartedActivity();
	}

	@Test
	public void taskListWidgetShowsTasksAndOpensThem() {
		long milk = task("Buy milk", false, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis())).getId();
		task("Call bank", false, null);
		// Twelve open tasks in total; the widget below is expected to lay out rows for only eight
		// of them.
		for (int i = 0; i < 10; i++) task("Task " + i, false, null);

		View w = place(new Widget41(), 41);
		ViewGroup rows = w.findViewById(R.id.tasklist);
		assertEquals(8, rows.getChildCount());
		TextView first = rows.getChildAt(0).findViewById(R.id.title);
		// The task due today noon comes first, ahead of the undated ones.
		assertEquals("Buy milk", first.getText().toString());

		Intent open = click(first);
		assertEquals(TaskDetailExt.class.getName(), open.getComponent().getClassName());
		assertEquals(milk, open.getLongExtra(Task.Column.ID.value(), 0));

		Intent hotlist = click(w.findViewById(R.id.hotlist_bg));
		assertEquals(TaskList.class.getName(), hotlist.getComponent().getClassName());
		assertEquals(TaskListType.HOTLIST.name(), hotlist.getStringExtra("TASKLIST_TYPE"));
		Intent settings = click(w.findViewById(R.id.settings_bg));
		// The settings button carries the widget's own id, so the settings screen knows which
		// widget's keys to edit.
		assertEquals(41, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void listWidgetRowsOpenTheirTask() {
		long rent = task("Pay rent", false, null).getId();
		ListView list = place(new ListWidgetBigIconsProvider(), 29).findViewById(R.id.list);
		// the host binds to the service and shows this widget's rows as collection items
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
				.onGetViewFactory(new Intent(ctx, ListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 29));
		// onDataSetChanged loads the rows, so getCount and getViewAt have data only after it.
		rows.onCreate();
		rows.onDataSetChanged();
		// This adapter hands the factory's rows to the ListView the way a widget host would, and
		// applies each row's RemoteViews as a real view.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return rows.getCount(); }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return rows.getItemId(i); }
			public View getView(int i, View old, ViewGroup parent) {
				RemoteViews item = rows.getViewAt(i);
				// Marks the row as a collection child, so its click fills in the list's
				// pending-intent template instead of needing its own pending intent.
				item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return item.apply(ctx, parent);
			}
		});
		// Exact measure specs give the list a real size, without which it would create no child
		// views to check.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getChildCount());
		TextView title = list.getChildAt(0).findViewById(R.id.title);
		assertEquals("Pay rent", title.getText().toString());

		// a tap fills the provider's template; the provider's broadcast opens the task
		title.performClick();
		idle();
		List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
		Intent tap = sent.get(sent.size() - 1);
		assertEquals(ListWidgetProvider.VIEW_TASK_ACTION, tap.getAction());
		assertEquals(ListWidgetBigIconsProvider.class.getName(), tap.getComponent().getClassName());
		// The recorded broadcast is delivered to a fresh provider by hand; its handling is what
		// starts the editor for that row's task.
		new ListWidgetBigIconsProvider().onReceive(ctx, tap);
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals(TaskDetailExt.class.getName(), open.getComponent().getClassName());
		assertEquals(rent, open.getLongExtra(Task.Column.ID.value(), 0));
	}

	@Test
	public void hotlistBadgeCountsOverdueAndHotTasksAndOpensTheHotlist() {
		View w = place(new IconWidgetReceiver(), 30);
		// With no tasks the badge is hidden.
		assertEquals(View.GONE, w.findViewById(R.id.badge_layout).getVisibility());

		task("Overdue", false, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis() - DateUtils.DAY_IN_MILLIS));
		task("Hot", false, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis() + DateUtils.DAY_IN_MILLIS));
		// The four tasks are: one overdue, one due tomorrow, one a month out and one undated. The
		// badge is expected to read 1/2 once they exist.
		task("Later", false, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis() + 30 * DateUtils.DAY_IN_MILLIS));
		task("Undated", false, null);
		// The forced update broadcast makes the receiver redraw the icon widget for the new tasks.
		new IconWidgetReceiver().onReceive(ctx, new Intent("com.dg.intent.action.FORCE_WIDGET_UPDATE"));
		idle();
		w = widgets.getViewFor(30);
		assertEquals(View.VISIBLE, w.findViewById(R.id.badge_layout).getVisibility());
		assertEquals("1/2", ((TextView) w.findViewById(R.id.widget_count)).getText().toString());
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_label).getVisibility());

		Intent welcome = click(w.findViewById(R.id.widget_layout));
		assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
		// The icon widget opens Welcome, whose setup is expected to pass on straight to the
		// hotlist.
		Robolectric.buildActivity(Welcome.class, welcome).setup();
		Intent hotlist = shadowOf(ctx).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), hotlist.getComponent().getClassName());
		assertEquals(TaskListType.HOTLIST.name(), hotlist.getStringExtra("TASKLIST_TYPE"));
	}

	/** The widget-update broadcast the code sent last. */
	private Intent lastUpdateBroadcast() {
		List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
		// Scans from the newest broadcast back, so an update sent earlier in the test is not
		// mistaken for the one just sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("com.dg.intent.action.FORCE_WIDGET_UPDATE".equals(sent.get(i).getAction())) return sent.get(i);
		}
		throw new AssertionError("no widget update sent");
	}

	@Test
	public void widgetSettingsKeepPerWidgetKeysThatTheWidgetReads() {
		task("Plain", false, null);
		task("Starred", false, t -> t.setStarred(true));
		// Only "Starred" has a star and no context, so it is the one task that should pass both
		// filters set below.
		task("Starred elsewhere", false, t -> { t.setStarred(true); t.setContext(5); });
		place(new Widget43(), 31);
		SharedPreferences prefs = prefs();

		AppWidgetSettingsActivityCompat a = Robolectric.buildActivity(AppWidgetSettingsActivityCompat.class,
				new Intent(ctx, AppWidgetSettingsActivityCompat.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31)).setup().get();
		PreferenceFragmentCompat main = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Tapping the star filter preference for widget 31 turns it on.
		main.findPreference(ctx.getString(R.string.key_pref_filter_on_star) + 31).performClick();
		// the context filter is picked in the context list and kept for this widget
		main.findPreference(ctx.getString(R.string.key_pref_filter_on_contexts) + 31).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		GtdContextList contexts = start(GtdContextList.class, pick);
		contexts.findViewById(R.id.sel_nocontext).performClick();
		contexts.getOnBackPressedDispatcher().onBackPressed();
		// The result of the context list goes back to the settings activity as if it returned
		// normally, so the activity can store the selection.
		shadowOf(a).receiveResult(pick, shadowOf(contexts).getResultCode(), shadowOf(contexts).getResultIntent());
		// The value stored after tapping the no-context choice; the key ends in the widget id.
		assertEquals("|\u00ac0|\u00ac", prefs.getString(ctx.getString(R.string.key_pref_filter_on_contexts) + 31, ""));
		// Opens the header sub-screen, which replaces the main fragment in android.R.id.content.
		a.onPreferenceStartFragment(main, main.findPreference(ctx.getString(R.string.key_widget_header_pref)));
		idle();
		PreferenceFragmentCompat header = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		header.findPreference(ctx.getString(R.string.key_pref_widget_header_dashbaord) + 31).performClick();
		assertFalse(prefs.getBoolean(ctx.getString(R.string.key_pref_widget_header_dashbaord) + 31, true));
		// Returns to the main screen so the colours sub-screen can be opened from it.
		a.getSupportFragmentManager().popBackStackImmediate();
		a.onPreferenceStartFragment(main, main.findPreference(ctx.getString(R.string.key_widget_colors_pref)));
		idle();
		PreferenceFragmentCompat colours = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(colours.findPreference(ctx.getString(R.string.key_widget_colors_overdue)));

		a.getOnBackPressedDispatcher().onBackPressed();
		// Leaving the settings returns RESULT_OK with the widget id and sends an update broadcast,
		// which is delivered to the provider by hand below.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(31, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		new Widget43().onReceive(ctx, lastUpdateBroadcast());
		idle();
		View w = widgets.getViewFor(31);
		ViewGroup rows = w.findViewById(R.id.tasklist);
		assertEquals(1, rows.getChildCount());
		assertEquals("Starred", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// The switched-off dashboard header is gone while the hotlist button stays.
		assertEquals(View.GONE, w.findViewById(R.id.dashboard_bg).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.hotlist_bg).getVisibility());

		// a removed widget leaves no settings behind
		new Widget43().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31));
		assertFalse(prefs.contains(ctx.getString(R.string.key_pref_widget_header_dashbaord) + 31));
	}

	@Test
	public void hotlistWidgetSettingsHideTheLabel() {
		place(new IconWidgetReceiver(), 32);
		HotlistWidgetSettingsActivityCompat a = Robolectric.buildActivity(HotlistWidgetSettingsActivityCompat.class,
				new Intent(ctx, HotlistWidgetSettingsActivityCompat.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 32)).setup().get();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The hotlist label preference for widget 32 starts checked, so this click turns it off.
		f.findPreference(ctx.getString(R.string.key_widget_hotlist_label) + 32).performClick();
		a.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(32, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		new IconWidgetReceiver().onReceive(ctx, lastUpdateBroadcast());
		assertEquals(View.GONE, widgets.getViewFor(32).findViewById(R.id.widget_label).getVisibility());
	}

	/**
	 * Searches the view tree depth-first and returns the first EditText, or null when there is
	 * none.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/**
	 * The older screens use android.preference, so preferences are clicked through the
	 * PreferenceScreen and the values read from the default shared preferences.
	 */
	@Test
	public void legacyWidgetPreferencesStoreWhatThePickersSet() {
		Intent i = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 33);
		AppWidgetPreferences a = Robolectric.buildActivity(AppWidgetPreferences.class,
				new Intent(i).setClass(ctx, AppWidgetPreferences.class)).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// font size: the wheel picks 20 and OK stores it for this widget
		a.findPreference(ctx.getString(R.string.key_widget_font_size)).performClick(a.getPreferenceScreen());
		androidx.appcompat.app.AlertDialog font = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) font.findViewById(R.id.number)).setCurrentItem(20 - 12);
		font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The font size is stored as a float under the key with the widget id appended.
		assertEquals(20f, prefs.getFloat(ctx.getString(R.string.key_widget_font_size) + 33, 0), 0);
		// a colour: the picker stores the chosen colour under its key
		a.findPreference(ctx.getString(R.string.key_widget_colors_overdue)).performClick(a.getPreferenceScreen());
		android.app.AlertDialog colour = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The text "#FF00FF00" is parsed and saved as the int 0xFF00FF00.
		findEdit(colour.getWindow().getDecorView()).setText("#FF00FF00");
		colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The colour is read back under the base key, without the widget id.
		assertEquals(0xFF00FF00, prefs.getInt(ctx.getString(R.string.key_widget_colors_overdue), 0));
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(33, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		HotlistWidgetPreferences h = Robolectric.buildActivity(HotlistWidgetPreferences.class,
				new Intent(i).setClass(ctx, HotlistWidgetPreferences.class)).setup().get();
		// The hotlist screen for the same id shows a label checkbox under the key that ends in 33.
		assertTrue(h.findPreference(ctx.getString(R.string.key_widget_hotlist_label) + 33) instanceof CheckBoxPreference);
	}
}
