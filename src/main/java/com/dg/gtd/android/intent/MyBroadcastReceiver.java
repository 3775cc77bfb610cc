package com.dg.gtd.android.intent;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.android.common.NotificationHelper;
import com.dg.android.common.PendingIntentHelper;
import com.dg.android.common.PrefsHelper;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.AlarmDialog;
import com.dg.gtd.android.activity.BackupSettings;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.backup.BackupListener;
import com.dg.gtd.android.backup.BackupThread;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.FilterHelper;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.notification.LocationReminder;
import com.dg.gtd.android.sync.UtilityIntentProcessor;
import com.dg.gtd.android.sync.UtilitySync;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.ModelObjectHolder;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * This class is the main Receiver class. It handles different 
 * kind of incoming Intents.
 *
 */
public class MyBroadcastReceiver extends BroadcastReceiver implements BackupListener  {
	
	static final private String TAG = "MyBroadcastReceiver";
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.d(TAG, "IntentReceiver action = " + action);

		if ("com.dg.gtd.LOCATOR_FILTER".equals(action)) {
			handleLocatorEvent(context, intent);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			onBootCompleted(context, intent);
		} else if ("com.dg.intent.action.ALARM_ALERT".equals(action)) {
			triggerAlarm(context, intent);
		} else if ("com.dg.intent.action.AUTOMATIC_BACKUP".equals(action)) {
			automaticBackup(context, intent);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
				String pkgName = getPackageName(intent);
				SharedPreferences preferences = ApplUtility.getPreferences(context);
				String cs_default = DgtIntent.CloudingService.Toodledo.name();
				String cs = preferences.getString("CLOUDING_SERVICE", cs_default);
				if ("com.dg.gtd.toodledo.demo".equals(pkgName)) {
					if (DgtIntent.CloudingService.Toodledo.name().equals(cs)) {
						//the 'free' package has been removed (only if it's the one for which sync service was set-up)
						//clean up sync data, they're no more valid
						UtilitySync.cleanSyncService(context);
					}
				} else if ("com.dg.gtd.vp".equals(pkgName)) {
					if (DgtIntent.CloudingService.Dropbox.name().equals(cs)) {
						//the 'paid' package has been removed (only if it's the one for which sync service was set-up)
						//clean up sync data, they're no more valid
						UtilitySync.cleanSyncService(context);
					}
					//the backup destination preference is cleaned up if the paid version is removed
					SharedPreferences sharedPreferences = context.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
					sharedPreferences.edit()
						.remove(context.getString(R.string.key_pref_backup_destination))
						.commit();
				}
			}
		} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
			String pkgName = getPackageName(intent);
			Logger.d(TAG, pkgName);
			if ("com.dg.gtd.toodledo.demo".equals(pkgName)) {
				UtilitySync.cleanSyncService(context);
			} else if ("com.dg.gtd.vp".equals(pkgName)) {
				UtilitySync.cleanSyncService(context);
			} else if ("com.dg.gtd.android.lite".equals(pkgName)) {
				IntentUtils.sendBroadcastWidgetUpdate(context);
			}
		} else if ("com.dg.gtd.sync.UTILITY_SERVICE".equals(action)) {
			UtilityIntentProcessor utilityIntentProcessor = new UtilityIntentProcessor();
			utilityIntentProcessor.handleIntent(context, intent);
		}
		
	}
	
	/**
	 * Reads all the available parameters from the URI.
	 * If there is an action, it performs the action, otherwise,
	 * it uses the parameters to set-up a filter on the task list.
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleLocatorEvent(Context context, Intent intent) {
		Uri uri = intent.getData();

		Log.d(TAG, "handleLocatorEvent");
		if (uri != null && uri.getQueryParameter("action") != null) {	//handle action
			handleAction(context, intent);
		} else if (uri != null) {
			handleFilter(context, intent);
		}
		
	}
	
	private String getPackageName(Intent intent) {
		String pkgName = null;
		Uri uri = intent.getData();
		if (uri != null) {
			pkgName = uri.getSchemeSpecificPart();
		}
		return pkgName;
	}
	
	
	/**
	 * Clears the stored call state, then starts the floating check
	 * and schedules the backup.
	 * 
	 * @param context context
	 * @param intent intent
	 */
	private void onBootCompleted(Context context, Intent intent) {
		Log.d(TAG, "about to install alarms");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.remove(context.getString(R.string.key_pref_call_state_offhook))
			.remove(context.getString(R.string.key_pref_call_phone_number))
			.commit();
		IntentUtils.setFloatingCheckIntent(context);
		BackupSettings.scheduleBackup(context);
	}

	/**
	 * Receives and handles the scheduled alarm for the associated task.
	 * Sets a new alarm for the task only if alarms and nagging alarms are enabled.
	 * 
	 * @param context context
	 * @param intent intent
	 */
	private void triggerAlarm(Context context, Intent intent) {
		long taskId = intent.getLongExtra(Task.Column.ID.value(), 0);
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		Task task = taskDao.findById(taskId);
		if (task == null) {
			taskDao.destroy();
			return;
		}
		SharedPreferences preferences = ApplUtility.getPreferences(context);
		boolean enabledAlarm = preferences.getBoolean(context.getString(R.string.key_pref_enable_alarms), true);
		boolean naggingAlarm = preferences.getBoolean(context.getString(R.string.key_pref_nagging_alarm), false);
		long napTime = 0;
		if (enabledAlarm && naggingAlarm) {
			int minutes = preferences.getInt(context.getString(R.string.key_pref_nagging_alarm_interval), 5);
			napTime = DateHelper.getDateWithDelta(
					Calendar.getInstance().getTimeInMillis(), minutes).getTimeInMillis();
		}
		task.setAlarm(napTime);
		TaskManager.update(context, taskDao, task, false, true);
		taskDao.destroy();
		if (preferences.getBoolean(context.getString(R.string.key_pref_enable_alarms), true)) {
			Intent dialogIntent = new Intent(context, AlarmDialog.class);
			dialogIntent.putExtra(Task.Column.ID.value(), task.getId());
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntentHelper.getActivity(context, (int) task.getId(), dialogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = getNotification(
					context, 
					task.getTitle(),
					GuiHelper.fromHtml(context, task.getNote(), false), 
					null,
					pendingIntent,
					PendingIntent.FLAG_IMMUTABLE);
			notify(context, (int) task.getId(), notification);
		}
		//if there's another task waiting for an alarm, set it
		TaskAlarmManager.setNextAlarm(context);
	}
	
	/**
	 * Starts the launch of the automatic backup. 
	 *
	 * @param context
	 * @param intent
	 */
	private void automaticBackup(Context context, Intent intent) {
		Log.i(TAG, "DGT GTD: Starting automatic backup");
		BackupThread thread = null;
		try {
			thread = new BackupThread(context, 2, null);
			thread.execute();
		} finally {
			BackupSettings.scheduleBackup(context);
		}
	}
	
	


	/**
	 * Performs the action specified in the URI.
	 * 
	 * Create action (param "action" = "create"):
	 *   a task is created with the given title. Elements 'context', 'tag',
	 *   'folder' and 'goal' are searched. If one of them does not exist,
	 *   a new one is created.
	 *   
	 * @param context
	 * @param intent
	 */
	private void handleAction(Context context, Intent intent) {
		Log.d(TAG, "handleAction");
		Uri uri = intent.getData();
		String action = uri.getQueryParameter("action");
		if ("create".equalsIgnoreCase(action)) {
			TaskDAOImpl taskDao = new TaskDAOImpl(context);
			String title = uri.getQueryParameter("title");
			if (!TextUtils.isEmpty(title)) {
				Task task = new Task();
				task.setTitle(title);

				String type = uri.getQueryParameter("type");
				if (!TextUtils.isEmpty(type)) {
					if (TaskType.CHECKLIST.name().equalsIgnoreCase(type)) {
						task.setType(TaskType.CHECKLIST.value());
					} else if (TaskType.PROJECT.name().equalsIgnoreCase(type)) {
						task.setType(TaskType.PROJECT.value());
					}
				}
				
				String sContext = uri.getQueryParameter("context");
				if (!TextUtils.isEmpty(sContext)) {
					String[] aContext = sContext.split("[,]");
					if (aContext.length > 0) {
						String contextTitle = aContext[0];
						GtdContext dummy = new GtdContext();
						dummy.setTitle(contextTitle);
						ModelObjectHolder modelObjectHolder = new ModelObjectHolder();
						modelObjectHolder.setModelObject(dummy);
						ContextDAOImpl contextDAO = new ContextDAOImpl(context);
						boolean duplicate = contextDAO.isDuplicate("context", modelObjectHolder);
						if (!duplicate) {//search failed => insert
							contextDAO.insert((GtdContext) modelObjectHolder.getModelObject());
						}
						task.setContext(((GtdContext) modelObjectHolder.getModelObject()).getId());
					}
				}
				
				String sTags = uri.getQueryParameter("tag");
				if (!TextUtils.isEmpty(sTags)) {
					StringBuilder tags = new StringBuilder();
					String[] aTags = sTags.split("[,]");
					for (String tagTitle : aTags) {
						Tag dummy = new Tag();
						dummy.setTitle(tagTitle);
						ModelObjectHolder modelObjectHolder = new ModelObjectHolder();
						modelObjectHolder.setModelObject(dummy);
						TagDAOImpl tagDAO = new TagDAOImpl(context);
						boolean duplicate = tagDAO.isDuplicate("tag", modelObjectHolder);
						if (!duplicate) {//search failed => insert
							tagDAO.insert((Tag) modelObjectHolder.getModelObject());
						}
						tags.append("|\u00ac")
							.append(((Tag) modelObjectHolder.getModelObject()).getId())
							.append("|\u00ac");
					}
					task.setTag(tags.toString());
				}
			
				String sStatus = uri.getQueryParameter("status");
				if (!TextUtils.isEmpty(sStatus)) {
					for (Status status : Status.values()) {
						int statusId = 
							context.getResources().getIdentifier(
								status.name(), "string", context.getPackageName());
						String statusTitle = context.getString(statusId);
						if (statusTitle.equalsIgnoreCase(sStatus)) {
							task.setStatus(status.value());
							break;
						}
					}
				}
				
				String sFolder = uri.getQueryParameter("folder");
				if (!TextUtils.isEmpty(sFolder)) {
					String[] aFolder = sFolder.split("[,]");
					if (aFolder.length > 0) {
						String folderTitle = aFolder[0];
						Folder dummy = new Folder();
						dummy.setTitle(folderTitle);
						ModelObjectHolder modelObjectHolder = new ModelObjectHolder();
						modelObjectHolder.setModelObject(dummy);
						FolderDAOImpl folderDAO = new FolderDAOImpl(context);
						boolean duplicate = folderDAO.isDuplicate("folder", modelObjectHolder);
						if (!duplicate) {//search failed => insert
							folderDAO.insert((Folder) modelObjectHolder.getModelObject());
						}
						task.setFolder(((Folder) modelObjectHolder.getModelObject()).getId());
					}
				}
				
				String sGoal = uri.getQueryParameter("goal");
				if (!TextUtils.isEmpty(sGoal)) {
					String[] aGoal = sGoal.split("[,]");
					if (aGoal.length > 0) {
						String goalTitle = aGoal[0];
						Goal dummy = new Goal();
						dummy.setTitle(goalTitle);
						ModelObjectHolder modelObjectHolder = new ModelObjectHolder();
						modelObjectHolder.setModelObject(dummy);
						GoalDAOImpl goalDAO = new GoalDAOImpl(context);
						boolean duplicate = goalDAO.isDuplicate("goal", modelObjectHolder);
						if (!duplicate) { //search failed => insert
							goalDAO.insert((Goal) modelObjectHolder.getModelObject());
						}
						task.setGoal(((Goal) modelObjectHolder.getModelObject()).getId());
					}
				}
				
				String isStarred = uri.getQueryParameter("star");
				if (!TextUtils.isEmpty(isStarred)) {
					task.setStarred(Boolean.parseBoolean(isStarred));
				}
				
				taskDao.updateInsert(task);
			}
		}
	}
	
	/**
	 * Builds a filter using the parameters of the URI then performs the
	 * action requested by the Intent (launch application, set filter in
	 * widget, show location reminder).
	 * @param context
	 * @param intent
	 */
	private void handleFilter(Context context, Intent intent) {
		String listType = TaskListType.ALL.name();
		long extraId = 0;
		String extraTitle = null;
		//build filter from URI
		Uri uri = intent.getData();
		SharedPreferences preferences = ApplUtility.getPreferences(context);

		Set<String> cat = intent.getCategories();
		if (cat == null) {
			cat = new HashSet<String>();
		}
		if (cat.contains("gtd.APP") || 	cat.contains("gtd.launch.APP") 
				|| intent.getBooleanExtra("gtd.APP", false) || intent.getBooleanExtra("gtd.launch.APP", false)) {

			FilterHelper.setFilters(context, uri, null);
			Intent launchIntent = new Intent(context, TaskList.class);
			launchIntent.setAction("WIDGET_BADGE_CLICK");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String preferenceKeyFilterOnFolders = context.getString(R.string.key_pref_filter_on_folders_str);
			String preferenceKeyFilterOnGoals = context.getString(R.string.key_pref_filter_on_goals_str);
			if (!TextUtils.isEmpty(preferences.getString(preferenceKeyFilterOnFolders, ""))) {
				extraId = Long.parseLong(preferences.getString(preferenceKeyFilterOnFolders, ""));
				FolderDAOImpl folderDAO = new FolderDAOImpl(context);

				listType = TaskListType.FOLDERS.name();
				launchIntent.putExtra("TASKLIST_TYPE", listType);
				
				launchIntent.putExtra(Folder.Column.ID.value(), extraId);
				
				if (extraId != 0L && extraId != -1L) {
					Folder folder = folderDAO.findById(extraId);
					extraTitle = folder != null ? folder.getTitle() : context.getString(R.string.no_folder);
				} else {
					extraTitle = context.getString(R.string.no_folder);
				}
				launchIntent.putExtra(Folder.Column.TITLE.value(), extraTitle);

			} else if (!TextUtils.isEmpty(preferences.getString(preferenceKeyFilterOnGoals, ""))) {
				extraId = Long.parseLong(preferences.getString(preferenceKeyFilterOnGoals, ""));
				GoalDAOImpl goalDAO = new GoalDAOImpl(context);

				listType = TaskListType.GOALS.name();
				launchIntent.putExtra("TASKLIST_TYPE", listType);
				
				launchIntent.putExtra(Goal.Column.ID.value(), extraId);
				
				if (extraId != 0L && extraId != -1L) {
					Goal goal = goalDAO.findById(extraId);
					extraTitle = goal != null ? goal.getTitle() : context.getString(R.string.no_goal);
				} else {
					extraTitle = context.getString(R.string.no_goal);
				}
				launchIntent.putExtra(Goal.Column.TITLE.value(), extraTitle);

			} else {
				listType = TaskListType.ALL.name();
				launchIntent.putExtra("TASKLIST_TYPE", listType);
			}
			
			if (cat.contains("gtd.launch.APP") || intent.getBooleanExtra("gtd.launch.APP", false)) {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(launchIntent);
			
			}
			
		}
		if (cat.contains("gtd.WIDGET") || intent.getBooleanExtra("gtd.WIDGET", false)) {
			Intent widgetIntent = new Intent("com.dg.gtd.LOCATOR_FILTER_PRIVATE");
			String packageName = "com.dg.gtd.android.lite";
			widgetIntent.setPackage(packageName);
			widgetIntent.addCategory("gtd.WIDGET.priv");
			widgetIntent.setData(uri);
			context.sendBroadcast(widgetIntent);
		}
		if (cat.contains("gtd.REMINDER") || intent.getBooleanExtra("gtd.REMINDER", false)) {
			//save current filter...
			String preferenceKeyFilterOnContexts = context.getString(R.string.key_pref_filter_on_contexts);
			String preferenceKeyFilterOnTags = context.getString(R.string.key_pref_filter_on_tags);
			String preferenceKeyFilterOnStatus = context.getString(R.string.key_pref_filter_on_status);
			String oldPrefFilterOnContexts = preferences.getString(preferenceKeyFilterOnContexts, "");
			String oldPrefFilterOnTags = preferences.getString(preferenceKeyFilterOnTags, "");
			String oldPrefFilterOnStatus = preferences.getString(preferenceKeyFilterOnStatus, "");
			//...and set current filter
			FilterHelper.setFilters(context, uri, null);
			//check if new filter selects at least one task
			TaskDAOImpl taskDAO = new TaskDAOImpl(context);
			Integer[] counters = taskDAO.getLocatorTaskCounter();
			//restore previous filter
			ApplUtility.getPreferences(context).edit()
				.putString(preferenceKeyFilterOnContexts, oldPrefFilterOnContexts)
				.putString(preferenceKeyFilterOnTags, oldPrefFilterOnTags)
				.putString(preferenceKeyFilterOnStatus, oldPrefFilterOnStatus)
				.commit();
			if (counters[0] > 0) {
				String notificationTitleFormat = context.getString(R.string.msg_location_reminder_title);
				String notificationText = context.getString(R.string.msg_location_reminder_text);
				String query = String.format(notificationText, uri.getQuery());
				String notificationTitle = String.format(notificationTitleFormat,
					context.getResources().getQuantityString(R.plurals.tasks, counters[0], counters[0]));
				Intent listViewIntent = new Intent(context, LocationReminder.class);
				listViewIntent.putExtra("TASKLIST_TYPE", listType);
				listViewIntent.putExtra(Folder.Column.TITLE.value(), extraTitle);
				listViewIntent.putExtra(Folder.Column.ID.value(), extraId);

				listViewIntent.setData(uri);
				PendingIntent pendingIntent = PendingIntentHelper.getActivity(context, 0, listViewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = getNotification(
						context,
						notificationTitle,
						query,
						null,
						pendingIntent,
						PendingIntent.FLAG_IMMUTABLE);
				notify(context, (int) uri.hashCode(), notification);
			}
		}
	}
	
	
	/**
	 * Creates the notification for the given reminder.
	 */
	private Notification getNotification(
			Context context,
			CharSequence title,
			CharSequence text,
			CharSequence subText,
			PendingIntent contentIntent,
			int stickyFlag) {
		
		SharedPreferences preferences = ApplUtility.getPreferences(context);
		SharedPreferences transientPreferences = ApplUtility.getTransientPreferences(context);

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int currentCallState = 0;
		boolean isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		if (isPhone) {
			//if it is not a phone device, currentCallState will be 0
			currentCallState = preferences.getInt(context.getString(R.string.key_pref_call_state_offhook), 0);
		}
		String channelId = "dgt_channel_reminders";
		//during a call, or too soon after the last notification => silent channel
		if (
				(isPhone && currentCallState != 0)
				|| 
				!shouldRingAndVibrate(context, preferences, transientPreferences))
		{
			channelId = "dgt_channel_silent_reminders";
		}

		// Create notification
		Notification.Builder builder = new Notification.Builder(context, channelId)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(title)
			.setTicker(title)
			.setContentIntent(contentIntent);

		if (!TextUtils.isEmpty(text)) {
			builder.setContentText(text);
		}
		
		if (!TextUtils.isEmpty(subText)) {
			builder.setSubText(subText);
		}

		Notification notification = builder.build();
		
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// Insistent
		if (preferences.getBoolean(context.getString(R.string.key_pref_insistent_alarm), false)) {
			notification.flags = notification.flags | Notification.FLAG_INSISTENT;
		}
	
		// Sticky
		if (preferences.getBoolean(context.getString(R.string.key_pref_no_clear_alarm), false)) {
			notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
		}

		// Set LED noticator
		if (preferences.getBoolean(context.getString(R.string.key_pref_led_active), true)) {
			notification.ledARGB = preferences.getInt(context.getString(R.string.key_pref_led_color), Color.parseColor(context.getString(R.string.def_pref_led_color)));
		}
		notification.ledOnMS = 300;
		notification.ledOffMS = 800;
		
		if (isPhone) {
			preferences.getInt(context.getString(R.string.key_pref_call_state_offhook), 0);
		}
		
		// remember when the last notification was created
		PrefsHelper.persist(transientPreferences.edit()
			.putLong(context.getString(R.string.key_pref_last_notification_time), System.currentTimeMillis()));

		return notification;
	}
	
	
	/**
	 * Checks if it is allowed to play or vibrate the event that calls the method.
	 * Allowance can depend on the active preference.
	 * @param context
	 * @return
	 */
	private boolean shouldRingAndVibrate(Context context, SharedPreferences regularPrefs, SharedPreferences transientPrefs) {
		SharedPreferences preferences = regularPrefs;
		if (preferences.getBoolean(context.getString(R.string.key_pref_only_one_notification_at_same_time), false)) {
			long lastNotificationTime = transientPrefs.getLong(
					context.getString(R.string.key_pref_last_notification_time), 0l);
			long timeSinceLastNotification = System.currentTimeMillis() - lastNotificationTime;
			//if last notification was at least 10 seconds ago, ring and vibrate
			return (timeSinceLastNotification > 10000);
		}
		return true;
	}
	
	
	
	
	/**
	 * Sets the ringtone. If the corresponding preference is not set, the default notification
	 * tone is used.
	 * 
	 * @param context
	 * @param preferences
	 * @param notification
	 */
	private void setRingtone(Context context, SharedPreferences preferences, Notification notification) {
		
		String value = preferences.getString(context.getString(R.string.key_pref_notification_sound),  null);
		// check if has a user preference
		Uri ringtone;
		if (value != null) {
			ringtone = Uri.parse(value);
		} else {
			//no defined user ringtone
			ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		//set the ringtone
		if (ringtone == null) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else {
			notification.sound = ringtone;
		}
	
	}
	
	/**
	 * Checks if the device is allowed to vibrate during notification.
	 * If the vibrate is allowed, sets the notification vibration.
	 * 
	 * @param context
	 * @param preferences
	 * @param notification
	 */
	private void setVibrate(Context context, SharedPreferences preferences, Notification notification) {
		Welcome.fixThings(context);

		// Set the vibrate notificator
		String vibrateType = preferences.getString(context.getString(R.string.key_pref_vibrate), "vibrate_always");
		if (vibrateType.equals("vibrate_always")) {
			notification.vibrate = new long[]{0L, 500L, 400L, 500L};
		} else if (vibrateType.equals("vibrate_in_silent_mode")) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				notification.vibrate = new long[]{0L, 500L, 400L, 500L};
			}
		}
	}
	
	/**
	 * Notifies the notification manager.
	 * Sets a temporary wake_lock for the screen.
	 * 
	 * @param context
	 * @param id
	 * @param notification
	 */
	private void notify(Context context, int id, Notification notification) {
		SharedPreferences preferences = ApplUtility.getPreferences(context);
		
		//check if the wake-up screen is activated by the user
		if (preferences.getBoolean(context.getString(R.string.key_pref_wake_screen), false)) {
			try {
				//take a wake_lock
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (!powerManager.isScreenOn()) {
					
					int wakeLockTimeout = 
						preferences.getInt(
							context.getString(R.string.key_pref_wake_screen_timeout), 5000);
						powerManager.newWakeLock(
								PowerManager.FULL_WAKE_LOCK 
								| PowerManager.ACQUIRE_CAUSES_WAKEUP 
								| PowerManager.ON_AFTER_RELEASE,
								"wake_lock_screen").acquire(wakeLockTimeout);
				}
			} catch (Exception e) {
				//don't wake the screen, go on with notification
			}
		}
		NotificationHelper.notify(context, id, notification);
	}

	/* (non-Javadoc)
	 * @see com.dg.gtd.android.backup.BackupListener#onBackupCompleted(int)
	 * 
	 * Does nothing.
	 */
	@Override
	public void onBackupCompleted(int result) {
	}


}
