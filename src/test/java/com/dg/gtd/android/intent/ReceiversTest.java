package com.dg.gtd.android.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.AlarmDialog;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private Application ctx;
	private TaskDAOImpl dao;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		dao = new TaskDAOImpl(ctx);
	}

	@After
	public void tearDown() {
		// the next test starts a new application: let it open its own database
		ReflectionHelpers.setStaticField(DbAdapter.class, "INSTANCE", null);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(AlarmManager.class);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	@Test
	public void reminderAlarmPostsNotificationOpeningAlarmDialog() throws Exception {
		Task t = new Task();
		t.setTitle("call bob");
		t.setDueDate(System.currentTimeMillis() + 3600000);
		t.setDueTimeSet(true);
		t.setReminder(Reminder.FiveMinutes.value());
		TaskManager.persistTaskChange(ctx, dao, t, new Task(), false);

		ScheduledAlarm a = alarm("com.dg.intent.action.ALARM_ALERT");
		assertNotNull(a);
		assertTrue(a.allowWhileIdle);
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		assertEquals(t.getDueDate() - 5 * 60000, a.triggerAtTime);

		a.operation.send();
		idle();

		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification((int) t.getId());
		assertNotNull(n);
		assertEquals("call bob", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlarmDialog.class.getName(), open.getComponent().getClassName());
		assertEquals(t.getId(), open.getLongExtra("_id", 0));
	}
}
