package com.dg.gtd.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherRunsMigrationsAndOpensDashboardThatSeedsDefaults() {
		Context context = RuntimeEnvironment.getApplication();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();

		assertTrue(welcome.isFinishing());
		assertEquals(5, context.getSharedPreferences(MyPrefsBackupAgent.PREFS, Activity.MODE_PRIVATE)
				.getInt("fix_null_values", 0));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(Dashboard.class, next).setup();
		assertFalse(new FolderDAOImpl(context).findAll().isEmpty());
		assertFalse(new ContextDAOImpl(context).findAll().isEmpty());
	}
}
