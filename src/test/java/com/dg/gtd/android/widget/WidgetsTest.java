package com.dg.gtd.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Context ctx;
	private TaskDAOImpl dao;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		dao = new TaskDAOImpl(ctx);
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// WorkManager as the app gets it, but running its work on this thread
		Configuration cfg = new Configuration.Builder().setExecutor(new SynchronousExecutor())
				.setTaskExecutor(new SynchronousExecutor()).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, cfg,
				new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
	}

	private long add(String title, Consumer<Task> set) {
		Task t = new Task();
		t.setTitle(title);
		if (set != null) set.accept(t);
		return TaskManager.insert(ctx, dao, t, false);
	}

	/** Binds a new widget to the provider and sends it the update broadcast, as the launcher does. */
	private View place(Class<?> provider, int id) {
		widgets.bindAppWidgetId(id, new ComponentName(ctx, provider));
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(ctx, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		shadowOf(Looper.getMainLooper()).idle();
		return widgets.getViewFor(id);
	}

	private Intent click(View v) {
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void taskListWidgetShowsTasksAndOpensThem() {
		long milk = add("Buy milk", t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis()));
		add("Call bank", null);
		for (int i = 0; i < 10; i++) add("Task " + i, null);

		View w = place(Widget41.class, 41);
		ViewGroup rows = w.findViewById(R.id.tasklist);
		assertEquals(8, rows.getChildCount());
		TextView first = rows.getChildAt(0).findViewById(R.id.title);
		assertEquals("Buy milk", first.getText().toString());

		Intent open = click(first);
		assertEquals(TaskDetailExt.class.getName(), open.getComponent().getClassName());
		assertEquals(milk, open.getLongExtra(Task.Column.ID.value(), 0));

		Intent hotlist = click(w.findViewById(R.id.hotlist_bg));
		assertEquals(TaskList.class.getName(), hotlist.getComponent().getClassName());
		assertEquals(TaskListType.HOTLIST.name(), hotlist.getStringExtra("TASKLIST_TYPE"));
		Intent settings = click(w.findViewById(R.id.settings_bg));
		assertEquals(41, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
