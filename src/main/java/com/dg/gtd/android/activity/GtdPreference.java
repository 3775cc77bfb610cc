/*
 * Builds the app's settings screen from an XML preference resource and keeps each preference's
 * title or summary in step with the value stored in SharedPreferences. onCreate inflates the
 * screen and registers the activity as a change listener. It then fills titles and summaries
 * through the set* helpers, builds list entries from enums and from a sample date, and attaches
 * click handlers that open number-wheel dialogs or flip a stored value. Each handler writes its
 * result with commit, and the write comes back through onSharedPreferenceChanged. That method
 * signals the backup service, refreshes the matching title or summary, reschedules alarms or
 * broadcasts a widget update. The fields listPref, pref and cbPref are scratch references that the
 * helpers share and overwrite.
 */
package com.dg.gtd.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.DialogCallbackBean;
import com.dg.gtd.android.helper.DialogCallbackIF;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.HideUntilBean;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.widget.AppCompatPreferenceActivity;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Implements DialogCallbackIF so the hide-until dialog opened from this screen can hand its chosen
 * code back through onClickDialogPositiveButton.
 */
public class GtdPreference extends AppCompatPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, DialogCallbackIF {
	static final String TAG = "GtdPreference";
	public static final String PREF_FILE_NAME = "com.dg.gtd.android.lite_preferences";
	public final static String PREF_TRANSIENT_FILE_NAME = "gtd_transient_prefs";

	/**
	 * Store behind the preference screen, assigned in onCreate and again in onResume; every helper
	 * and click handler reads and writes through it, so it must be set before any of them runs.
	 */
	private SharedPreferences mPreferences;

	/**
	 * Scratch reference that each list helper reassigns to the preference it is updating; its
	 * value after a call means nothing to the next caller.
	 */
	private ListPreference listPref;
	/**
	 * Scratch reference shared by the plain-preference helpers and by onCreate while it wires
	 * listeners; every use looks the preference up again first.
	 */
	private Preference pref;
	/**
	 * Fixed sample instant, set once in onCreate, that every date and time summary and the
	 * date-format list entries are rendered with, so all format previews show the same moment.
	 */
	private Calendar cal;
	/**
	 * Scratch reference for the 24-hour time checkbox, set only in setTimeFormatSummary.
	 */
	private CheckBoxPreference cbPref;
	private int mRows;

	/**
	 * One listener shared by every number-wheel dialog; on each wheel move it copies the new item
	 * index into mRows.
	 */
	OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			mRows = newValue;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		mPreferences = getPreferenceScreen().getSharedPreferences();

		// Registered here and unregistered in onDestroy. Every commit made by the click handlers
		// below returns through onSharedPreferenceChanged, which refreshes the related title, so
		// the handlers do not refresh it themselves.
		mPreferences.registerOnSharedPreferenceChangeListener(this);

		// Sample date (Dec 31, 17:00) used to preview the date and time formats
		cal = Calendar.getInstance();
		// Calendar months are zero-based, so 11 selects December; the year comes from the current
		// date and the seconds and milliseconds are left as they were.
		cal.set(cal.get(Calendar.YEAR), 11, 31, 17, 0);
		// Greys out the pure-widget section when nothing on the device handles the task item
		// content URI.
		disablePureWidgetSettings();

		// Also called on every preference change, because the inbox option depends on the
		// auto-reminder value.
		disableAutoReminderInbox();
		setLanguage();
		setTheme();
		setVibrate();

		// The auto-reminder value is kept as a string because ListPreference stores strings; "-1"
		// is the fallback handed to Reminder.getReminder when nothing is stored yet.
		String reminderValue = mPreferences.getString(getString(R.string.key_pref_auto_reminder), "-1");
		setReminder(reminderValue);

		setTimeFormatSummary();
		setWidgetDateFormatSummary();
		setShortDateFormatSummary();
		setLongDateFormatSummary();
		setNotebookDateFormatSummary();
		setWakeScreenNotification();
		setNaggingAlarmInterval();
		setAutoDeleteCompletedTasks();
		setRecentlyAdded();
		setRecentlyModified();
		setNavToolbarDelay();
		setMissedCallRemind();
		setNoteVisibleLines();
		setHotDays();
		setTaskDefaults();
		setHotLogicalOperator();
		// Same string-encoded integer scheme as the reminder: "-1" is the fallback that
		// Priority.getPriority receives when no hot priority is stored.
		setHotPriority(mPreferences.getString(getString(R.string.key_pref_hot_priority), "-1"));
		setFirstDayOfWeeks();
		// A null value makes setNotificationSound fall back to the system default notification
		// sound.
		setNotificationSound(mPreferences.getString(getString(R.string.key_pref_notification_sound), null));
		setPriorityPosition();
		setForceShowOverdueTasks();

