package com.dg.gtd.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * What the tests of the app's screens, receivers and providers share: the application, a task DAO,
 * a database of each test's own, and the steps most of them take.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application ctx;
	protected TaskDAOImpl dao;

	/** Each test starts a new application: let it open its own database. */
	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DbAdapter.class, "INSTANCE", null);
		ctx = RuntimeEnvironment.getApplication();
		dao = new TaskDAOImpl(ctx);
	}

	/**
	 * Leaves nothing behind for the next test, whatever its class: no database, and no thread of
	 * the application that waits to send its delayed broadcast (woken, it sends it now).
	 */
	@After
	public void leaveNothingBehind() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(GtdApplication.class.getName() + "$")) {
				t.interrupt();
				t.join(1000);
			}
		}
		ReflectionHelpers.setStaticField(DbAdapter.class, "INSTANCE", null);
	}

	/**
	 * Stores a task titled title, filled in by set (if not null), through TaskManager.insert;
	 * tellWidgets is its last argument. Returns the task with its new id.
	 */
	protected Task task(String title, boolean tellWidgets, Consumer<Task> set) {
		Task t = new Task();
		t.setTitle(title);
		if (set != null) set.accept(t);
		TaskManager.insert(ctx, dao, t, tellWidgets);
		return t;
	}

	/** Stores a task of the given type under parent as task(...) does; returns its id. */
	protected long add(String title, int type, long parent, boolean tellWidgets, Consumer<Task> set) {
		return task(title, tellWidgets, t -> {
			t.setType(type);
			t.setParent(parent);
			if (set != null) set.accept(t);
		}).getId();
	}

	protected List<String> taskTitles() {
		return dao.findAll().stream().map(Task::getTitle).sorted().collect(Collectors.toList());
	}

	protected SharedPreferences prefs() {
		return ApplUtility.getPreferences(ctx);
	}

	protected String key(int resId) {
		return ctx.getString(resId);
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void back(Activity a) {
		idle();
		((ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
	}

	/** Presses OK on the latest dialog, an AppCompat one or a framework picker. */
	protected static void ok() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog) {
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	/** The row under group (a list on the dashboard or a category screen) whose label reads title. */
	protected static View row(Activity a, int group, String title) {
		ViewGroup g = a.findViewById(group);
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView label = g.getChildAt(i).findViewById(R.id.sel_label);
			if (label != null && title.contentEquals(label.getText())) return g.getChildAt(i);
		}
		return null;
	}
}
