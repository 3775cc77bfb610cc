package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.md.AbstractTaskListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	private Context ctx;
	private TaskDAOImpl dao;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		dao = new TaskDAOImpl(ctx);
	}

	private long add(String title, int type, long parent, Consumer<Task> set) {
		Task t = new Task();
		t.setTitle(title);
		t.setType(type);
		t.setParent(parent);
		if (set != null) set.accept(t);
		return TaskManager.insert(ctx, dao, t, true);
	}

	private List<String> rows(TaskListType type, long id) {
		return rows(open(type, id));
	}

	private List<String> rows(TaskList list) {
		Cursor c = ((AbstractTaskListAdapter) ((RecyclerView) list.findViewById(R.id.item_list)).getAdapter()).getCursor();
		List<String> r = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) r.add(c.getString(c.getColumnIndexOrThrow("title")));
		return r;
	}

	private void pref(String key, Object v) {
		android.content.SharedPreferences.Editor e = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		if (v instanceof Boolean) e.putBoolean(key, (Boolean) v); else e.putString(key, (String) v);
		e.commit();
	}

	private TaskList open(TaskListType type, long id) {
		Intent i = new Intent(ctx, TaskList.class).putExtra(TaskList.TASKLIST_TYPE, type.name());
		i.putExtra("ID", id).putExtra("_id", id);
		return Robolectric.buildActivity(TaskList.class, i).setup().get();
	}

	private AbstractTaskListAdapter.ViewHolder row(TaskList list, int pos) {
		RecyclerView rv = list.findViewById(R.id.item_list);
		rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return (AbstractTaskListAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(pos);
	}

	@Test
	public void checkOff() {
		long today = DateHelper.getTodayNoon().getTimeInMillis();
		long r = add("rep", 0, 0, t -> { t.setDueDate(today); t.setRepeat_new("Daily"); });
		long s = add("s", 0, 0, null);
		TaskList list = open(TaskListType.ALL, 0);
		System.out.println("LIST before " + rows(list));
		row(list, 0).completed.performClick();
		System.out.println("LIST after " + rows(list) + " " + dao.findById(r).getCompleted());
		for (Task t : dao.findAll()) System.out.println("LIST t " + t.getTitle() + " due " + t.getDueDate() + " compl " + t.getCompleted() + " rep " + t.getRepeat_new());
		list.onItemLongClick(1);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("LIST dialog " + d);
		((androidx.appcompat.app.AlertDialog) d).getListView().performItemClick(null, 2, 2);
		android.app.Dialog d2 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((androidx.appcompat.app.AlertDialog) d2).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("LIST cloned " + rows(list));
		org.robolectric.Shadows.shadowOf(list).clickMenuItem(R.id.menu_sort_mode);
		android.app.Dialog d3 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((androidx.appcompat.app.AlertDialog) d3).getListView().performItemClick(null, 3, 3);
		System.out.println("LIST sorted " + rows(list));
	}

	@Test
	public void filters() {
		long now = System.currentTimeMillis();
		long p = add("P", 1, 0, null);
		add("psub", 0, p, t -> t.setContext(1));
		add("c1", 0, 0, t -> { t.setContext(1); t.setStatus(2); t.setTag("|\u00ac5|\u00ac"); });
		add("c2", 0, 0, t -> { t.setContext(2); t.setTag("|\u00ac6|\u00ac"); });
		add("hidden", 0, 0, t -> { t.setHide(1); t.setHideUntil(now + 3 * 86400000L); });
		add("done", 0, 0, t -> t.setCompleted(now - 1000));
		System.out.println("LIST plain " + rows(TaskListType.ALL, 0));
		pref("key_pref_hide_subtask", false);
		System.out.println("LIST showsub " + rows(TaskListType.ALL, 0));
		pref("key_pref_hide_subtask", true);
		pref("key_pref_hide_completed", true);
		pref("key_pref_hide_until", true);
		System.out.println("LIST hidecompl+until " + rows(TaskListType.ALL, 0));
		pref("key_pref_filter_on_contexts", "|\u00ac1|\u00ac");
		System.out.println("LIST ctx1 " + rows(TaskListType.ALL, 0));
		pref("key_pref_filter_on_contexts", "");
		pref("key_pref_filter_on_status", "|\u00ac2|\u00ac");
		System.out.println("LIST status2 " + rows(TaskListType.ALL, 0));
		pref("key_pref_filter_on_status", "");
		pref("key_pref_filter_on_tags", "|\u00ac6|\u00ac");
		System.out.println("LIST tag6 " + rows(TaskListType.ALL, 0));
		pref("key_pref_filter_on_tags", "|\u00ac0|\u00ac");
		System.out.println("LIST tag0 " + rows(TaskListType.ALL, 0));
		System.out.println("LIST cnt " + java.util.Arrays.toString(dao.getActiveTaskCounter()));
	}

	@Test
	public void everyListShowsItsTasks() {
		long now = System.currentTimeMillis();
		long today = DateHelper.getTodayNoon().getTimeInMillis();
		long p = add("proj", 1, 0, null);
		add("sub", 0, p, null);
		long cl = add("check", 2, 0, null);
		add("item", 3, cl, null);
		add("inbox", 0, 0, null);
		add("today", 0, 0, t -> { t.setDueDate(today); t.setFolder(1); });
		add("star", 0, 0, t -> { t.setStarred(true); t.setContext(1); });
		add("done", 0, 0, t -> t.setCompleted(now - 1000));
		add("alarm", 0, 0, t -> { t.setAlarm(now + 3600000); t.setGoal(1); t.setFolder(2); });
		for (TaskListType type : TaskListType.values()) {
			if (type == TaskListType.SEARCH || type == TaskListType.OUTLINE) continue;
			long id = type == TaskListType.PROJECT ? p : type == TaskListType.CHECKLIST ? cl : 1;
			System.out.println("LIST " + type + " " + rows(type, id));
		}
	}
}
