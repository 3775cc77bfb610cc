/*
 * Exercises the app's manifest broadcast receivers as the system would and checks their effects:
 * database rows, preferences, scheduled alarms, posted notifications, started activities and sent
 * broadcasts. broadcast resolves receivers through the package manager and calls each one
 * directly. A test replays an alarm by passing its PendingIntent's saved intent back through
 * broadcast. alarm, notification and sent then read the resulting state from Robolectric's
 * shadows. The tests cover reminders and alarm rules, daily maintenance and backup, boot, missed
 * calls, companion-app package events, utility operations, the locator filter and the backup
 * agent.
 */
package com.dg.gtd.android.intent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dg.gtd.android.AppTestCase;
import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.activity.AlarmDialog;
import com.dg.gtd.android.activity.StatusList;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.backup.TestFolderProvider;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.helper.FilterHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.notification.LocationReminder;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReceiversTest extends AppTestCase {
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24L * 3600000;
	/**
	 * Alarm manager whose shadow lists the alarms scheduled so far. It is set before each test.
	 */
	private AlarmManager am;

	@Before
	public void setUp() {
		// Every test holds the notification permission, so receivers that post notifications are
		// not held back by it.
		shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		am = ctx.getSystemService(AlarmManager.class);
	}

	/**
	 * Delivers a broadcast as Android does to manifest receivers (Robolectric registers none from
	 * the binary manifest): every receiver the manifest resolves gets a new instance.
	 */
	private void broadcast(Intent intent) throws Exception {
		// Receivers run synchronously in manifest resolution order. Each receiver class is created
		// through its no-argument constructor.
		for (ResolveInfo ri : ctx.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(ctx, intent);
		}
		idle();
	}

	/**
	 * The intent is limited to this package, and its "operation" extra selects what the receiver
	 * does.
	 */
	private Intent utility(String operation) {
		return new Intent("com.dg.gtd.sync.UTILITY_SERVICE").setPackage(ctx.getPackageName()).putExtra("operation", operation);
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has this action, or null. Callers
	 * dereference the result, so a missing alarm fails the test there.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/**
	 * Returns null when nothing is posted under that id, which tests assert after cancelling or
	 * when no task matches.
	 */
	private Notification notification(int id) {
		return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
	}

	/**
	 * Scans every broadcast sent through the context since the test began.
	 */
	private boolean sent(String action) {
		for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
			if (action.equals(i.getAction())) return true;
		}
		return false;
	}

	/** Due date + reminder -> exact alarm -> its broadcast posts a notification opening AlarmDialog */
	@Test
	public void reminderAlarmPostsNotificationOpeningAlarmDialog() throws Exception {
		Task t = new Task();
		t.setTitle("call bob");
		t.setDueDate(System.currentTimeMillis() + 3600000);
		t.setDueTimeSet(true);
		t.setReminder(Reminder.FiveMinutes.value());
		// An empty original makes the timed due date and reminder a change, which arms the alarm.
		TaskManager.persistTaskChange(ctx, dao, t, new Task(), false);

		ScheduledAlarm a = alarm("com.dg.intent.action.ALARM_ALERT");
		assertTrue(a.allowWhileIdle);
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		// FiveMinutes puts the alarm 300000 ms before the due date, so a task due an hour ahead
		// rings at 55 minutes.
		assertEquals(t.getDueDate() - 5 * 60000, a.triggerAtTime);
		assertTrue(shadowOf(a.operation).isBroadcast());

		// Delivering the saved intent stands for the alarm firing.
		broadcast(shadowOf(a.operation).getSavedIntent());

		// The notification is posted under the task id, cast to int.
		Notification n = notification((int) t.getId());
		assertEquals("call bob", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlarmDialog.class.getName(), open.getComponent().getClassName());
		assertEquals(t.getId(), open.getLongExtra("_id", 0));
		// After ringing, the task's stored alarm is cleared.
		assertEquals(0, dao.findById(t.getId()).getAlarm());

		// a nagging alarm rings again after its interval
		prefs().edit().putBoolean(key(R.string.key_pref_nagging_alarm), true).commit();
		// now is read before the broadcast, so the five-to-six-minute window brackets the nag time
		// however long delivery takes.
		long now = System.currentTimeMillis();
		broadcast(shadowOf(a.operation).getSavedIntent());
		long nag = dao.findById(t.getId()).getAlarm();
		assertTrue(nag >= now + 5 * 60000 && nag < now + 6 * 60000);
		assertEquals(nag, alarm("com.dg.intent.action.ALARM_ALERT").triggerAtTime);
	}

	/** Which task changes re-arm the reminder, and the alarm time they give */
	@Test
	public void alarmManagementRules() {
		// A fixed instant keeps the expected alarm times exact.
		long due = 1_700_000_000_000L;
		Task orig = new Task();
		Task t = new Task();
		assertFalse(TaskAlarmManager.isAlarmManagementRequired(t, orig));

		// a timed due date with a relative reminder: alarm = due date - reminder
		t.setDueDate(due);
		t.setDueTimeSet(true);
		t.setReminder(Reminder.OneHour.value());
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(t, orig));
		// 1_700_000_000_000 minus 3_600_000 gives 1_699_996_400_000.
		assertEquals(due - 3600000, t.getAlarm());
		// a due date without time gives no reminder
		Task noTime = new Task();
		noTime.setDueDate(due);
		noTime.setReminder(Reminder.OneHour.value());
		// Without dueTimeSet, the reminder is ignored, so nothing needs arming.
		assertFalse(TaskAlarmManager.isAlarmManagementRequired(noTime, orig));

		// same dates: only a completion change of a reminded task counts
		orig = t;
		Task same = new Task();
		same.setDueDate(due);
		same.setDueTimeSet(true);
		same.setReminder(Reminder.OneHour.value());
		assertFalse(TaskAlarmManager.isAlarmManagementRequired(same, orig));
		same.setCompleted(due);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(same, orig));

		// due date removed: the old relative reminder is cleared
		Task cleared = new Task();
		// Any nonzero alarm works here. The check is that it is reset to 0.
		cleared.setAlarm(99);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(cleared, orig));
		assertEquals(0, cleared.getAlarm());

		// reminders above ThirtyDays are the alarm time itself, and clearing one clears the alarm
		Task abs = new Task();
		abs.setReminder(due);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(abs, new Task()));
		assertEquals(due, abs.getAlarm());
		Task none = new Task();
		// The original had an absolute reminder and this task has none, so its alarm is dropped.
		none.setAlarm(due);
		assertTrue(TaskAlarmManager.isAlarmManagementRequired(none, abs));
		assertEquals(0, none.getAlarm());
	}

	/** UpdateFloatingTasks moves overdue floating tasks to today and purges old completed ones */
	@Test
	public void dailyMaintenanceMovesFloatingTasksAndPurgesOldCompleted() throws Exception {
		// Auto-delete is on so that the same broadcast also runs the purge.
		prefs().edit().putBoolean(key(R.string.key_pref_task_autom_del), true).commit();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Today at 10:00:00.000 local time. The floating task keeps this hour when moved.
		long today10 = c.getTimeInMillis();
		Task floating = task("floating", false, t -> {
			t.setDueDate(today10 - 3 * DAY);
			t.setDueTimeSet(true);
			t.setReminder(Reminder.FiveMinutes.value());
			// Only the floating flag separates this task from fixed, which has the same overdue
			// date but is left in place.
			t.setFloatingEvent(1);
		});
		Task fixed = task("fixed", false, t -> t.setDueDate(today10 - 3 * DAY));
		Task old = task("old", false, t -> t.setCompleted(System.currentTimeMillis() - 40 * DAY));
		Task recent = task("recent", false, t -> t.setCompleted(System.currentTimeMillis() - 2 * DAY));

		broadcast(utility("UpdateFloatingTasks"));

		Task moved = dao.findById(floating.getId());
		assertEquals(today10, moved.getDueDate());
		// The reminder is recomputed from the new due date: today10 minus 300000.
		assertEquals(today10 - 5 * 60000, moved.getAlarm());
		assertEquals(today10 - 3 * DAY, dao.findById(fixed.getId()).getDueDate());
		assertNull(dao.findById(old.getId()));
		assertNotNull(dao.findById(recent.getId()));
		// The maintenance run also asks the widgets to refresh.
		assertTrue(sent("com.dg.intent.action.FORCE_WIDGET_UPDATE"));
	}

	/** The AUTOMATIC_BACKUP alarm's broadcast writes a backup to the chosen folder and sets the next one */
	@Test
	public void scheduledBackupWritesToFolderAndSchedulesNext() throws Exception {
		// AsyncTask work runs inline on the calling thread, so the backup file exists before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File folder = new File(ctx.getCacheDir(), "backup");
		// The backup folder preference holds the tree URI that TestFolderProvider serves.
		prefs().edit().putString(PrefsHelper.key_pref_backup_folder, TestFolderProvider.install(folder).toString()).commit();
		ScheduledAlarm a = alarm("com.dg.intent.action.AUTOMATIC_BACKUP");
		// Cancelling the existing alarm means the later lookup finds the one the broadcast
		// schedules.
		am.cancel(a.operation);

		broadcast(shadowOf(a.operation).getSavedIntent());

		File[] backups = folder.listFiles();
		assertEquals(1, backups.length);
		// The file name is GTD_, eight digits, an underscore, nine digits and .json.zip.
		assertTrue(backups[0].getName().matches("GTD_\\d{8}_\\d{9}\\.json\\.zip"));
		assertTrue(backups[0].length() > 0);
		// Nothing is left in the app's private files directory.
		assertEquals(0, ctx.fileList().length);
		ScheduledAlarm next = alarm("com.dg.intent.action.AUTOMATIC_BACKUP");
		assertTrue(next.triggerAtTime > System.currentTimeMillis());
		// The next run time is also stored in the backup schedule preference.
		assertEquals(next.triggerAtTime, prefs().getLong(key(R.string.key_pref_backup_schedule), 0));
	}

	/**
	 * BOOT_COMPLETED clears the stored call state and re-arms the floating-task and backup
	 * alarms; the process start re-arms the task reminders
	 */
	@Test
	public void bootRearmsAlarms() throws Exception {
		Task reminded = task("reminded", false, t -> t.setAlarm(System.currentTimeMillis() + 3600000));
		// A stored call state, which the boot broadcast is expected to clear.
		prefs().edit().putInt(key(R.string.key_pref_call_state_offhook), 1).commit();
		// Every alarm is cancelled first, so any alarm found afterwards was set by the boot
		// handling.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertFalse(prefs().contains(key(R.string.key_pref_call_state_offhook)));
		assertEquals("UpdateFloatingTasks",
				shadowOf(alarm("com.dg.gtd.sync.UTILITY_SERVICE").operation).getSavedIntent().getStringExtra("operation"));
		assertNotNull(alarm("com.dg.intent.action.AUTOMATIC_BACKUP"));

		// the application asks for the floating-task update 7 s after it starts
		Intent started = null;
		// Polls the wall clock every 100 ms for up to 10 s. If no utility broadcast arrives,
		// started stays null.
		for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
				if ("com.dg.gtd.sync.UTILITY_SERVICE".equals(i.getAction())) started = i;
			}
		}
		// Running that update is what re-arms the reminder of reminded.
		broadcast(started);
		assertEquals(reminded.getId(),
				shadowOf(alarm("com.dg.intent.action.ALARM_ALERT").operation).getSavedIntent().getLongExtra("_id", 0));
	}

	/**
	 * The number is only passed on RINGING. Other states carry null.
	 */
	private Intent phone(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	/**
	 * Filters all tasks by their type value.
	 */
	private List<Task> tasksOfType(int type) {
		List<Task> r = new ArrayList<>();
		for (Task t : dao.findAll()) if (t.getType() == type) r.add(t);
		return r;
	}

	/** RINGING then IDLE creates a return-call task, with a reminded due date when asked */
	@Test
	public void missedCallCreatesReturnCallTask() throws Exception {
		// The contacts permission is required; missedCallRules shows that no task is made without
		// it.
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS);
		prefs().edit().putBoolean(key(R.string.key_pref_events_missed_call_create_task), true)
				.putBoolean(key(R.string.key_pref_events_missed_call_create_task_with_due_date), true).commit();

		broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
		// RINGING followed by IDLE, with no OFFHOOK between them, counts as a missed call.
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));

		List<Task> calls = tasksOfType(TaskType.RETURN_CALL.value());
		assertEquals(1, calls.size());
		Task t = calls.get(0);
		assertTrue(t.getTitle().contains("5551234"));
		// The caller's number is also kept as JSON metadata on the task.
		assertEquals("{\"DGT_META\":{\"number\":\"5551234\"}}", t.getMetainf());
		assertTrue(t.getDueDate() > System.currentTimeMillis());
		// The due date comes with a reminder alarm armed for this task.
		assertEquals(t.getId(), shadowOf(alarm("com.dg.intent.action.ALARM_ALERT").operation).getSavedIntent().getLongExtra("_id", 0));
	}

	/** No task for an answered call, without the preference or without the contacts permission */
	@Test
	public void missedCallRules() throws Exception {
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS);
		prefs().edit().putBoolean(key(R.string.key_pref_events_missed_call_create_task), true).commit();
		broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "1"));
		// OFFHOOK between RINGING and IDLE means the call was answered.
		broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
		assertTrue(tasksOfType(TaskType.RETURN_CALL.value()).isEmpty());

		// Each case uses a new number and checks the cumulative list, so a task from any case
		// would show up.
		shadowOf(ctx).denyPermissions(Manifest.permission.READ_CONTACTS);
		broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "2"));
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
		assertTrue(tasksOfType(TaskType.RETURN_CALL.value()).isEmpty());

		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS);
		prefs().edit().putBoolean(key(R.string.key_pref_events_missed_call_create_task), false).commit();
		broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "3"));
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
		assertTrue(tasksOfType(TaskType.RETURN_CALL.value()).isEmpty());
	}

	private void syncState() {
		// Sync service and last sync times 5 and 6. The tests check that these keys are removed or
		// kept.
		prefs().edit().putString("CLOUDING_SERVICE", "Toodledo").putLong("lastManSync", 5).putLong("lastAutSync", 6).commit();
	}

	private Intent pkg(String action, String name, boolean dataRemoved) {
		// EXTRA_DATA_REMOVED true means the app was uninstalled. False means it was removed only
		// to be updated.
		return new Intent(action, Uri.parse("package:" + name)).putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved);
	}

	/** Removing the sync companion app with its data cleans the sync data */
	@Test
	public void companionRemovalCleansSyncData() throws Exception {
		syncState();
		Task synced = task("synced", false, t -> t.setExternalId(77));
		Task gone = task("gone", false, t -> t.setDeleted(System.currentTimeMillis()));

		// Uninstalling with data removes the sync keys, resets external ids to 0 and deletes tasks
		// already marked deleted.
		broadcast(pkg(Intent.ACTION_PACKAGE_REMOVED, "com.dg.gtd.toodledo.demo", true));

		assertFalse(prefs().contains("CLOUDING_SERVICE"));
		assertFalse(prefs().contains("lastManSync"));
		assertFalse(prefs().contains("lastAutSync"));
		assertEquals(0, dao.findById(synced.getId()).getExternalId());
		assertNull(dao.findById(gone.getId()));
	}

	/** Which package events clean which data */
	@Test
	public void companionLifecycleRules() throws Exception {
		String dest = key(R.string.key_pref_backup_destination);
		// an update (data kept) cleans nothing
		syncState();
		broadcast(pkg(Intent.ACTION_PACKAGE_REMOVED, "com.dg.gtd.toodledo.demo", false));
		assertTrue(prefs().contains("lastManSync"));
		// removing the other companion drops only the backup destination while Toodledo syncs
		prefs().edit().putString(dest, "Dropbox").commit();
		// The sync keys survive because CLOUDING_SERVICE still names Toodledo.
		broadcast(pkg(Intent.ACTION_PACKAGE_REMOVED, "com.dg.gtd.vp", true));
		assertFalse(prefs().contains(dest));
		assertTrue(prefs().contains("lastManSync"));
		// clearing a companion's data cleans the sync data
		broadcast(pkg(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.dg.gtd.vp", false));
		assertFalse(prefs().contains("lastManSync"));
		// clearing this app's data refreshes the widgets
		broadcast(pkg(Intent.ACTION_PACKAGE_DATA_CLEARED, ctx.getPackageName(), false));
		assertTrue(sent("com.dg.intent.action.FORCE_WIDGET_UPDATE"));
	}

	/** The utility broadcast's operations */
	@Test
	public void utilityBroadcastOperations() throws Exception {
		// The date extras become the last manual and automatic sync times.
		broadcast(utility("updateLastManualSyncDate").putExtra("date", 123L));
		broadcast(utility("updateLastAutoSyncDate").putExtra("date", 456L));
		assertEquals(123, prefs().getLong("lastManSync", 0));
		assertEquals(456, prefs().getLong("lastAutSync", 0));

		long at = System.currentTimeMillis() + 3600000;
		Task reminded = task("reminded", false, t -> t.setAlarm(at));
		// setNextAlarm arms the alarm at the reminded task's time, tagged with its id.
		broadcast(utility("setNextAlarm"));
		ScheduledAlarm a = alarm("com.dg.intent.action.ALARM_ALERT");
		assertEquals(at, a.triggerAtTime);
		assertEquals(reminded.getId(), shadowOf(a.operation).getSavedIntent().getLongExtra("_id", 0));

		// Posts a notification under the task id by hand, so CancelNotification has one to remove.
		ctx.getSystemService(NotificationManager.class).notify((int) reminded.getId(),
				new Notification.Builder(ctx, "dgt_channel_reminders").setSmallIcon(R.drawable.ic_notification).build());
		broadcast(utility("CancelNotification").putExtra("_id", reminded.getId()));
		assertNull(notification((int) reminded.getId()));

		Task project = task("project", false, t -> t.setType(TaskType.PROJECT.value()));
		task("child", false, t -> { t.setParent(project.getId()); t.setDueDate(at); });
		// The project takes its child's due date.
		broadcast(utility("updateParentDuedate"));
		assertEquals(at, dao.findById(project.getId()).getDueDate());
	}

	/**
	 * The categories choose the receiver's behaviour: gtd.launch.APP opens the list, gtd.WIDGET
	 * forwards to the widgets, and gtd.REMINDER posts a notification.
	 */
	private Intent locator(String query, String... categories) {
		Intent i = new Intent("com.dg.gtd.LOCATOR_FILTER", Uri.parse("gtd://locator?" + query));
		for (String c : categories) i.addCategory(c);
		return i;
	}

	/** With action=create the locator makes a task with its folder, context, goal, tags, status and star */
	@Test
	public void locatorCreatesTask() throws Exception {
		Folder errands = new Folder();
		errands.setTitle("Errands");
		new FolderDAOImpl(ctx).insert(errands);

		// folder=errands matches the existing "Errands". Only the first context, Shop, is created
		// and used, while goal and tags are created by title.
		broadcast(locator("action=create&title=Buy%20milk&type=project&folder=errands&context=Shop,Home"
				+ "&goal=Health&tag=food,urgent&status=next%20action&star=true"));

		Task t = null;
		for (Task x : dao.findAll()) if ("Buy milk".equals(x.getTitle())) t = x;
		assertEquals(TaskType.PROJECT.value(), t.getType());
		assertEquals(errands.getId(), t.getFolder());
		assertEquals(new ContextDAOImpl(ctx).findByTitle("Shop").getId(), t.getContext());
		assertNull(new ContextDAOImpl(ctx).findByTitle("Home"));
		assertEquals(new GoalDAOImpl(ctx).findByTitle("Health").getId(), t.getGoal());
		TagDAOImpl tags = new TagDAOImpl(ctx);
		// Both new tags are stored in the |¬ token format, food first.
		assertEquals("|\u00ac" + tags.findByTitle("food").getId() + "|\u00ac|\u00ac" + tags.findByTitle("urgent").getId() + "|\u00ac", t.getTag());
		assertEquals(Status.NextAction.value(), t.getStatus());
		assertTrue(t.isStarred());
	}

	/** Filter parameters set the app's filters, open the list, reach the widgets and remind */
	@Test
	public void locatorFilterSetsFiltersWidgetsAndReminder() throws Exception {
		GtdContext home = new GtdContext();
		home.setTitle("Home");
		new ContextDAOImpl(ctx).insert(home);
		Folder errands = new Folder();
		errands.setTitle("Errands");
		new FolderDAOImpl(ctx).insert(errands);

		// Only the context filter is written to preferences. The folder becomes the list to open.
		broadcast(locator("context=Home&folder=Errands", "gtd.launch.APP", "gtd.WIDGET"));
		assertEquals("|\u00ac" + home.getId() + "|\u00ac", prefs().getString(key(R.string.key_pref_filter_on_contexts), ""));
		Intent list = shadowOf(ctx).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), list.getComponent().getClassName());
		assertEquals("FOLDERS", list.getStringExtra("TASKLIST_TYPE"));
		assertEquals(errands.getId(), list.getLongExtra("_id", 0));
		assertEquals("Errands", list.getStringExtra("title"));
		Intent widget = null;
		// The widgets get a private copy of the intent, restricted to this package and carrying
		// the same query.
		for (Intent i : shadowOf(ctx).getBroadcastIntents()) if ("com.dg.gtd.LOCATOR_FILTER_PRIVATE".equals(i.getAction())) widget = i;
		assertTrue(widget.hasCategory("gtd.WIDGET.priv"));
		assertEquals(ctx.getPackageName(), widget.getPackage());
		assertEquals("Errands", widget.getData().getQueryParameter("folder"));

		// a reminder only when the filter selects a task, leaving the app's filters as they were
		prefs().edit().remove(key(R.string.key_pref_filter_on_contexts)).commit();
		Intent remind = locator("context=Home", "gtd.REMINDER");
		broadcast(remind);
		// The notification id is the hash code of the intent's data URI. None is posted while no
		// task has the Home context.
		assertNull(notification(remind.getData().hashCode()));
		task("at home", false, t -> t.setContext(home.getId()));
		broadcast(remind);
		Notification n = notification(remind.getData().hashCode());
		// Posting the reminder leaves the context filter unset.
		assertEquals("", prefs().getString(key(R.string.key_pref_filter_on_contexts), ""));
		// tapping it sets the filter and opens the list
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LocationReminder.class.getName(), tap.getComponent().getClassName());
		// The activity writes the filter and then starts TaskList.
		Activity reminder = start(LocationReminder.class, tap);
		assertEquals(TaskList.class.getName(), shadowOf(reminder).getNextStartedActivity().getComponent().getClassName());
		assertEquals("|\u00ac" + home.getId() + "|\u00ac", prefs().getString(key(R.string.key_pref_filter_on_contexts), ""));
	}

	/** How the locator's comma lists of titles become filters */
	@Test
	public void filterParameterRules() {
		GtdContext home = new GtdContext();
		home.setTitle("Home");
		new ContextDAOImpl(ctx).insert(home);
		Tag a = new Tag();
		a.setTitle("a");
		new TagDAOImpl(ctx).insert(a);
		prefs().edit().putString(key(R.string.key_pref_filter_on_tags), "old").commit();

		// Unknown titles such as Nope and Zzz collapse into a single -1. " Home" is trimmed to
		// Home's id, and 0 is kept. Status Waiting given twice, in two cases, appears once.
		FilterHelper.setFilters(ctx, Uri.parse("gtd://f?context=Nope,%20Home,Zzz,0&status=Waiting,0,waiting&folder=0&goal=Nope"), null);
		assertEquals("|\u00ac-1|\u00ac" + home.getId() + "|\u00ac0|\u00ac", prefs().getString(key(R.string.key_pref_filter_on_contexts), null));
		assertEquals(StatusList.getTokens(Arrays.asList((long) Status.Waiting.value(), 0L)), prefs().getString(key(R.string.key_pref_filter_on_status), null));
		// The folder and goal filters are stored as plain strings, so 0 stays "0" and the unknown
		// goal becomes "-1".
		assertEquals("0", prefs().getString(key(R.string.key_pref_filter_on_folders_str), null));
		assertEquals("-1", prefs().getString(key(R.string.key_pref_filter_on_goals_str), null));
		// a missing parameter clears its filter
		assertFalse(prefs().contains(key(R.string.key_pref_filter_on_tags)));

		// with extras the filters go to that widget's keys
		FilterHelper.setFilters(ctx, Uri.parse("gtd://f?tag=a,"), 7);
		assertEquals("|\u00ac" + a.getId() + "|\u00ac", prefs().getString(key(R.string.key_pref_filter_on_tags) + 7, null));
		assertEquals("|\u00ac-1|\u00ac" + home.getId() + "|\u00ac0|\u00ac", prefs().getString(key(R.string.key_pref_filter_on_contexts), null));
	}

	/** The manifest's backup agent backs up the file the app keeps its settings in */
	@Test
	public void prefsBackupAgentBacksUpTheSettingsFile() throws Exception {
		// The agent class is read from the manifest's application entry rather than named in the
		// test.
		String name = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).backupAgentName;
		BackupAgentHelper agent = (BackupAgentHelper) Robolectric.setupBackupAgent(Class.forName(name).asSubclass(BackupAgentHelper.class));
		// The helper map and its file list are private fields, so they are read by reflection.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertEquals(Collections.singleton("prefs"), helpers.keySet());
		String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		// The only file backed up is the default shared preferences file.
		assertArrayEquals(new String[] {PreferenceManager.getDefaultSharedPreferencesName(ctx)}, files);
	}
}
