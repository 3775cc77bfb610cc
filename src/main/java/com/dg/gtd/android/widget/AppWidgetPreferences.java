/*
 * Configures one home-screen widget instance. It reads the widget id from the launching intent and
 * builds the whole preference tree in code, appending that id to most keys so each widget keeps
 * its own header, font, sort and filter settings; the colour keys carry no suffix, so all widgets
 * share them. onCreate builds the tree and registers a change listener, onResume refreshes every
 * summary and the header enable state, and the multi-select filters round-trip through list
 * activities whose results land in onActivityResult. Leaving with back reports RESULT_OK for the
 * id and broadcasts a widget refresh.
 */
package com.dg.gtd.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.GtdContextList;
import com.dg.gtd.android.activity.StatusList;
import com.dg.gtd.android.activity.TagList;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.TagHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.enums.SortMode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * Builds its screens directly with PreferenceScreen, Preference and dialog objects rather than
 * inflating a preferences XML, so every key, default and listener is set up in the create methods
 * below.
 */
public class AppWidgetPreferences extends AppCompatPreferenceActivity
		implements OnSharedPreferenceChangeListener {
	static final String TAG = "AppWidgetPreferences";
	/**
	 * Request codes passed to startActivityForResult by the contexts, tags and status preferences
	 * and matched again in onActivityResult to pick which stored filter to overwrite.
	 */
	private static final int REQ_CODE_CONTEXT = 1;
	private static final int REQ_CODE_TAG = 2;
	private static final int REQ_CODE_STATUS = 3;

	/**
	 * Suffix appended to the per-widget keys, so the id must be read before
	 * createPreferenceHierarchy runs or every key would end in the invalid-id value.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Reassigned in many methods, mostly from the preference screen's store; createFontSize sets
	 * it from the default store because it runs before onCreate assigns it, and the font and sort
	 * dialogs write through whatever it holds when clicked.
	 */
	private SharedPreferences mPreferences;

	/**
	 * Working font size shared between the wheel listener and the OK handler; it is reloaded from
	 * storage each time the font dialog opens.
	 */
	private float mFontSize;
	/**
	 * Lower bound of the font wheel; wheel index maps to size as index plus this value, so with 12
	 * a stored size of 16 shows index 4.
	 */
	private int mMinFontSize = 12;
	/**
	 * Upper bound of the wheel adapter, giving 19 selectable sizes from 12 to 30 inclusive.
	 */
	private int mMaxFontSize = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays canceled unless the configuration is confirmed via back.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Falls back to INVALID_APPWIDGET_ID when the extras exist but hold no id, which the
			// check below treats the same as missing extras.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		Logger.d(TAG, "Edit pref for id=" + mAppWidgetId);

		// The screen has to be attached before getPreferenceScreen() can supply the shared
		// preferences, so the tree is built first and the store is taken from it.
		setPreferenceScreen(createPreferenceHierarchy());
		mPreferences = getPreferenceScreen().getSharedPreferences();
		// Registered here and removed in onDestroy; while registered, writes to any key reach
		// onSharedPreferenceChanged.
		mPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the store stops calling back into a destroyed
		// activity.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");

		// set summaries so they reflect current selected values
		setFolderSummary();
		setContextSummary();
		setTagSummary();
		setStatusSummary();
		setGoalSummary();
		setSortModeSummary();
		setTitleString();

		// Runs after the tree is attached because both setDependency and findPreference need the
		// preferences to be reachable by key.
		setDependencies();
	}

	@Override
	public void onBackPressed() {
		// The result must name the same widget id the host passed in, or the host cannot tie the
		// confirmation to the widget being placed.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// tells host that configuration was ok
		setResult(RESULT_OK, resultValue);
		// update widget
		IntentUtils.sendBroadcastWidgetUpdate(this);
		// setResult and the broadcast happen before super.onBackPressed finishes the activity, so
		// the host receives RESULT_OK instead of the initial cancel.
		super.onBackPressed();
	}

	/**
	 * Updates summaries when a widget preference changes
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only seven keys refresh a summary: folder, contexts, tags, status, goal, title string
		// and sort mode, each compared as resource key plus widget id; writes to any other key,
		// including other widgets' keys, fall through every branch and do nothing.
		Logger.d(TAG, "onSharedPreferenceChanged");

		// set summaries so they reflect current selected values
		if (key.equals(getString(R.string.key_pref_filter_on_folders_str)
				+ mAppWidgetId)) {
			setFolderSummary();
		} else if (key.equals(getString(R.string.key_pref_filter_on_contexts)
				+ mAppWidgetId)) {
			setContextSummary();
		} else if (key.equals(getString(R.string.key_pref_filter_on_tags)
				+ mAppWidgetId)) {
			setTagSummary();
		} else if (key.equals(getString(R.string.key_pref_filter_on_status)
				+ mAppWidgetId)) {
			setStatusSummary();
		} else if (key.equals(getString(R.string.key_pref_filter_on_goals_str)
				+ mAppWidgetId)) {
			setGoalSummary();
		} else if (key.equals(getString(R.string.key_pref_widget_header_title_string)
				+ mAppWidgetId)) {
			setTitleString();
		} else if (key.equals(getString(R.string.key_pref_sort_mode)
				+ mAppWidgetId)) {
			setSortModeSummary();
		}
	}

	/**
	 * Preferences appear in the order they are added: header screen, colour screen, font size,
	 * alignment, force-time, sort mode, then the filter category.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = this.getPreferenceManager()
				.createPreferenceScreen(this);

		createHeader(root); // header settings
		createColors(root); // colors
		createFontSize(root); // font size
		createAlignText(root);
		createForceShowTime(root);

		createSortMode(root);

		createTaskPrefs(root); // task filtering

		return root;
	}

	/**
	 * Builds a nested screen with a show-title checkbox, an editable title string and six button
	 * checkboxes. Each checkbox default comes from a string resource through Boolean.parseBoolean,
	 * so any resource text other than "true" in any letter case gives false.
	 */
	private void createHeader(PreferenceScreen root) {
		// header
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(
				this);
		screen.setKey("widget_header_pref");
		screen.setTitle(R.string.widget_header_pref);
		screen.setSummary(R.string.widget_header_pref_summary);
		root.addPreference(screen);

		// show title
		CheckBoxPreference titlePref = new CheckBoxPreference(this);
		// Its change listener disables the six button checkboxes whenever this box is being
		// checked.
		titlePref.setKey(getString(R.string.key_pref_widget_header_title)
				+ mAppWidgetId);
		titlePref.setTitle(R.string.widget_show_title);
		titlePref
				.setDefaultValue(Boolean
						.parseBoolean(getString(R.string.def_pref_widget_header_title)));
		titlePref.setOnPreferenceChangeListener(onTitleChangeListener);
		screen.addPreference(titlePref);

		// title string
		Preference titleStringPref = new Preference(this);
		// No title is set here; setTitleString later shows the stored text, or the default title
		// when that is empty, as this preference's title.
		titleStringPref.setKey(getString(R.string.key_pref_widget_header_title_string)
				+ mAppWidgetId);
		titleStringPref.setOnPreferenceClickListener(onTitleStringClickListener);
		screen.addPreference(titleStringPref);

		// dashboard button
		CheckBoxPreference dashboardPref = new CheckBoxPreference(this);
		dashboardPref.setKey(getString(R.string.key_pref_widget_header_dashbaord)
				+ mAppWidgetId);
		dashboardPref.setTitle(R.string.dashboard);
		dashboardPref
				.setDefaultValue(Boolean
						.parseBoolean(getString(R.string.def_pref_widget_header_dashbaord)));
		screen.addPreference(dashboardPref);

		// all button
		CheckBoxPreference allPref = new CheckBoxPreference(this);
		allPref.setKey(getString(R.string.key_pref_widget_header_all)
				+ mAppWidgetId);
		allPref.setTitle(R.string.ALL);
		allPref.setDefaultValue(Boolean
				.parseBoolean(getString(R.string.def_pref_widget_header_all)));
		screen.addPreference(allPref);

		// hot-list button
		CheckBoxPreference hotlistPref = new CheckBoxPreference(this);
		hotlistPref.setKey(getString(R.string.key_pref_widget_header_hotlist)
				+ mAppWidgetId);
		hotlistPref.setTitle(R.string.HOTLIST);
		hotlistPref
				.setDefaultValue(Boolean
						.parseBoolean(getString(R.string.def_pref_widget_header_hotlist)));
		screen.addPreference(hotlistPref);

		// starred button
		CheckBoxPreference starredPref = new CheckBoxPreference(this);
		starredPref.setKey(getString(R.string.key_pref_widget_header_starred)
				+ mAppWidgetId);
		starredPref.setTitle(R.string.STARRED);
		starredPref
				.setDefaultValue(Boolean
						.parseBoolean(getString(R.string.def_pref_widget_header_starred)));
		screen.addPreference(starredPref);

		// inbox button
		CheckBoxPreference inboxPref = new CheckBoxPreference(this);
		inboxPref.setKey(getString(R.string.key_pref_widget_header_inbox)
				+ mAppWidgetId);
		inboxPref.setTitle(R.string.INBOX);
		inboxPref.setDefaultValue(Boolean
				.parseBoolean(getString(R.string.def_pref_widget_header_inbox)));
		screen.addPreference(inboxPref);

		// completed button
		CheckBoxPreference completedPref = new CheckBoxPreference(this);
		completedPref
				.setKey(getString(R.string.key_pref_widget_header_completed)
						+ mAppWidgetId);
		completedPref.setTitle(R.string.COMPLETED);
		completedPref
				.setDefaultValue(Boolean
						.parseBoolean(getString(R.string.def_pref_widget_header_completed)));
		screen.addPreference(completedPref);
	}

	/**
	 * Passes the new checkbox value to setEnabledDependent, so checking the title disables the
	 * buttons and unchecking enables them; returning true lets the checkbox store the new value.
	 */
	private OnPreferenceChangeListener onTitleChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			setEnabledDependent((Boolean) newValue);
			return true;
		}
	};

	/**
	 * Opens a text dialog prefilled with the stored title (empty if none). OK trims the text and
	 * commits it under the per-widget key; cancel only dismisses, leaving the stored value
	 * unchanged.
	 */
	private OnPreferenceClickListener onTitleStringClickListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(AppWidgetPreferences.this);
			final EditText input = new EditText(AppWidgetPreferences.this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(prefs.getString(getString(R.string.key_pref_widget_header_title_string)
					+ mAppWidgetId, ""));
			new AlertDialog.Builder(AppWidgetPreferences.this)
					.setTitle(getString(R.string.widget_def_title_string))
					.setView(input)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Editor editor = prefs.edit();
									// The text is trimmed before saving, so whitespace-only input
									// is stored as an empty string, which setTitleString displays
									// as the default title.
									editor.putString(
											getString(R.string.key_pref_widget_header_title_string)
													+ mAppWidgetId, input
													.getText().toString()
													.trim());
									editor.commit();
									dialog.dismiss();
								}
							})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
			// Called after show(), once the dialog holding the input field exists.
			GuiHelper.showDialogSoftKb(input.getContext());
			return true;
		}
	};

	/**
	 * Sets the six header button checkboxes to the opposite of b, so true disables all six.
	 * findPreference returns null for keys not in the attached tree, so this only works after
	 * setPreferenceScreen.
	 */
	private void setEnabledDependent(boolean b) {
		findPreference(getString(R.string.key_pref_widget_header_dashbaord)
				+ mAppWidgetId).setEnabled(!b);
		findPreference(getString(R.string.key_pref_widget_header_all)
				+ mAppWidgetId).setEnabled(!b);
		findPreference(getString(R.string.key_pref_widget_header_hotlist)
				+ mAppWidgetId).setEnabled(!b);
		findPreference(getString(R.string.key_pref_widget_header_starred)
				+ mAppWidgetId).setEnabled(!b);
		findPreference(getString(R.string.key_pref_widget_header_inbox)
				+ mAppWidgetId).setEnabled(!b);
		findPreference(getString(R.string.key_pref_widget_header_completed)
				+ mAppWidgetId).setEnabled(!b);
	}

	/**
	 * Adds the filter category: hide-until, hotlist-prefs, starred and locator checkboxes, the
	 * folder and goal single-choice lists, and three click-through preferences for contexts, tags
	 * and status whose values are written by onActivityResult.
	 */
	private void createTaskPrefs(PreferenceScreen root) {
		PreferenceCategory filtersCategory = new PreferenceCategory(this);
		filtersCategory.setTitle(R.string.pref_filters);
		root.addPreference(filtersCategory);

		// hideUntil
		CheckBoxPreference hideUntil = new CheckBoxPreference(this);
		hideUntil.setKey(getString(R.string.key_pref_hide_until) + mAppWidgetId);
		hideUntil.setTitle(R.string.hideUntil);
		hideUntil.setDefaultValue(false);
		filtersCategory.addPreference(hideUntil);

		// use hotlist prefs
		CheckBoxPreference useHotlist = new CheckBoxPreference(this);
		useHotlist.setKey(getString(R.string.key_pref_widget_use_hotlist_prefs)
				+ mAppWidgetId);
		useHotlist.setTitle(R.string.widget_use_hotlist_prefs);
		useHotlist
				.setDefaultValue(Boolean
						.valueOf(getString(R.string.key_pref_widget_use_hotlist_prefs)));
		filtersCategory.addPreference(useHotlist);

		// starred
		CheckBoxPreference star = new CheckBoxPreference(this);
		star.setKey(getString(R.string.key_pref_filter_on_star) + mAppWidgetId);
		star.setTitle(R.string.STARRED);
		star.setDefaultValue(false);
		filtersCategory.addPreference(star);

		// listen locator
		CheckBoxPreference listenLocator = new CheckBoxPreference(this);
		listenLocator
				.setKey(getString(R.string.key_pref_listen_locator_broadcast_message)
						+ mAppWidgetId);
		listenLocator.setTitle(R.string.widget_listen_locator_broadcast);
		listenLocator
				.setSummary(R.string.widget_listen_locator_broadcast_summary);
		listenLocator.setDefaultValue(false);
		filtersCategory.addPreference(listenLocator);

		// folders
		ListPreference folder = new ListPreference(this);
		folder.setKey(getString(R.string.key_pref_filter_on_folders_str)
				+ mAppWidgetId);
		// "-1" matches the first entry added by addFolders and the any-folder branch in
		// setFolderSummary.
		folder.setDefaultValue("-1");
		folder.setTitle(R.string.folders);
		addFolders(folder);
		filtersCategory.addPreference(folder);

		// contexts
		// for multiple selection dialog
		Preference context = new Preference(this);
		context.setKey(getString(R.string.key_pref_filter_on_contexts)
				+ mAppWidgetId);
		context.setTitle(R.string.contexts);
		context.setDefaultValue("");
		context.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(AppWidgetPreferences.this,
						GtdContextList.class);
				// Current selection read from mPreferences under the per-widget key (empty if
				// nothing stored), sent under the bare key so the list activity can preselect it.
				intent.putExtra(getString(R.string.key_pref_filter_on_contexts),
						mPreferences.getString(
								getString(R.string.key_pref_filter_on_contexts)
										+ mAppWidgetId, ""));
				intent.putExtra("flag_widget", true);
				startActivityForResult(intent, REQ_CODE_CONTEXT);
				// The intent has already been started, so the return value only reports the click
				// as unhandled; the result still arrives in onActivityResult.
				return false;
			}
		});
		filtersCategory.addPreference(context);

		// TAGS
		Preference tags = new Preference(this);
		tags.setKey(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId);
		tags.setTitle(R.string.tags);
		tags.setDefaultValue("");
		tags.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(AppWidgetPreferences.this,
						TagList.class);
				intent.putExtra(getString(R.string.key_pref_filter_on_tags),
						mPreferences.getString(
								getString(R.string.key_pref_filter_on_tags)
										+ mAppWidgetId, ""));
				intent.putExtra("flag_widget", true);
				// Also passes the stored and/or flag (true when absent); the tag branch of
				// onActivityResult writes the returned flag back, the status branch does not.
				intent.putExtra(getString(R.string.key_pref_filter_expr_and_or),
						mPreferences.getBoolean(getString(R.string.key_pref_filter_expr_and_or)
								+ mAppWidgetId, true));
				startActivityForResult(intent, REQ_CODE_TAG);
				return false;
			}
		});
		filtersCategory.addPreference(tags);

		// STATUS
		Preference status = new Preference(this);
		status.setKey(getString(R.string.key_pref_filter_on_status)
				+ mAppWidgetId);
		status.setTitle(R.string.status);
		status.setDefaultValue("");
		status.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(AppWidgetPreferences.this,
						StatusList.class);
				intent.putExtra(getString(R.string.key_pref_filter_on_status),
						mPreferences.getString(
								getString(R.string.key_pref_filter_on_status)
										+ mAppWidgetId, ""));
				intent.putExtra("flag_widget", true);
				intent.putExtra(getString(R.string.key_pref_filter_expr_and_or),
						mPreferences.getBoolean(getString(R.string.key_pref_filter_expr_and_or)
								+ mAppWidgetId, true));
				startActivityForResult(intent, REQ_CODE_STATUS);
				return false;
			}
		});
		filtersCategory.addPreference(status);

		// goals
		ListPreference goals = new ListPreference(this);
		goals.setKey(getString(R.string.key_pref_filter_on_goals_str)
				+ mAppWidgetId);
		// "-1" matches the any-goal entry added by addGoals and the any-goal branch in
		// setGoalSummary.
		goals.setDefaultValue("-1");
		goals.setTitle(R.string.goals);
		addGoals(goals);
		filtersCategory.addPreference(goals);
	}


	/**
	 * Builds the colour screen of AmbilWarnaPreference pickers. Their keys have no widget-id
	 * suffix, so every widget instance reads and writes the same colour values.
	 */
	private void createColors(PreferenceScreen root) {
		// attributes for the color preferences
		Resources r = getResources();
		// The picker constructor needs an AttributeSet, so one is taken from an XML resource
		// instead of a layout.
		XmlResourceParser parser = r.getXml(R.xml.color_picker_parsable);
		try {
			// next() then nextTag() moves the parser onto the first element so asAttributeSet
			// exposes that element's attributes; a parse failure is only printed and the attribute
			// set is still created.
			parser.next();
			parser.nextTag();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AttributeSet attrs = Xml.asAttributeSet(parser);

		// colors
		// sub screen
		PreferenceScreen headerScreen = this.getPreferenceManager()
				.createPreferenceScreen(this);
		headerScreen.setKey("widget_colors_pref");
		headerScreen.setTitle(R.string.widget_colors_pref);
		headerScreen.setSummary(R.string.widget_colors_pref_summary);
		root.addPreference(headerScreen);

		// background
		AmbilWarnaPreference bg = new AmbilWarnaPreference(this, attrs);
		bg.setKey(getString(R.string.key_widget_colors_bg));
		bg.setTitle(R.string.widget_colors_bg);
		// The background default is parsed with Color.parseColor from the resource read as a
		// string, while the other defaults below come from Resources.getColor.
		bg.setDefaultValue(Color.parseColor(getString(R.color.widget_colors_bg)));
		headerScreen.addPreference(bg);

		// task title
		AmbilWarnaPreference taskTitle = new AmbilWarnaPreference(this, attrs);
		taskTitle.setKey(getString(R.string.key_widget_colors_task_title));
		taskTitle.setTitle(R.string.widget_colors_task_title);
		taskTitle.setDefaultValue(r.getColor(R.color.widget_colors_task_title));
		headerScreen.addPreference(taskTitle);

		// overdue color
		AmbilWarnaPreference overdue = new AmbilWarnaPreference(this, attrs);
		overdue.setKey(getString(R.string.key_widget_colors_overdue));
		overdue.setTitle(R.string.widget_colors_overdue);
		overdue.setDefaultValue(r.getColor(R.color.widget_colors_overdue));
		headerScreen.addPreference(overdue);

		// today
		AmbilWarnaPreference today = new AmbilWarnaPreference(this, attrs);
		today.setKey(getString(R.string.key_widget_colors_today));
		today.setTitle(R.string.widget_colors_today);
		today.setDefaultValue(r.getColor(R.color.widget_colors_today));
		headerScreen.addPreference(today);

		// tomorrow
		AmbilWarnaPreference tomorrow = new AmbilWarnaPreference(this, attrs);
		tomorrow.setKey(getString(R.string.key_widget_colors_tomorrow));
		tomorrow.setTitle(R.string.widget_colors_tomorrow);
		tomorrow.setDefaultValue(r.getColor(R.color.widget_colors_tomorrow));
		headerScreen.addPreference(tomorrow);

		// 7days
		AmbilWarnaPreference days7 = new AmbilWarnaPreference(this, attrs);
		days7.setKey(getString(R.string.key_widget_colors_7days));
		days7.setTitle(R.string.widget_colors_7days);
		days7.setDefaultValue(r.getColor(R.color.widget_colors_7days));
		headerScreen.addPreference(days7);

		// 14days
		AmbilWarnaPreference days14 = new AmbilWarnaPreference(this, attrs);
		days14.setKey(getString(R.string.key_widget_colors_14days));
		days14.setTitle(R.string.widget_colors_14days);
		days14.setDefaultValue(r.getColor(R.color.widget_colors_14days));
		headerScreen.addPreference(days14);

		// future
		AmbilWarnaPreference future = new AmbilWarnaPreference(this, attrs);
		future.setKey(getString(R.string.key_widget_colors_future));
		future.setTitle(R.string.widget_colors_future);
		future.setDefaultValue(r.getColor(R.color.widget_colors_future));
		headerScreen.addPreference(future);

		// next action color
		AmbilWarnaPreference nextAction = new AmbilWarnaPreference(this, attrs);
		nextAction.setKey(getString(R.string.key_widget_colors_next_action));
		nextAction.setTitle(R.string.widget_colors_next_action);
		nextAction
				.setDefaultValue(r.getColor(R.color.widget_colors_next_action));
		headerScreen.addPreference(nextAction);
		// Closed only after every picker has been constructed from attrs, which reads from this
		// parser.
		parser.close();


	}

	/**
	 * Formats a stored ARGB int as a bold coloured hex summary; the default string is parsed only
	 * when the key is missing. With 0xFF336699, %X gives "#FF336699", which is longer than 7, so
	 * the font colour becomes "#336699" while the visible text keeps "#FF336699".
	 */
	private void setColor(String key, String defaultValue) {
		mPreferences = getPreferenceScreen().getSharedPreferences();
		Integer colorValue = mPreferences.getInt(key, Color.parseColor(defaultValue));
		Preference pref = findPreference(key);
		String hexColor = String.format("#%X", colorValue);
		String htmlStart = "<b><font color=";
		String htmlEnd = "</font></b>";
		// drop the alpha part for the font color
		if (hexColor.length() > 7)
			hexColor = "#" + hexColor.substring(3);
		String summary = htmlStart + hexColor + ">" + String.format("#%X", colorValue) + htmlEnd;
		pref.setSummary(Html.fromHtml(summary));
	}

	/**
	 * The preference key has no widget-id suffix, but the size is stored as a float under the
	 * suffixed key; the summary truncates it to an int, so a stored 14.0 shows "14".
	 */
	private void createFontSize(PreferenceScreen root) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mFontSize = mPreferences.getFloat(
				getString(R.string.key_widget_font_size) + mAppWidgetId,
				Float.valueOf(getString(R.string.def_pref_widget_font_size)));

		final Preference pref = new Preference(this);
		pref.setKey(getString(R.string.key_widget_font_size));
		pref.setTitle(R.string.widget_font_size);
		pref.setSummary(Integer.toString((int) mFontSize));
		root.addPreference(pref);

		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Re-reading on each click drops wheel movements from a dialog that was cancelled,
				// since the wheel listener changes mFontSize directly.
				mFontSize = mPreferences.getFloat(
						getString(R.string.key_widget_font_size) + mAppWidgetId,
						Float.valueOf(getString(R.string.def_pref_widget_font_size)));
				// LayoutInflater factory
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// layout for onClick-listener
				View wheel = li.inflate(R.layout.wheel_number_layout, null);
				WheelView number = (WheelView) wheel.findViewById(R.id.number);
				NumericWheelAdapter numbersAdapter = new NumericWheelAdapter(
						AppWidgetPreferences.this, mMinFontSize, mMaxFontSize);
				number.setViewAdapter(numbersAdapter);
				// Converts size to wheel index: 16 with a minimum of 12 selects item 4; the cast
				// truncates, so a stored 16.7 also selects 4.
				number.setCurrentItem((int) mFontSize - mMinFontSize);
				number.addChangingListener(new OnWheelChangedListener() {

					@Override
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						// Converts back from index: item 4 gives 12 + 4 = 16.
						mFontSize = mMinFontSize + newValue;

					}
				});

				// show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AppWidgetPreferences.this)
						.setTitle(getString(R.string.widget_font_size))
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Writes through mPreferences, which holds whichever store
										// was last assigned to it; the summary is updated directly
										// here since font-size keys are not handled by
										// onSharedPreferenceChanged.
										Editor editor = mPreferences.edit();
										editor.putFloat(
												getString(R.string.key_widget_font_size)
														+ mAppWidgetId,
												mFontSize);
										editor.commit();
										pref.setSummary(Integer
												.toString((int) mFontSize));
										dialog.dismiss();
									}
								})
						.setNegativeButton(com.dg.android.common.R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								});

				// set wheel view
				builder.setView(wheel);
				builder.create().show();
				return true;
			}
		});

	}


	/**
	 * Per-widget text alignment checkbox whose default is parsed from a string resource with
	 * Boolean.valueOf.
	 */
	private void createAlignText(PreferenceScreen root) {
		CheckBoxPreference alignPref = new CheckBoxPreference(this);
		alignPref.setKey(getString(R.string.key_widget_align_text)
				+ mAppWidgetId);
		alignPref
				.setDefaultValue(Boolean
						.valueOf(getString(R.string.def_pref_widget_align_text)));
		alignPref.setTitle(R.string.widget_align_text);
		alignPref.setSummary(R.string.widget_align_text_summary);
		root.addPreference(alignPref);
	}

	/**
	 * Per-widget force-show-time checkbox, default parsed from a string resource the same way.
	 */
	private void createForceShowTime(PreferenceScreen root) {
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setKey(getString(R.string.key_widget_force_show_time)
				+ mAppWidgetId);
		pref.setDefaultValue(Boolean
				.valueOf(getString(R.string.def_pref_widget_force_show_time)));
		pref.setTitle(R.string.widget_force_show_time);
		root.addPreference(pref);
	}

	/**
	 * A plain Preference opening a single-choice dialog; the stored value is a SortMode constant
	 * name, read with SortMode.duedate.name() as the fallback.
	 */
	private void createSortMode(PreferenceScreen root) {
		Preference sort = new Preference(this);
		sort.setKey(getString(R.string.key_pref_sort_mode) + mAppWidgetId);
		sort.setDefaultValue(getString(R.string.duedate));
		sort.setTitle(R.string.menu_sort_mode);
		sort.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = ApplUtility
						.getPreferences(AppWidgetPreferences.this);
				final String sortMode = prefs.getString(
						getString(R.string.key_pref_sort_mode) + mAppWidgetId,
						SortMode.duedate.name());
				final EnumAdapter<SortMode> adapter = new EnumAdapter<>(AppWidgetPreferences.this,
						SortMode.valueOf(sortMode), SortMode.class, null);
				final AlertDialog.Builder sortModeDialogBuilder = new AlertDialog.Builder(
						AppWidgetPreferences.this)
						.setTitle(R.string.menu_sort_mode).setCancelable(true)
						.setNegativeButton(R.string.btn_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The tapped position is mapped straight to
										// SortMode.values(), so this relies on the adapter listing
										// the constants in declaration order.
										String selectedMode = SortMode
												.values()[which].name();
										// Nothing is written when the same mode is tapped again;
										// otherwise the new name is committed and the summary
										// refreshed.
										if (!sortMode.equals(selectedMode)) {
											Editor editor = prefs.edit();
											editor.putString(
													getString(R.string.key_pref_sort_mode)
															+ mAppWidgetId, selectedMode);
											editor.commit();
											setSortModeSummary();
										}
									}
								});
				sortModeDialogBuilder.create().show();
				return true;

			}
		});
		root.addPreference(sort);
	}

	/**
	 * Each branch copies the string returned by the list activity into the per-widget key and
	 * refreshes that summary; the change listener may refresh the same summary again for that
	 * write.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Logger.d(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, intent);

		// Re-fetched because the font-size setup may have left mPreferences pointing at the
		// default store.
		mPreferences = getPreferenceScreen().getSharedPreferences();

		switch (requestCode) {
			case REQ_CODE_CONTEXT:
				String tokens = intent.getStringExtra(getString(R.string.key_pref_filter_on_contexts));
				Logger.d(TAG, "tokens:" + tokens);
				mPreferences.edit().putString(
						getString(R.string.key_pref_filter_on_contexts)
								+ mAppWidgetId, tokens).commit();
				setContextSummary();
				break;

			case REQ_CODE_TAG:
				// id of selected item
				String id = intent.getStringExtra(getString(R.string.key_pref_filter_on_tags));
				Logger.d(TAG, "id:" + id);
				// update application state
				mPreferences.edit()
						.putString(getString(R.string.key_pref_filter_on_tags)
								+ mAppWidgetId, id).commit();
				// The and/or flag defaults to true when the returned intent lacks it and is stored
				// next to the tag selection under its own per-widget key.
				boolean andOr = intent.getBooleanExtra(getString(R.string.key_pref_filter_expr_and_or),
						true);
				mPreferences.edit()
						.putBoolean(getString(R.string.key_pref_filter_expr_and_or)
								+ mAppWidgetId, andOr).commit();
				setTagSummary();

				break;

			case REQ_CODE_STATUS:
				// id of selected item
				String statusIds = intent.getStringExtra(getString(R.string.key_pref_filter_on_status));
				Logger.d(TAG, "id:" + statusIds);
				// update application state
				mPreferences.edit().putString(
						getString(R.string.key_pref_filter_on_status)
								+ mAppWidgetId, statusIds).commit();
				setStatusSummary();

				break;
		}

	}

	/**
	 * Fills two parallel lists: entry i is shown and value i is stored. "Any" with "-1" always
	 * comes first, then each folder title with its id, so folders 3 and 7 give values "-1", "3",
	 * "7".
	 */
	private void addFolders(ListPreference prefFolder) {
		// array with names and values for folder listview
		List<String> alFolderNames = new ArrayList<String>();
		List<CharSequence> alFolderValues = new ArrayList<CharSequence>();

		alFolderNames.add(getString(R.string.btn_any));
		alFolderValues.add("-1");

		// retrieve all folders
		FolderDAOImpl folderDAO = new FolderDAOImpl(this);
		for (Folder folder : folderDAO.findAll()) {
			alFolderNames.add(folder.getTitle());
			alFolderValues.add(Long.toString(folder.getId()));
		}
		// The DAO is released once its rows have been copied into the lists.
		folderDAO.destroy();

		prefFolder.setEntries(alFolderNames.toArray(new String[]{}));
		prefFolder.setEntryValues(alFolderValues.toArray(new CharSequence[]{}));
	}

	/**
	 * Same construction as addFolders for goals: "Any" mapped to "-1" first, then each goal title
	 * with its id as text.
	 */
	private void addGoals(ListPreference prefTemplate) {

		List<String> alGoalNames = new ArrayList<String>();
		List<CharSequence> alGoalValues = new ArrayList<CharSequence>();

		alGoalNames.add(getString(R.string.btn_any));
		alGoalValues.add("-1");

		// retrieve all goals
		GoalDAOImpl goalDAO = new GoalDAOImpl(this);
		for (Goal goal : goalDAO.findAll()) {
			alGoalNames.add(goal.getTitle());
			alGoalValues.add(Long.toString(goal.getId()));
		}
		goalDAO.destroy();

		prefTemplate.setEntries(alGoalNames.toArray(new String[]{}));
		prefTemplate.setEntryValues(alGoalValues.toArray(new CharSequence[]{}));
	}


	/**
	 * Show current selected folder as summary
	 */
	private void setFolderSummary() {
		final String summary;

		// Long.valueOf throws NumberFormatException if the stored text is not numeric.
		mPreferences = getPreferenceScreen().getSharedPreferences();
		Long folderId = Long.valueOf(mPreferences.getString(getString(R.string.key_pref_filter_on_folders_str)
				+ mAppWidgetId, "-1"));

		// for any
		if (folderId == -1) {
			summary = getString(R.string.btn_any);
		} else if (folderId == 0) {
			summary = getString(R.string.none_explicit);
		} else {
			FolderDAOImpl folderDAO = new FolderDAOImpl(this);
			Folder folder = folderDAO.findById(folderId);
			folderDAO.destroy();
			summary = (folder == null) ? "???" : folder.getTitle();
		}
		findPreference(getString(R.string.key_pref_filter_on_folders_str)
				+ mAppWidgetId).setSummary(summary);

	}

	/**
	 * Show current selected goal as summary
	 */
	private void setGoalSummary() {
		final String summary;

		mPreferences = getPreferenceScreen().getSharedPreferences();
		Long goalId = Long.valueOf(mPreferences.getString(getString(R.string.key_pref_filter_on_goals_str)
				+ mAppWidgetId, "-1"));

		// for any
		if (goalId == -1) {
			summary = getString(R.string.btn_any);
		} else if (goalId == 0) {
			summary = getString(R.string.none_explicit);
		} else {
			GoalDAOImpl goalDAO = new GoalDAOImpl(this);
			Goal goal = goalDAO.findById(goalId);
			goalDAO.destroy();
			summary = (goal == null) ? "???" : goal.getTitle();
		}
		findPreference(getString(R.string.key_pref_filter_on_goals_str)
				+ mAppWidgetId).setSummary(summary);

	}


	/**
	 * Show current selected contexts (multiple) as summary
	 */
	private void setContextSummary() {
		final String summary;

		mPreferences = getPreferenceScreen().getSharedPreferences();
		String id = mPreferences.getString(getString(R.string.key_pref_filter_on_contexts)
				+ mAppWidgetId, "");

		// An empty string means no context filter and shows "any".
		if (id.length() == 0) {
			summary = getString(R.string.btn_any);
		} else if (id.equals("|\u00ac0|\u00ac")) {
			summary = getString(R.string.btn_no_context);
		} else {
			StringBuilder sb = new StringBuilder();
			ContextDAOImpl contextDAO = new ContextDAOImpl(this);
			// StringTokenizer treats each of the two delimiter characters separately and skips
			// empty runs, so a value wrapping ids 3 and 5 in delimiters yields tokens "3" and "5";
			// a non-numeric token makes parseLong throw.
			StringTokenizer st = new StringTokenizer(id, "|\u00ac");

			while (st.hasMoreElements()) {
				String contextId = (String) st.nextElement();
				GtdContext context = contextDAO.findById(Long
						.parseLong(contextId));
				if (context == null) {
					// for 0==none
					if ("0".equals(contextId)) {
						sb.append(getString(R.string.btn_no_context));
					} else {
						sb.append("???");
					}
				} else {
					sb.append(context.getTitle());
				}
				// The separator goes only between tokens: tokens "3" and "5" give "Home, Work"
				// when those are their titles.
				if (sb.length() > 0 && st.hasMoreElements())
					sb.append(", ");
			}
			contextDAO.destroy();

			summary = sb.toString();
		}
		findPreference(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId)
				.setSummary(summary);
	}

	/**
	 * Show current selected tags (multiple) as summary
	 */
	private void setTagSummary() {
		final String summary;

		mPreferences = getPreferenceScreen().getSharedPreferences();
		String tags = mPreferences.getString(getString(R.string.key_pref_filter_on_tags)
				+ mAppWidgetId, "");

		// Empty means no tag filter and the exact id-0 value shows the no-tag label; everything
		// else is turned into text by TagHelper.parseTag.
		if (tags.equals("")) {
			summary = getString(R.string.btn_any);
		} else if (tags.equals("|\u00ac0|\u00ac")) {
			summary = getString(R.string.btn_no_tag);
		} else {
			summary = TagHelper.parseTag(this, tags);
		}
		findPreference(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId).setSummary(
				summary);
	}

	/**
	 * Show current selected status (multiple) as summary
	 */
	private void setStatusSummary() {
		final StringBuilder summary = new StringBuilder();

		mPreferences = getPreferenceScreen().getSharedPreferences();

		// get filter
		String status = mPreferences.getString(getString(R.string.key_pref_filter_on_status)
				+ mAppWidgetId, "");
		// An empty filter shows "any"; otherwise the builder is passed to
		// GuiHelper.getStatusFilterInfo with the per-widget key, and whatever it holds afterwards
		// becomes the summary.
		if (status.equals("")) {
			summary.append(getString(R.string.btn_any));
		} else {
			GuiHelper.getStatusFilterInfo(this, mPreferences, getString(R.string.key_pref_filter_on_status)
					+ mAppWidgetId, summary, false);
		}
		findPreference(getString(R.string.key_pref_filter_on_status) + mAppWidgetId)
				.setSummary(summary.toString());
	}


	/**
	 * Show current selected sort mode as summary
	 */
	private void setSortModeSummary() {
		mPreferences = getPreferenceScreen().getSharedPreferences();

		String sortModeStr = mPreferences.getString(getString(R.string.key_pref_sort_mode)
				+ mAppWidgetId, SortMode.duedate.name());
		// Finds a string resource named exactly like the stored enum constant; getIdentifier
		// returns 0 when no such resource exists, and getString(0) then throws
		// Resources.NotFoundException.
		String sortModeTitle = getString(getResources().getIdentifier(sortModeStr, "string",
				getPackageName()));
		findPreference(getString(R.string.key_pref_sort_mode) + mAppWidgetId).setSummary(sortModeTitle);
	}


	/**
	 * Show title string as title
	 */
	private void setTitleString() {
		final String titleStringTitle;

		mPreferences = getPreferenceScreen().getSharedPreferences();
		// The default title is used both when the key is absent and, below, when the stored text
		// is empty.
		String titleString = mPreferences.getString(getString(R.string.key_pref_widget_header_title_string)
				+ mAppWidgetId, getString(R.string.widget_def_title_string));

		titleStringTitle = titleString.length() > 0 ? titleString
				: getString(R.string.widget_def_title_string);
		findPreference(getString(R.string.key_pref_widget_header_title_string)
				+ mAppWidgetId).setTitle(titleStringTitle);
	}

	private void setDependencies() {
		// With this dependency the title-string preference is disabled while the show-title
		// checkbox is unchecked.
		findPreference(getString(R.string.key_pref_widget_header_title_string)
				+ mAppWidgetId).setDependency(
				getString(R.string.key_pref_widget_header_title) + mAppWidgetId);

		// Sets the button checkboxes from the stored show-title value, falling back to the
		// resource default, so their enabled state is correct before any change listener fires.
		setEnabledDependent(mPreferences.getBoolean(
				getString(R.string.key_pref_widget_header_title) + mAppWidgetId,
				Boolean.parseBoolean(getString(R.string.def_pref_widget_header_title))));
	}
}