		pref = findPreference(getString(R.string.key_help_reset_notifications));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Removing the three keys, instead of writing a value, lets any code that reads
				// them fall back to its own default; the toast confirms the reset.
				mPreferences.edit()
                        .remove(getString(R.string.key_help_slide_to_view_more_lists))
						.remove(getString(R.string.key_help_slide_to_view_more_notebook_lists))
						.remove(getString(R.string.key_help_slide_to_view_more_task_details))
						.commit();
				Toast.makeText(GtdPreference.this, R.string.pref_help_reset_notifications, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_led_color));

		pref = findPreference(getString(R.string.key_pref_enable_alarms));
		// newValue is the Boolean of the checkbox-style preference. Returning true lets the
		// framework store it after this listener has acted.
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					Logger.d(TAG, "alarm enabled");
					// Turning alarms on schedules the next due alarm straight away rather than
					// waiting for a task change.
					TaskAlarmManager.setNextAlarm(GtdPreference.this);
				} else {
					Logger.d(TAG, "alarm disabled");
					TaskDAOImpl taskDAO = new TaskDAOImpl(GtdPreference.this);
					// Only the single next alarm found from DateHelper.getToday() onward is
					// cancelled, and the DAO is released right after this one lookup.
					Task task = taskDAO.findNextAlarm(DateHelper.getToday().getTimeInMillis());
					taskDAO.destroy();
					if (task != null) {
						TaskAlarmManager.cancelAlarm(GtdPreference.this, task.getId());
					}
				}
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_notification_sound));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is refreshed here from the new URI string, because
				// onSharedPreferenceChanged has no branch for this key.
				setNotificationSound((String) newValue);
				return true;
			}
		});
		// Builds the auto-reminder choices from the Reminder enum. Reminder.Time is left out of
		// the list.
		Reminder[] all = Reminder.values();
		int length = all.length;
		List<String> descriptions = new ArrayList<String>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		for (int i = 0; i < length; i++) {
			if (all[i] != Reminder.Time) {
				// The label is looked up by a string resource whose name equals the enum
				// constant's name, so each listed constant needs such a resource. Otherwise
				// getIdentifier returns 0 and getString throws Resources.NotFoundException.
				int resId = getResources()
						.getIdentifier(all[i].name(), "string", getPackageName());
				descriptions.add(getString(resId));
				// Entry values are the numeric codes as text, the form that setReminder and
				// disableAutoReminderInbox parse back with Integer.parseInt.
				values.add(Integer.toString(all[i].value()));
			}
		}

		listPref = (ListPreference) findPreference(getString(R.string.key_pref_auto_reminder));
		listPref.setEntries(descriptions.toArray(new String[0]));
		listPref.setEntryValues(values.toArray(new CharSequence[0]));
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				// Updates the summary at once from the new value; returning true then stores it,
				// and the stored change also reaches onSharedPreferenceChanged, which re-evaluates
				// the inbox option.
				setReminder(value);
				return true;
			}
		});

		// Same enum-to-list scheme as the reminder list, but every Priority constant is offered,
		// and each needs a string resource named after it.
		Priority[] priorities = Priority.values();
		length = priorities.length;
		descriptions = new ArrayList<String>();
		values = new ArrayList<CharSequence>();
		for (int i = 0; i < length; i++) {
			final int resId = getResources().getIdentifier(priorities[i].name(),
					"string", getPackageName());
			descriptions.add(getString(resId));
			values.add(Integer.toString(priorities[i].value()));
		}

		listPref = (ListPreference) findPreference(getString(R.string.key_pref_hot_priority));
		listPref.setEntries(descriptions.toArray(new String[0]));
		listPref.setEntryValues(values.toArray(new CharSequence[0]));
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				setHotPriority(value);
				return true;
			}
		});

		// Each short date pattern from the resource array is rendered on the sample date, so the
		// user picks by example while the stored entry values stay the raw patterns. The entries
		// list must stay the same length and order as each preference's entry values.
		List<String> dateFormats = Arrays.asList(getResources()
				.getStringArray(R.array.opt_values_short_date_format));
		descriptions = new ArrayList<String>();
		for (int i = 0; i < dateFormats.size(); i++) {
			descriptions.add(DateFormat.format(dateFormats.get(i),
					cal.getTimeInMillis()).toString());
		}
		// The widget, short and notebook date preferences share the one rendered list, so all
		// three must use entry values in the same order as opt_values_short_date_format.
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_widget_date_format));
		listPref.setEntries(descriptions.toArray(new CharSequence[0]));

		listPref = (ListPreference) findPreference(getString(R.string.key_pref_short_date_format));
		listPref.setEntries(descriptions.toArray(new CharSequence[0]));

		listPref = (ListPreference) findPreference(getString(R.string.key_pref_notebook_date_format));
		listPref.setEntries(descriptions.toArray(new CharSequence[0]));

		// Long formats get their own rendered list, built the same way from
		// opt_values_long_date_format.
		dateFormats = Arrays.asList(getResources().getStringArray(
				R.array.opt_values_long_date_format));
		descriptions = new ArrayList<String>();
		for (int i = 0; i < dateFormats.size(); i++) {
			descriptions.add(DateFormat.format(dateFormats.get(i),
					cal.getTimeInMillis()).toString());
		}

		listPref = (ListPreference) findPreference(getString(R.string.key_pref_long_date_format));
		listPref.setEntries(descriptions.toArray(new CharSequence[0]));

		pref = findPreference(getString(R.string.key_pref_changelog));
		// The summary shows the installed version name after a fixed label.
		pref.setSummary(getString(R.string.pref_current_version) + IntentUtility.getCurrentVersionName(this));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
			    // Passing true makes the change log open from this screen on demand.
			    Welcome.showStartupChangeLog(GtdPreference.this, true);
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_contactme));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				int versionCode = IntentUtility.getCurrentVersion(GtdPreference.this);
				String versionName = IntentUtility.getCurrentVersionName(GtdPreference.this);
				// The sync service name is read from the raw key "CLOUDING_SERVICE", and "none" is
				// reported when it has never been set.
				String cloudingService = mPreferences.getString("CLOUDING_SERVICE", "none");
				// Prefills the mail body with the version name and code, the SDK level, device
				// details and the sync service, followed by two blank lines for the user's own
				// text.
				String text =
                        "Version: " + versionName + " (" + versionCode + ")" +
                        "\n\nSDK=" + Build.VERSION.SDK_INT +
                        ", Device=" + Build.DEVICE +
                        ", Manufacturer=" + Build.MANUFACTURER +
                        ", Model=" + Build.MODEL +
                        ", Sync=" + cloudingService +
                        "\n\n";

				// The MIME type is the string "plain/text" as written, and createChooser lets the
				// user pick which app sends it.
				sendIntent.setType("plain/text");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.dgtale_email) });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(sendIntent, "Send mail..."));
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_wake_screen_timeout));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				// Inflated with a null parent because the dialog supplies the parent once setView
				// attaches the layout.
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				// The stored timeout is in milliseconds while the wheel offers whole seconds. For
				// example, a stored 20000 becomes "20", which is index 2 here. A stored value not
				// in this list, such as 15000, gives -1 from indexOf, and that -1 is what
				// setCurrentItem receives.
				String[] mValues = {"5", "10", "20", "30", "60"};
				String timeoutSeconds = Integer.valueOf(mPreferences.getInt(
						getString(R.string.key_pref_wake_screen_timeout), 5000) / 1000).toString();
				// The values are not sorted as strings, so a linear lookup is needed
				int currentIndex = Arrays.asList(mValues).indexOf(timeoutSeconds);

				ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
						GtdPreference.this, mValues);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_seconds));
				number.setCurrentItem(currentIndex);
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_wake_screen_timeout))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ArrayWheelAdapter<String> adapter = (ArrayWheelAdapter<String>) number.getViewAdapter();
								// The chosen text is converted back to milliseconds, so "30" is
								// stored as 30000. The commit then triggers
								// setWakeScreenNotification through onSharedPreferenceChanged.
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_wake_screen_timeout),
										Integer.parseInt(selectedValue) * 1000).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_nagging_alarm_interval));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// The wheel runs from 1 to 15 minutes, so item index equals minutes minus one. The
				// default 5 minutes selects index 4.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 1, 15);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_minutes));
				number.setCurrentItem(mPreferences.getInt(getString(R.string.key_pref_nagging_alarm_interval), 5) - 1);
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_nagging_alarm_interval))
					.setPositiveButton(R.string.btn_ok, 
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								// Reading the item's text and parsing it, instead of using the
								// index, yields the real minute count whatever the adapter's
								// starting number is.
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								// Storing the interval reaches onSharedPreferenceChanged, which
								// refreshes the title and reschedules the next alarm so it uses
								// the new interval.
								mPreferences.edit().putInt(
										getString(R.string.key_pref_nagging_alarm_interval),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_task_autom_del_days));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Days from 1 to 300 with an offset of one between value and index. A stored 30
				// selects index 29.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 1, 300);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_days));
				// The default comes from a string resource parsed with Integer.valueOf, so that
				// resource must hold a plain integer.
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_task_autom_del_days),
						Integer.valueOf(getString(R.string.def_pref_task_autom_del_days))) - 1);
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_task_autom_del_summary))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_task_autom_del_days),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_recently_added));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// This wheel starts at 0, so the stored day count is used as the index directly,
				// with no minus one.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 0, 100);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_days));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_recently_added),
						Integer.valueOf(getString(R.string.def_pref_recently_changed))));
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.recently_added))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_recently_added),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_recently_modified));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Same 0-to-100 day range as recently added, so again the stored value is the
				// index.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 0, 100);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_days));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_recently_modified),
						Integer.valueOf(getString(R.string.def_pref_recently_changed))));
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.recently_modified))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_recently_modified),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_events_missed_call_create_task_due_date));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Minutes from 0 to 60, with the index equal to the stored minutes.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 0, 60);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_minutes));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_events_missed_call_create_task_due_date),
						Integer.parseInt(getString(R.string.def_pref_events_missed_call_create_task_due_date))));
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(String.format(getString(R.string.pref_events_missed_call_create_task_due_date), "x"))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_events_missed_call_create_task_due_date),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_task_max_note_rows));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Lines from 1 to 300, with the index equal to the stored value minus one.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 1, 300);
				number.setViewAdapter(adapter);
				// Cyclic, so scrolling past 300 wraps round to 1.
				number.setCyclic(true);
				number.setLabel(getString(R.string.lbl_lines));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_task_max_note_rows),
						Integer.parseInt(getString(R.string.def_pref_task_max_note_rows))) - 1);
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_task_max_note_rows_summary))
					.setPositiveButton(R.string.btn_ok, 
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_task_max_note_rows), 
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_hot_days));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Days from 0 to 100, with the index equal to the stored value. The default of 3
				// matches the one setHotDays uses.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 0, 100);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_days));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_hot_days), 3));
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_hot_days_summary))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_hot_days),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});


		pref = findPreference(getString(R.string.key_pref_nav_bar_collapse_delay));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				LayoutInflater factory = LayoutInflater.from(GtdPreference.this);
				@SuppressLint("InflateParams") final View wheelNumber = factory.inflate(R.layout.wheel_number_layout, null);
				final WheelView number = (WheelView) wheelNumber.findViewById(R.id.number);
				// Seconds from 0 to 100, with the index equal to the stored delay.
				NumericWheelAdapter adapter = new NumericWheelAdapter(GtdPreference.this, 0, 100);
				number.setViewAdapter(adapter);
				number.setLabel(getString(R.string.lbl_seconds));
				number.setCurrentItem(mPreferences.getInt(
						getString(R.string.key_pref_nav_bar_collapse_delay),
						Integer.valueOf(getString(R.string.def_pref_nav_bar_collapse_delay))));
				number.addChangingListener(wheelListener);
				Builder builder = new AlertDialog.Builder(GtdPreference.this)
					.setTitle(getString(R.string.pref_nav_bar_collapse_delay_summary))
					.setPositiveButton(R.string.btn_ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NumericWheelAdapter adapter = (NumericWheelAdapter) number.getViewAdapter();
								String selectedValue = adapter.getItemText(number.getCurrentItem()).toString();
								mPreferences.edit().putInt(
										getString(R.string.key_pref_nav_bar_collapse_delay),
										Integer.parseInt(selectedValue)).commit();
								dialog.dismiss();
							}
						})
					.setNegativeButton(com.dg.android.common.R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.setView(wheelNumber);
				builder.create().show();

				return true;
			}
		});


		pref = findPreference(getString(R.string.key_pref_hot_logical_operator));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Each click flips the stored operator. Any stored value other than "OR",
				// including "AND", becomes "OR". The commit then updates this title and the
				// overdue option through onSharedPreferenceChanged.
				String oldValue = mPreferences.getString(
						getString(R.string.key_pref_hot_logical_operator), "OR");
				String newValue = "OR".equals(oldValue) ? "AND" : "OR";
				mPreferences.edit().putString(
						getString(R.string.key_pref_hot_logical_operator),
						newValue).commit();
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_priority_layout_position));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Each click flips the position, and anything other than "right" becomes "right".
				// The stored word is also used as a string resource name by setPriorityPosition,
				// so both "left" and "right" need resources.
				String oldValue = mPreferences.getString(getString(R.string.key_pref_priority_layout_position), "left");
				String newValue = "right".equals(oldValue) ? "left" : "right";
				mPreferences.edit()
						.putString(getString(R.string.key_pref_priority_layout_position), newValue)
						.commit();
				return true;
			}
		});

		pref = findPreference(getString(R.string.key_pref_task_default_hide_until));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				HideUntilBean dialogBean = new HideUntilBean();
				// The dialog starts from the stored hide-until code, 0 when unset, and
				// TaskDetailExt decides from that code which radio choice the dialog opens on.
				dialogBean.hideCode = mPreferences.getInt(getString(R.string.key_pref_task_default_hide_until), 0);
				dialogBean.hideUntilDue = TaskDetailExt.isHideUntilDuedateRadioBtn(dialogBean.hideCode);
				GuiHelper.createDialogHideUntil(GtdPreference.this, dialogBean, false, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Each row's tag must be the exact name of a HideUntil constant, because
						// valueOf throws IllegalArgumentException for any other text.
						dialogBean.hideCode = HideUntil.valueOf((String) view.getTag()).value();
						// Dialog id 2 routes the choice to the branch in
						// onClickDialogPositiveButton that stores it.
						onClickDialogPositiveButton(2, dialogBean);
					}
				});

				return true;
			}
		});


        pref = findPreference(getString(R.string.key_pref_notification_sound_oreo));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Opens the system notification settings page for this package, using the action
                // and extra names as raw strings.
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);

                return true;
            }
        });

        // From API level 26, the in-app sound and vibration choices are removed and the system
        // settings link is kept. Below 26 only the link is removed. The helpers above configure
        // both kinds of preference before this point, so the XML must define all of them on every
        // level.
        if (Build.VERSION.SDK_INT >= 26) {
            PreferenceScreen alarmsScreen = (PreferenceScreen) findPreference(getString(R.string.key_pref_alarms));
            alarmsScreen.removePreference((RingtonePreference) findPreference(getString(R.string.key_pref_notification_sound)));
            alarmsScreen.removePreference((ListPreference) findPreference(getString(R.string.key_pref_vibrate)));
        } else {
            PreferenceScreen alarmsScreen = (PreferenceScreen) findPreference(getString(R.string.key_pref_alarms));
            alarmsScreen.removePreference(findPreference(getString(R.string.key_pref_notification_sound_oreo)));
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		// Re-reads the store on every resume, so mPreferences always points at the screen's
		// current store.
		mPreferences = getPreferenceScreen().getSharedPreferences();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Logger.d(TAG, "onSharedPreferenceChanged");
		Log.d(TAG, "Calling new BackupManager(this).dataChanged()");
		// Tells the backup service that preference data has changed, for any key.
		new BackupManager(this).dataChanged();

		// Runs for every key, so the inbox option follows the auto-reminder value however it was
		// changed.
		disableAutoReminderInbox();
		if (key.equals(getString(R.string.key_pref_language))) {
			// Only the summary is refreshed here; the dialog shows msg_apply_language, and nothing
			// in this method applies the new locale.
			setLanguage();
			// Not cancelable, so it closes only through OK.
			Builder builder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_apply_language))
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}

		if (key.equals(getString(R.string.key_pref_theme))) {
			// As with language, only the summary changes here, and the dialog shows
			// msg_apply_theme.
			setTheme();
			Builder builder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_apply_theme))
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (key.equals(getString(R.string.key_pref_vibrate))) {
			setVibrate();
		} else if(key.equals(getString(R.string.key_pref_time_format))) {
			setTimeFormatSummary();
		} else if(key.equals(getString(R.string.key_pref_widget_date_format))) {
			setWidgetDateFormatSummary();
		} else if(key.equals(getString(R.string.key_pref_short_date_format))) {
			setShortDateFormatSummary();
		} else if(key.equals(getString(R.string.key_pref_long_date_format))) {
			setLongDateFormatSummary();
		} else if(key.equals(getString(R.string.key_pref_notebook_date_format))) {
			setNotebookDateFormatSummary();
		} else if(key.equals(getString(R.string.key_pref_nagging_alarm))) {
			// Toggling nagging reschedules the next alarm so the new setting takes effect.
			TaskAlarmManager.setNextAlarm(this);
		} else if(key.equals(getString(R.string.key_pref_wake_screen_timeout))) { 
			setWakeScreenNotification();
		} else if(key.equals(getString(R.string.key_pref_nagging_alarm_interval))) { 
			setNaggingAlarmInterval();
			// The title is refreshed before the alarm is rescheduled with the new interval.
			TaskAlarmManager.setNextAlarm(this);
		} else if(key.equals(getString(R.string.key_pref_task_autom_del_days))) { 
			setAutoDeleteCompletedTasks();
		} else if(key.equals(getString(R.string.key_pref_recently_added))) { 
			setRecentlyAdded();
		} else if(key.equals(getString(R.string.key_pref_recently_modified))) { 
			setRecentlyModified();
		} else if(key.equals(getString(R.string.key_pref_nav_bar_collapse_delay))) { 
			setNavToolbarDelay();
		} else if(key.equals(getString(R.string.key_pref_events_missed_call_create_task_due_date))) { 
			setMissedCallRemind();
		} else if(key.equals(getString(R.string.key_pref_task_max_note_rows))) { 
			setNoteVisibleLines();
		} else if(key.equals(getString(R.string.key_pref_hot_days))) { 
			setHotDays();
		} else if(key.equals(getString(R.string.key_pref_task_default_hide_until))) { 
			setDefaultHideUntil();
		} else if(key.equals(getString(R.string.key_pref_hot_logical_operator))) { 
			setHotLogicalOperator();
			// Changing the operator also enables or disables the force-show-overdue option, which
			// is live only under AND.
			setForceShowOverdueTasks();
		} else if(key.equals(getString(R.string.key_pref_first_day_of_week))) { 
			setFirstDayOfWeeks();
		} else if(key.equals(getString(R.string.key_pref_priority_layout_position))) {
			setPriorityPosition();
		}

		// These keys alter what the widgets show, so a widget update broadcast follows at once
		// rather than waiting for onStop.
		if (key.equals(getString(R.string.key_pref_hot_days))
				|| key.equals(getString(R.string.key_pref_hot_priority))
				|| key.equals(getString(R.string.key_pref_hot_star))
				|| key.equals(getString(R.string.key_pref_hot_nextaction))
				|| key.equals(getString(R.string.key_pref_priority_layout_position))
				|| key.equals(getString(R.string.key_pref_pure_widget_use_current_filter))
				|| key.equals(getString(R.string.key_pref_pure_widget_use_hotlist_filter))) {
			IntentUtils.sendBroadcastWidgetUpdate(this);
		}
	}

	/**
	 * Finds the display label for the stored language code in three steps: an exact match, then
	 * the part before the first underscore, then "en". An empty stored value means "follow the
	 * device", so the default locale is used. For example, "" with device locale "pt_BR" matches
	 * "pt_BR" if it is listed, else "pt", else "en". The labels and values arrays must be aligned
	 * and equally long, since values is indexed by the labels' length.
	 */
	private void setLanguage() {
		String selectedValue = mPreferences.getString(getString(R.string.key_pref_language), "");
		if (selectedValue.equals("")) {
			selectedValue = Locale.getDefault().toString();
		}
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_language));
		String val = "";
		String valSum = "";
		String[] labels = getResources().getStringArray(R.array.pref_language_entries);
		String[] values = getResources().getStringArray(
				R.array.pref_language_values);
		int size = labels.length;
		for (int i = 0; i < size; i++) {
			if (values[i].equals(selectedValue)) {
				val = labels[i];
				valSum = values[i];
				break;
			}
		}
		// Only the first token is kept, so "zh_TW" becomes "zh" when the full code is not listed.
		if ("".equals(val) && selectedValue.contains("_")) {
			StringTokenizer tokenizer = new StringTokenizer(selectedValue, "_");
			selectedValue = tokenizer.nextToken();
			for (int i = 0; i < size; i++) {
				if (values[i].equals(selectedValue)) {
					val = labels[i];
					valSum = values[i];
					break;
				}
			}
		}
		// If even "en" is absent from the values, val stays empty and the summary is blank.
		if ("".equals(val)) {
			for (int i = 0; i < size; i++) {
				if (values[i].equals("en")) {
					val = labels[i];
					valSum = values[i];
					break;
				}
			}
		}

		listPref.setSummary(val);
	}

	private void setTheme() {
		// The default theme comes from def_pref_theme; a stored value not in pref_theme_values
		// leaves the summary empty.
		String selectedValue = mPreferences.getString(getString(R.string.key_pref_theme), getString(R.string.def_pref_theme));
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_theme));
		String val = "";
		String[] labels = getResources().getStringArray(R.array.pref_theme_entries);
		String[] values = getResources().getStringArray(R.array.pref_theme_values);
		int size = labels.length;
		for (int i = 0; i < size; i++) {
			if (values[i].equals(selectedValue)) {
				val = labels[i];
				break;
			}
		}
		listPref.setSummary(val);
	}

	private void setVibrate() {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_vibrate));
		// The stored vibrate value doubles as a string resource name, so each entry value needs a
		// resource of that exact name.
		int resId = getResources().getIdentifier(listPref.getValue(), "string",
				getPackageName());
		listPref.setSummary(getString(resId));
	}

	private void setReminder(String value) {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_auto_reminder));
		// The value must be numeric text, or parseInt throws NumberFormatException. The matching
		// Reminder constant's name then selects the label resource, as when the list was built.
		final int resId = getResources().getIdentifier(
				Reminder.getReminder(Integer.parseInt(value)).name(), "string",
				getPackageName());
		listPref.setSummary(getString(resId));
	}

	private void setTimeFormatSummary() {
		cbPref = (CheckBoxPreference) findPreference(getString(R.string.key_pref_time_format));
		// With the sample time, checked shows 17:00 and unchecked shows 05:00 followed by the
		// locale's PM marker.
		String sum = cbPref.isChecked() ? "kk:mm" : "hh:mm aa";
		cbPref.setSummary(DateFormat.format(sum, cal.getTimeInMillis()));
	}

	private void setWidgetDateFormatSummary() {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_widget_date_format));
		// The stored pattern is rendered on the sample date, the same way the list entries were
		// built.
		listPref.setSummary(DateFormat.format(listPref.getValue(), cal.getTimeInMillis()));
	}

	private void setShortDateFormatSummary() {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_short_date_format));
		listPref.setSummary(DateFormat.format(listPref.getValue(), cal.getTimeInMillis()));
	}

	private void setLongDateFormatSummary() {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_long_date_format));
		listPref.setSummary(DateFormat.format(listPref.getValue(), cal.getTimeInMillis()));
	}

	private void setNotebookDateFormatSummary() {
		listPref = (ListPreference) findPreference(getString(R.string.key_pref_notebook_date_format));
		listPref.setSummary(DateFormat.format(listPref.getValue(), cal.getTimeInMillis()));
	}

	private void setWakeScreenNotification() { 
		pref = findPreference(getString(R.string.key_pref_wake_screen_timeout));
		// Integer division turns milliseconds into whole seconds, so the default 5000 shows as 5.
		pref.setTitle(getString(R.string.pref_wake_screen_timeout) + ": "
				+ mPreferences.getInt(
						getString(R.string.key_pref_wake_screen_timeout),
						5000) / 1000 + " " + getString(R.string.lbl_seconds));
	}

	private void setNaggingAlarmInterval() { 
		pref = findPreference(getString(R.string.key_pref_nagging_alarm_interval));
		pref.setTitle(getString(R.string.pref_nagging_alarm_interval)
				+ ": "
				+ mPreferences.getInt(
						getString(R.string.key_pref_nagging_alarm_interval), 5)
				+ " " + getString(R.string.lbl_minutes));
	}

	private void setAutoDeleteCompletedTasks() { 
		pref = findPreference(getString(R.string.key_pref_task_autom_del_days));
		// The count is passed as an int into pref_task_autom_del_days, so that format string must
		// take an integer argument.
		pref.setTitle(String.format(getString(R.string.pref_task_autom_del_days),
						mPreferences.getInt(getString(R.string.key_pref_task_autom_del_days),
								Integer.valueOf(getString(R.string.def_pref_task_autom_del_days)))));

	}

	private void setRecentlyAdded() { 
		pref = findPreference(getString(R.string.key_pref_recently_added));
		// Builds the title by concatenation, such as the label, then the day unit in parentheses,
		// then the count.
		pref.setTitle(getString(R.string.recently_added)
				+ " (" + getString(R.string.lbl_days) + "): "
				+ mPreferences.getInt(
						getString(R.string.key_pref_recently_added), 
						Integer.valueOf(getString(R.string.def_pref_recently_changed))));
	}

	private void setRecentlyModified() { 
		pref = findPreference(getString(R.string.key_pref_recently_modified));
		pref.setTitle(getString(R.string.recently_modified)
				+ " (" + getString(R.string.lbl_days) + "): "
				+ mPreferences.getInt(
						getString(R.string.key_pref_recently_modified), 
						Integer.valueOf(getString(R.string.def_pref_recently_changed))));
	}

	private void setNavToolbarDelay() { 
		pref = findPreference(getString(R.string.key_pref_nav_bar_collapse_delay));
		pref.setTitle(getString(R.string.pref_nav_bar_collapse_delay)
				+ ": "
				+ mPreferences.getInt(
						getString(R.string.key_pref_nav_bar_collapse_delay),
						Integer.valueOf(getString(R.string.def_pref_nav_bar_collapse_delay))) + " "
				+ getString(R.string.lbl_seconds));
	}

	private void setMissedCallRemind() { 
		pref = findPreference(getString(R.string.key_pref_events_missed_call_create_task_due_date));
		// The same format string is used for the dialog title, with "x" there in place of the
		// count.
		pref.setTitle(String.format(getString(R.string.pref_events_missed_call_create_task_due_date),
						mPreferences.getInt(getString(R.string.key_pref_events_missed_call_create_task_due_date),
								Integer.parseInt(getString(R.string.def_pref_events_missed_call_create_task_due_date)))));
	}

	private void setNoteVisibleLines() { 
		pref = findPreference(getString(R.string.key_pref_task_max_note_rows));
		pref.setTitle(getString(R.string.pref_task_max_note_rows)
				+ " "
				+ mPreferences.getInt(
						getString(R.string.key_pref_task_max_note_rows), 
						Integer.parseInt(getString(R.string.def_pref_task_max_note_rows))));
	}

	private void setHotDays() { 
		pref = findPreference(getString(R.string.key_pref_hot_days));
		// The count is passed as a String, so pref_hot_days must use a string placeholder.
		pref.setTitle(String.format(getString(R.string.pref_hot_days),
				String.valueOf(mPreferences.getInt(
						getString(R.string.key_pref_hot_days), 3))));
	}

	private void setPriorityPosition() { 
		pref = findPreference(getString(R.string.key_pref_priority_layout_position));
		// Like the toggle above, this resolves the stored "left" or "right" as a string resource
		// name and puts its text into the title.
		pref.setTitle(String.format(getString(R.string.pref_priority_layout_position),
				getString(getResources().getIdentifier(
						mPreferences.getString(getString(R.string.key_pref_priority_layout_position), "left"),
						"string", getPackageName()))));
	}

	private void setHotLogicalOperator() { 
		// Any stored value other than "AND" is shown as OR.
		final String value = mPreferences.getString(getString(R.string.key_pref_hot_logical_operator), "OR");
		String title = getString(R.string.btn_operator_or);
		String summary = getString(R.string.pref_hot_or_operator_summary);
		if ("AND".equals(value)) {
			title = getString(R.string.btn_operator_and);
			summary = getString(R.string.pref_hot_and_operator_summary);
		}
		pref = findPreference(getString(R.string.key_pref_hot_logical_operator));
		pref.setTitle(title);
		pref.setSummary(summary);
	}

	private void setHotPriority(String value) { 
		pref = findPreference(getString(R.string.key_pref_hot_priority));
		// Maps the numeric text to a Priority constant and then to the string resource with that
		// constant's name; non-numeric text throws NumberFormatException.
		final int resId = getResources().getIdentifier(
				Priority.getPriority(Integer.parseInt(value)).name(),
				"string", getPackageName());
		pref.setTitle(String.format(getString(R.string.pref_hot_priority),
				getString(resId)));
	}

	private void setFirstDayOfWeeks() { 
		listPref = (ListPreference)findPreference(getString(R.string.key_pref_first_day_of_week));
		// getWeekdays indexes days by Calendar constants, so index 0 is empty and 1 to 7 run from
		// Sunday to Saturday in the default locale. The stored value must be one of 1 to 7; for
		// example, "2" shows Monday in an English locale.
		String[] entries = new DateFormatSymbols().getWeekdays();
		listPref.setSummary(entries[Integer.parseInt(listPref.getValue())]);
	}

	private void setNotificationSound(String value) { 
		Uri ringtoneUri;
		// A null value, and any parse that yields null, both fall back to the system default
		// notification URI.
		if (value != null) {
			ringtoneUri = Uri.parse(value);
			if (ringtoneUri == null) {
				ringtoneUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
			}
		} else {
			ringtoneUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		// If no ringtone can be loaded for the URI, the summary shows the none_explicit label
		// instead.
		String ringtoneTitle = ringtone != null ? ringtone.getTitle(this) : getString(R.string.none_explicit);
		
		pref = findPreference(getString(R.string.key_pref_notification_sound)); 
		pref.setSummary(ringtoneTitle);
	}

	private void disablePureWidgetSettings() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Probes for a handler with a view intent on task item 0; only whether anything can
        // resolve it matters, not the item itself.
        intent.setData(ContentUris.withAppendedId(IntentUtils.TASK_ITEM_CONTENT_URI, 0L));

        if (!IntentUtility.isIntentAvailable(this, intent)) {
	        pref = findPreference(getString(R.string.key_pref_pure_widget));
	        pref.setEnabled(false);
        }
	}

	private void disableAutoReminderInbox() {
		pref = findPreference(getString(R.string.key_pref_auto_reminder_inbox));
		String value = mPreferences.getString(getString(R.string.key_pref_auto_reminder), "-1");
		// The inbox option is enabled for every reminder except Reminder.None, with "-1" as the
		// fallback code passed to getReminder.
		boolean enable = Reminder.getReminder(Integer.parseInt(value)) != Reminder.None;
		pref.setEnabled(enable);
	}

	private void setTaskDefaults() {
		// Delegates to setDefaultHideUntil, the only task default this screen summarizes.
		setDefaultHideUntil();
	}

	private void setDefaultHideUntil() {
		int intValue = mPreferences.getInt(getString(R.string.key_pref_task_default_hide_until), 0);
		// The stored code, 0 when unset, maps to a HideUntil constant whose name is the label's
		// resource name.
		int resId = getResources().getIdentifier(HideUntil.getHideUntil(intValue).name(), "string", getPackageName());
		String value = getString(resId);
		pref = findPreference(getString(R.string.key_pref_task_default_hide_until));
		pref.setSummary(value);
	}

	private void setForceShowOverdueTasks() {
		pref = findPreference(getString(R.string.key_pref_hot_force_show_overdue));
		String oldValue = mPreferences.getString(getString(R.string.key_pref_hot_logical_operator), "OR");
		// Enabled only while the operator is "AND"; any other value, including the "OR" fallback,
		// disables it.
		if ("AND".equals(oldValue)) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}
	}

	@Override
	protected void onStop() {
		// Sent on every stop, so widgets also pick up changes whose keys are not in the list that
		// onSharedPreferenceChanged broadcasts for.
		IntentUtils.sendBroadcastWidgetUpdate(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the store stops calling back into a destroyed
		// activity.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Hands RESULT_OK and the launching intent back to the caller, then finishes without
		// calling the superclass.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onClickDialogPositiveButton(int dialogId, DialogCallbackBean dialogBean) {
	    // Only dialog id 2, the hide-until dialog opened by this screen, is handled; any other id
	    // is ignored. The commit reaches onSharedPreferenceChanged, which refreshes the summary
	    // through setDefaultHideUntil.
	    if (dialogId == 2) {
            HideUntilBean hideUntilBean = (HideUntilBean) dialogBean;
            int hideUntilCode = hideUntilBean.hideCode;
            mPreferences.edit().putInt(getString(R.string.key_pref_task_default_hide_until), hideUntilCode).commit();
        }
	}
}
