/*
 * Reads and writes rows of the SQLite "task" table and turns them into Task objects, using SQL
 * templates loaded from string resources. Most list and counter queries pass through filter(),
 * which replaces #...# placeholders with values taken from SharedPreferences: sort mode, status,
 * context, folder, goal, tag and star filters, hidden subtasks and date bounds. A non-empty
 * appWidgetId is appended to most preference keys so a widget can keep its own settings. Hotlist
 * queries first build their conditions with getFilterHotlist and getOverdueFilter, and those
 * conditions contain #tomorrow#, #now# and #BOD#, which only the later filter() call resolves, so
 * that call must come last. Inserts, deletes and completion changes keep a parent's children
 * counter in step through addChildren and subtractChildren.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.SortMode;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class TaskDAOImpl extends GtdBaseDAO<Task> {
    /**
     * Empty suffix passed as appWidgetId when the app's own preferences are wanted, so filter()
     * reads the plain preference keys.
     */
    public static final String NO_WIDGET_ID = "";
    public static final String PURE_WIDGET_ID = "pure_widget";

    static String TAG = TaskDAOImpl.class.getSimpleName();

    /**
     * Overdue clause injected by getOverdueFilter: a due date is set, differs from the
     * start-of-today stamp and lies before now. Rows of type 1 are checked on due_date_project and
     * all other types on due_date. #BOD# and #now# are left for filter() to replace.
     */
    private static final String FORCE_OVERDUE_COMBINED = "((type != 1 AND due_date > 0 AND due_date != #BOD# AND #now# > due_date) OR (type = 1 AND due_date_project > 0 AND due_date_project != #BOD# AND #now# > due_date_project))";
    private static final String FORCE_OVERDUE_TASKS = "(due_date > 0 AND due_date != #BOD# AND #now# > due_date)";
    private static final String FORCE_OVERDUE_PROJECTS = "(due_date_project > 0 AND due_date_project != #BOD# AND #now# > due_date_project)";

    /**
     * Star condition used both as a hotlist criterion and as the marker that fetchHotTasks and
     * fetchWidgetTasks search for in the finished SQL.
     */
    private static final String STARRED = "starred = 1";
    
    /**
     * The context is kept for string resources, preferences and DbAdapter access, and every query
     * method depends on it.
     */
    public TaskDAOImpl(Context mContext) {
		this.mContext = mContext;
	}
    
    /**
     * Drops the context; any query or write method called afterwards would fail on the null
     * context, so this must be the last call on the instance.
     */
    @Override
    public void destroy() {
		this.mContext = null;
	}

    /**
     * Loads one row by primary key with every column in Task.Column.COLUMNS, so toModel finds all
     * the columns it reads. Returns null when no row matches.
     */
    @Override
    public Task findById(Long id) {
        Task task = null;
        Cursor c = DbAdapter.getInstance(mContext).getDb().query("task", Task.Column.COLUMNS, Task.Column.ID.value() + " = ?", new String[] {Long.toString(id)}, null, null, null);
        if (c.getCount() > 0) {
        	c.moveToFirst();
        	task = toModel(c);
        }
        c.close();
        return task;
    }

    /**
     * Materialises every row of the backup query. The loop runs getCount() times after
     * moveToFirst, so an empty table yields an empty list, and the cursor is closed here.
     */
    @Override
    public List<Task> findAll() {
    	Cursor c = findAllCursor();
        c.moveToFirst();

        List<Task> result = new ArrayList<Task>();
        for (int i=0; i < c.getCount(); i++) {
        	result.add(toModel(c));
        	c.moveToNext();
        }
        c.close();
        return result;
    }
    /**
     * ATT: CALLER SHOULD CLOSE CURSOR!
     */
	@Override
	public Cursor findAllCursor() {
		// The SQL comes unchanged from a string resource and goes through no filter(), so no
		// preference filter, sort or placeholder applies.
		String sql = mContext.getString(R.string.Database_fetch_tasks_for_backup);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * The template takes three positional arguments, bound in this order: the task's id, its
	 * parent and the status. The rows are returned as full Task objects.
	 */
	public List<Task> findMoveIntoProjects(int status, Task task) {
		String sql = mContext.getString(R.string.Database_fetch_all_active_projects);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] {Long.toString(task.getId()), Long.toString(task.getParent()), Integer.toString(status)});
		c.moveToFirst();
		List<Task> result = new ArrayList<Task>();
		for (int i=0; i < c.getCount(); i++) {
			result.add(toModel(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * inExprFolders is spliced into the %s of the template with String.format, so it must already
	 * be valid SQL list text. Only taskId is bound as an argument.
	 */
	public List<Task> findMoveIntoProjects(int taskId, String inExprFolders) {
		String sql = mContext.getString(R.string.Database_fetch_all_active_projects_filtered_by_in_clause);
		sql = String.format(sql, inExprFolders);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] {Integer.toString(taskId)});
		c.moveToFirst();
		List<Task> result = new ArrayList<Task>();
		for (int i=0; i < c.getCount(); i++) {
			result.add(toModel(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * Set must be in format: 1,3,4,5
	 */
	public long[] findParentByTaskId(String idSet) {
		// Returns an empty array when the query yields no rows. Otherwise each row contributes its
		// parent column, e.g. "4,9" whose rows have parents 2 and 2 gives {2, 2}. idSet is
		// inserted with String.format, not bound.
		long[] result = new long[0];
		String sql = mContext.getString(R.string.Database_fetch_task_with_parent_filtered_by_in_clause);
		sql = String.format(sql, idSet);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = new long[c.getCount()];
				for (int i=0; i < result.length; i++) {
					result[i] = c.getLong(c.getColumnIndexOrThrow(Task.Column.PARENT.value()));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Picks the hide-subtasks or show-subtasks template from the same preference that filter()
	 * reads. #customList# is removed because no extra column restriction applies here.
	 * getInExpr(0, …) supplies the ancestor ids that must stay visible at the top level when
	 * subtasks are hidden.
	 */
	public Cursor fetchFilteredTasks() {
		String sql;
		if (ApplUtility.getPreferences(mContext).getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true)) {
			sql = mContext.getString(R.string.Database_fetch_active_tasks_filtered_hide_subtasks);
		} else {
			sql = mContext.getString(R.string.Database_fetch_active_tasks_filtered_show_subtasks);
		}
		sql = sql.replaceAll("#customList#", "");
		sql = filter(sql, getInExpr(0, false, false), "");
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * Same as fetchFilteredTasks plus one extra condition. For example, column "folder" and target
	 * 12 turn #customList# into " AND folder = 12". The column name and value are pasted into the
	 * SQL text.
	 */
	public Cursor fetchFilteredCustomTaskList(String column, long target) {
		String sql;
		boolean hideSubtasks = ApplUtility.getPreferences(mContext).getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true);
		if (hideSubtasks) {
			sql = mContext.getString(R.string.Database_fetch_active_tasks_filtered_hide_subtasks);
		} else {
			sql = mContext.getString(R.string.Database_fetch_active_tasks_filtered_show_subtasks);
		}
		
		String customListFilter = " AND " + column + " = " + target;
		sql = sql.replaceAll("#customList#", customListFilter);
		sql = filter(sql, getInExpr(0, false, false), "");
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * ATT: CALLER SHOULD CLOSE CURSOR!
	 */
	public Cursor fetchHotTasks() {
		// The hotlist conditions are built first. When overdue rows are forced (only with the AND
		// operator), they are wrapped as " OR (...)" so they join whatever precedes
		// #hotlist_filters# in the template by OR. getOverdueFilter must run before filter(),
		// because the overdue clauses it inserts contain #now# and #BOD#, which filter() replaces.
		String sql;
		if (ApplUtility.getPreferences(mContext).getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true)) {
			sql = mContext.getString(R.string.Database_fetch_hot_tasks_hide_subtasks);
		} else {
			sql = mContext.getString(R.string.Database_fetch_hot_tasks_show_subtasks);
		}
		StringBuilder hotlistFilter = getFilterHotlist();
		if (hasForceOverdueFilter()) {
			hotlistFilter.insert(0, " OR (").append(")");
		}
		sql = getOverdueFilter(sql).replace("#hotlist_filters#", hotlistFilter.toString());
		sql = filter(sql, getInExpr(0, false, true), "");
		// When the finished SQL contains the star condition, type 3 is dropped from the template's
		// exclusion list, so those rows can appear in the list.
		if (sql.contains(STARRED)) {
			sql = sql.replace("NOT IN (1,3,4)", "NOT IN (1,4)");
		}
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * ATT: CALLER SHOULD CLOSE CURSOR!
	 */
	public Cursor fetchTodayTasks() {
		// The today template gets the standard filter plus the top-level ancestor set from
		// getInExpr.
		ApplUtility.getPreferences(mContext);
		String sql = mContext.getString(R.string.Database_fetch_today_tasks);
		sql = filter(sql, getInExpr(0, false, false), "");
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * Always starts with the due-by-#tomorrow# clause, so the builder is never empty and every
	 * optional criterion is joined with the preferred operator. The default operator is "OR". For
	 * example, operator "AND", priority "2" and star enabled give "(<due clause>) AND (<priority>
	 * >= 2 AND <type> NOT IN (3,4)) AND starred = 1". The priority preference is stored as a
	 * string and must parse as an int.
	 */
	private StringBuilder getFilterHotlist() {
		SharedPreferences p = ApplUtility.getPreferences(mContext);
		String logicalOperator = p.getString(mContext.getString(R.string.key_pref_hot_logical_operator), "OR");
		String priority = p.getString(mContext.getString(R.string.key_pref_hot_priority), "-1");
		boolean star = p.getBoolean(mContext.getString(R.string.key_pref_hot_star), false);
		boolean nextAction = p.getBoolean(mContext.getString(R.string.key_pref_hot_nextaction), false);
		boolean started = p.getBoolean(mContext.getString(R.string.key_pref_hot_started), false);
		
		StringBuilder hotlistFilter = new StringBuilder("((type != 1 AND due_date > 0 AND #tomorrow# > due_date) OR (type = 1 AND due_date_project > 0 AND #tomorrow# > due_date_project))");
		if (Integer.parseInt(priority) > Priority.None.value()) {
			if (hotlistFilter.length() > 0) {
				hotlistFilter.append(" ").append(logicalOperator).append(" ");
			}
			hotlistFilter.append("(");
			hotlistFilter.append(Task.Column.PRIORITY.value()).append(" >= ");
			hotlistFilter.append(String.valueOf(priority));
			hotlistFilter.append(" AND ");
			hotlistFilter.append(Task.Column.TYPE.value()).append(" NOT IN (3,4)");
			hotlistFilter.append(")");
		}
		if (star) {
			if (hotlistFilter.length() > 0) {
				hotlistFilter.append(" ").append(logicalOperator).append(" ");
			}
			hotlistFilter.append(STARRED);
		}
		if (nextAction) {
			if (hotlistFilter.length() > 0) {
				hotlistFilter.append(" ").append(logicalOperator).append(" ");
			}
			hotlistFilter.append(Task.Column.STATUS.value()).append(" = ").append(Status.NextAction.value());
		}
		if (started) {
			if (hotlistFilter.length() > 0) {
				hotlistFilter.append(" ").append(logicalOperator).append(" ");
			}
			// "Started" means a start date is set and already lies before the current time. That
			// time is fixed when this string is built, not when the query runs.
			hotlistFilter.append(Task.Column.START_DATE.value()).append(" > 0");
			hotlistFilter.append(" AND ");
			hotlistFilter.append(Task.Column.START_DATE.value()).append(" < ").append(System.currentTimeMillis());
			
		}
		return hotlistFilter;
	}

	/**
	 * With forced overdue on, the three overdue placeholders get the matching FORCE_OVERDUE_*
	 * clause. Otherwise all three are replaced by empty text. No placeholder is left either way.
	 */
	private String getOverdueFilter(String sql) {
		String replacedSql = null;

		if (hasForceOverdueFilter()) {
			replacedSql = sql.replace("#overdue_tasks#", FORCE_OVERDUE_TASKS);
			replacedSql = replacedSql.replace("#overdue_projects#", FORCE_OVERDUE_PROJECTS);
			replacedSql = replacedSql.replace("#overdue_combined#", FORCE_OVERDUE_COMBINED);
		}
		if (replacedSql == null) {
			sql = sql.replace("#overdue_tasks#", "");
			sql = sql.replace("#overdue_projects#", "");
			sql = sql.replace("#overdue_combined#", "");
		} else {
			sql = replacedSql;
		}
		return sql;
	}

	/**
	 * Forcing overdue rows only applies when the hotlist operator is "AND". With "OR" this returns
	 * false whatever the force-show preference holds. Under "AND" that preference defaults to
	 * true.
	 */
	private boolean hasForceOverdueFilter() {
		boolean forceOverdue = false;
		SharedPreferences p = ApplUtility.getPreferences(mContext);
		String logicalOperator = p.getString(mContext.getString(R.string.key_pref_hot_logical_operator), "OR");
		if ("AND".equals(logicalOperator)) {
			forceOverdue = p.getBoolean(mContext.getString(R.string.key_pref_hot_force_show_overdue), true);
		}
		return forceOverdue;
	}

	/**
	 * ATT: CALLER SHOULD CLOSE CURSOR!
	 */
	public Cursor fetchWidgetTasks(boolean hideSubtasks, boolean hotlistChecked, String appWidgetId) {
		// With hotlistChecked the hotlist conditions are built exactly as in fetchHotTasks.
		// filter() is then called with the widget id, so the per-widget sort and filter keys are
		// read. It is passed a null ancestor expression, so no extra ancestor set is added.
		String sql;
		if (hotlistChecked) {
			StringBuilder hotlistFilter = getFilterHotlist();
			if (hasForceOverdueFilter()) {
				hotlistFilter.insert(0, " OR (").append(")");
			}
			sql = mContext.getString(R.string.Database_fetch_widget_hot_tasks_filtered);
			sql = getOverdueFilter(sql).replace("#hotlist_filters#", hotlistFilter.toString());
		} else {
			sql = mContext.getString(R.string.Database_fetch_widget_tasks);
		}
		sql = filter(sql, null, appWidgetId);
		if (sql.contains(STARRED)) {
			sql = sql.replace("NOT IN (1,3,4)", "NOT IN (1,4)");
		}
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * Runs its template as it is, with no filter() pass, so no preference placeholder is replaced.
	 */
	public Cursor fetchPureWidgetCursor() {
		String sql = mContext.getString(R.string.Database_fetch_pure_widget_tasks);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
	}

	/**
	 * The starred, inbox and completed lists differ only in their template. Each is filtered and
	 * given the top-level ancestor set.
	 */
	public Cursor fetchStarredTasks() {
		String sql = mContext.getString(R.string.Database_fetch_starred_tasks);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, getInExpr(0, false, false), ""), null);
	}
	
	public Cursor fetchInboxTasks() {
		String sql = mContext.getString(R.string.Database_fetch_inbox_tasks);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, getInExpr(0, false, false), ""), null);
	}

	public Cursor fetchCompletedTasks() {
		String sql = mContext.getString(R.string.Database_fetch_completed_tasks);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, getInExpr(0, false, false), ""), null);
	}

	/**
	 * The ancestor set is computed relative to parent, so a matching deeper descendant brings back
	 * the direct child of parent above it. parent is also bound as the template's single argument.
	 */
	public Cursor fetchSubTasks(long parent) {
		String sql = mContext.getString(R.string.Database_fetch_sub_tasks);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, getInExpr(parent, false, false), ""), new String[]{Long.toString(parent)});
	}
	
	/**
	 * Same pattern as fetchSubTasks, applied to the checklist-items template with parent bound as
	 * the argument.
	 */
	public Cursor fetchChecklistItems(long parent) {
		String sql = mContext.getString(R.string.Database_fetch_checklist_items);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, getInExpr(parent, false, false), ""), new String[]{Long.toString(parent)});
	}

	/**
	 * Uses the same hide-subtasks preference to choose between top-level projects and projects
	 * plus subprojects. filter() gets no ancestor set.
	 */
	public Cursor fetchProjects() {
		String sql;
		if (ApplUtility.getPreferences(mContext).getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true)) {
			sql = mContext.getString(R.string.Database_fetch_projects);
		} else {
			sql = mContext.getString(R.string.Database_fetch_projects_and_subprojects);
		}
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, null, ""), null);
	}

	public Cursor fetchChecklistsAndSubChecklists() {
		String sql = mContext.getString(R.string.Database_fetch_checklists_and_subchecklists);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, null, ""), null);
	}

	/**
	 * The day count is negated before DateHelper.getBOD, e.g. 7 becomes -7, and that timestamp is
	 * bound as the single query argument.
	 */
	public Cursor fetchRecentlyAdded(int days) {
		String sql = mContext.getString(R.string.Database_fetch_recently_added);
		days = days * -1; //Change to negative
		long timeInMillis = DateHelper.getBOD(days).getTimeInMillis();
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, null, ""), new String[]{Long.toString(timeInMillis)});
	}

	/**
	 * Same cutoff computation as fetchRecentlyAdded, used with the recently-modified template.
	 */
	public Cursor fetchRecentlyModified(int days) {
		String sql = mContext.getString(R.string.Database_fetch_recently_modified);
		days = days * -1; //Change to negative
		long timeInMillis = DateHelper.getBOD(days).getTimeInMillis();
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, null, ""), new String[]{Long.toString(timeInMillis)});
	}

	/**
	 * Filtered with no ancestor set and no widget id, then returned to the caller, which owns the
	 * cursor.
	 */
	public Cursor fetchActiveAlarms() {
		String sql = mContext.getString(R.string.Database_fetch_active_alarms);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(filter(sql, null, ""), null);
	}
	
	/**
	 * Unfiltered. The parent id is bound as the only argument and all rows are materialised into
	 * Task objects.
	 */
	public List<Task> findAllSubTasks(long parent) {
		String sql = mContext.getString(R.string.Database_fetch_all_sub_tasks);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] {Long.toString(parent)});
		c.moveToFirst();
		List<Task> result = new ArrayList<Task>();
		for (int i=0; i < c.getCount(); i++) {
			result.add(toModel(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Each counter method fills its template through filter() with no ancestor set and hands it to
	 * getCounters, which is defined outside this class.
	 */
	public Integer[] getActiveTaskCounter() {
		String sql = mContext.getString(R.string.Database_active_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}
	
	public Integer[] getLocatorTaskCounter() {
		String sql = mContext.getString(R.string.Database_locator_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	/**
	 * Two copies of the hotlist conditions are built. When overdue rows are forced,
	 * #hotlist_filters_overdue# is emptied and the main copy is wrapped as " OR (...)". Otherwise
	 * the overdue placeholder gets " AND (...)" and the main copy is wrapped as " (...)".
	 * getOverdueFilter runs before filter() so its #now# and #BOD# get resolved.
	 */
	public Integer[] getHotTaskCounter() {
		String sql = mContext.getString(R.string.Database_hot_tasks_counter);
		StringBuilder hotlistFilter = getFilterHotlist();
		StringBuilder hotlistFilterOverdue = new StringBuilder(hotlistFilter);
		if (hasForceOverdueFilter()) {
			sql = sql.replace("#hotlist_filters_overdue#", "");
			hotlistFilter.insert(0, " OR (").append(")");
		} else {
			hotlistFilterOverdue.insert(0, " AND (").append(")");
			sql = sql.replace("#hotlist_filters_overdue#", hotlistFilterOverdue.toString());
			hotlistFilter.insert(0, " (").append(")");
		}
		sql = getOverdueFilter(sql).replace("#hotlist_filters#", hotlistFilter.toString());
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	public Integer[] getTodayTaskCounter() {
		String sql = mContext.getString(R.string.Database_today_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	public Integer[] getStarredTaskCounter() {
		String sql = mContext.getString(R.string.Database_starred_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}
	
	public Integer[] getInboxTaskCounter() {
		String sql = mContext.getString(R.string.Database_inbox_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	public Integer[] getCompletedTaskCounter() {
		String sql = mContext.getString(R.string.Database_completed_tasks_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	public Integer[] getProjectsCounter() {
		String sql = mContext.getString(R.string.Database_projects_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	public Integer[] getChecklistsCounter() {
		String sql = mContext.getString(R.string.Database_checklists_counter);
		sql = filter(sql, null, "");
		return getCounters(sql, null);
	}

	/**
	 * Key -1 holds the counter for all active tasks. For the other rows, column 0 picks the slot
	 * of a two-element array and column 1 is the count, grouped under the value of the id column.
	 * For example, rows (0, 4) and (1, 2) with id 9 give 9 → [4, 2]. Column 0 must be 0 or 1, and
	 * a slot with no row stays 0.
	 */
	public Map<Long, Integer[]> loadCounters(String sql, String id) {
		Map<Long, Integer[]> result = new HashMap<Long, Integer[]>();
		// Add #all#
		Integer[] allCount = getActiveTaskCounter();
		result.put(-1L, allCount);

		sql = filter(sql, null, "");
		Cursor c = getCountersCursor(sql, null);
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i=0; i < c.getCount(); i++) {
					long l = c.getLong(c.getColumnIndex(id));
					Integer[] counter = result.get(l);
					if (counter == null) {
						counter = new Integer[]{0,0};
						result.put(l, counter);
					}
					counter[c.getInt(0)] = c.getInt(1);
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * The alias-prefixed ancestor set (" OR (t._id IN ...)") suits a template that aliases task as
	 * t. The folder id and today's stamp are each bound twice, in the order folder, folder, today,
	 * today.
	 */
	public Integer[] getFolderTaskCounter(long folderId) {
		String sFolder = Long.toString(folderId);
		String sql = mContext.getString(R.string.Database_folder_tasks_counter);
		String hideSubTask = getInExpr(0, true, false);
		String today = Long.toString(DateHelper.getToday().getTimeInMillis());
		sql = filter(sql, hideSubTask, "");
		return getCounters(sql, new String[]{sFolder, sFolder, today, today});
	}

	/**
	 * Returns the first row of the alarm query for the task, or null when it has none.
	 */
	public Task findNextAlarm(long taskId) {
		String sql = mContext.getString(R.string.Database_fetch_tasks_alarms);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[]{Long.toString(taskId)});
        Task task = null;
		if (c.getCount() > 0) {
        	c.moveToFirst();
        	task = toModel(c);        	
        }
		c.close();
		return task;
	}

	/**
	 * Materialises the active subtasks of parent as full Task objects, without preference
	 * filtering.
	 */
	public List<Task> findByProject(long parent) {
        String sql = mContext.getString(R.string.Database_fetch_all_active_sub_tasks);
        Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] {Long.toString(parent)});
        c.moveToFirst();
        List<Task> result = new ArrayList<Task>();
        for (int i=0; i < c.getCount(); i++) {
            result.add(toModel(c));
            c.moveToNext();
        }
        c.close();
        return result;
    }
	
	/**
	 * Runs the same query as findByProject but keeps only the ids. Returns an empty list when no
	 * row matches.
	 */
	public List<Long> findTaskIdByProject(long parent) {
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(mContext.getString(R.string.Database_fetch_all_active_sub_tasks), new String[] {Long.toString(parent)});
		List<Long> result = new ArrayList<Long>();
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i=0; i < c.getCount(); i++) {
					result.add(c.getLong(c.getColumnIndexOrThrow(Task.Column.ID.value())));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}

	/**
	 * Fixed SQL: ids of type-1 rows that are neither deleted nor completed and have parent 0, i.e.
	 * sit at the root.
	 */
	public List<Long> findProjectsInRoot() {
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery("SELECT * FROM task WHERE deleted = 0 AND completed = 0 AND parent = 0 AND type = 1", new String[]{});
		List<Long> result = new ArrayList<Long>();
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i=0; i < c.getCount(); i++) {
					result.add(c.getLong(c.getColumnIndexOrThrow(Task.Column.ID.value())));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}

	/**
	 * The parent id is bound as the only argument. The rows come back as full Task objects.
	 */
	public List<Task> findSubtasksToRepeat(long parent) {
		String sql = mContext.getString(R.string.Database_fetch_sub_tasks_for_repeat);
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] {Long.toString(parent)});
		c.moveToFirst();
		List<Task> result = new ArrayList<Task>();
		for (int i=0; i < c.getCount(); i++) {
			result.add(toModel(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Today's start stamp fills both arguments of the floating-overdue template.
	 */
	public List<Task> findFloatingOverdue() {
		String today = Long.toString(DateHelper.getToday().getTimeInMillis());
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(mContext.getString(R.string.Database_fetch_floating_overdue_tasks), new String[]{today, today});
		c.moveToFirst();
		List<Task> result = new ArrayList<Task>();
		for (int i=0; i < c.getCount(); i++) {
			result.add(toModel(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * The word is bound twice as it is and twice wrapped in % for LIKE matching, e.g. "milk"
	 * becomes "%milk%". The fifth argument comes from DbAdapter's completed-search option.
	 */
	public Cursor search(String word) {
		String containsQuery = "%" + word + "%";
		String completedOption = DbAdapter.getSearchCompletedOptionCriteria(mContext);
		String sql = mContext.getString(R.string.Database_search);
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[]{word, word, containsQuery, containsQuery, completedOption});
	}

	/**
	 *
	 * @return empty sql filter or SQL IN-expression in the form " OR (<col> IN (1,2,3,4))"...
	 */
	private String getInExpr(long currentTaskId, boolean aliasPrefix, boolean checkOnlyUnfiltered) {
		// Returns "" unless subtasks are hidden and hasActiveFilter is true. Otherwise it returns
		// an OR clause listing the ancestors, directly under currentTaskId, of filtered subtasks.
		// aliasPrefix selects "t._id" over "_id".
		SharedPreferences p = ApplUtility.getPreferences(mContext);
		if (p.getBoolean(mContext.getString(R.string.key_pref_hide_subtask), true) && hasActiveFilter(checkOnlyUnfiltered)) {
			return convertToInExpression(getRelativeParentRootSetForFilteredChildren(currentTaskId, checkOnlyUnfiltered), aliasPrefix);
		}
		return "";
	}

	/**
	 * Reads the default SharedPreferences directly. Any non-empty status, context or tag filter
	 * counts as active. Because getFilterHotlist always returns a non-empty builder, a true
	 * checkOnlyUnfiltered also makes this true.
	 */
	private boolean hasActiveFilter(boolean checkOnlyUnfiltered) {
		boolean hasActive = false;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);

		if (p.getString(mContext.getString(R.string.key_pref_filter_on_status), "").length() > 0) { hasActive = true;}
		if (p.getString(mContext.getString(R.string.key_pref_filter_on_contexts), "").length() > 0) { hasActive = true; }
		if (p.getString(mContext.getString(R.string.key_pref_filter_on_tags), "").length() > 0) { hasActive = true; }

		if (checkOnlyUnfiltered && getFilterHotlist().length() > 0) {
			hasActive = true;
		}

		return hasActive;
	}

	/**
     * Find all parent ids that must be included when tree is filtered.
     * Traverse tree bottom up from all filtered childs and return the ancestor
     * whose parent is the given current task.
	 */
	private Set<Long> getRelativeParentRootSetForFilteredChildren(long currentTaskId, boolean checkOnlyUnfiltered) {
		// With checkOnlyUnfiltered the hotlist conditions are ANDed into the parent-id query. Each
		// returned parent id is then walked upward until the ancestor whose parent is
		// currentTaskId. Chains that never reach currentTaskId contribute nothing, and the set
		// drops duplicates. Each walk step is a separate query.
		String sql = mContext.getString(R.string.Database_fetch_parentId_for_active_subtasks_filtered);
		if (checkOnlyUnfiltered) {
			StringBuilder hotlistFilter = getFilterHotlist();
			if (hotlistFilter.length() > 0) {
				hotlistFilter.insert(0, " AND (").append(")");
			}
			sql = sql.replace("#hotlist_filters#", hotlistFilter.toString());
		} else {
			sql = sql.replace("#hotlist_filters#", "");
		}
		sql = filter(sql, null, "");
		SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		Set<Long> result = new HashSet<Long>();
		for (int i = 0; i < c.getCount(); i++) {
			Task hierarchyRoot = findHierarchyRootId(c.getLong(0), currentTaskId);
			if (hierarchyRoot != null) {
				result.add(hierarchyRoot.getId());
			}
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Returns SQL construct to be used in any other query.
	 * @param inExpr set in a IN-expression
	 * @param aliasPrefix if alias "t" for table task should be prefixed column value
	 * @return empty expression or expression of type: " OR (_id IN (1,2,3,4))" or " OR (t._id IN (1,2,3,4))"
	 */
	private String convertToInExpression(Set<Long> inExpr, boolean aliasPrefix) {
		// An empty set returns "". Otherwise, for example, {7, 12} with aliasPrefix gives " OR
		// (t._id IN (7,12))". The id order follows the HashSet iteration.
		if (inExpr.size() == 0) {return "";}
		StringBuilder sqlExpression = new StringBuilder();
		Iterator<Long> iterator = inExpr.iterator();
		while (iterator.hasNext()) {
			Long l = iterator.next();
			if (sqlExpression.length() == 0) {
				if (aliasPrefix) {
					sqlExpression.append(" OR (t._id IN (");
				} else {
					sqlExpression.append(" OR (_id IN (");
				}
			} else {
				sqlExpression.append(",");
			}
			sqlExpression.append(l);
		}
		sqlExpression.append("))");
		return sqlExpression.toString();
	}

	/**
	 * Starts with a dummy task whose parent is parentId and repeatedly loads the parent row. It
	 * stops at a missing row, at parent 0 or at parent == upperBound, and returns the row only if
	 * its parent equals upperBound. For example, 5→3→0 with upperBound 0 returns task 3, and with
	 * upperBound 8 it returns null.
	 */
	public Task findHierarchyRoot(long parentId, long upperBound) {
		Task task = new Task();
		task.setParent(parentId);
		do {
			task = findById(task.getParent());
		} while (task != null && task.getParent() > 0 && task.getParent() != upperBound);
		if (task == null || task.getParent() != upperBound) {
			task = null;
		}
		return task;
	}

	/**
	 * This is performance optimized version, not using complete records.
	 */
	public Task findHierarchyRootId(long start, long destination) {
		// Same walk as findHierarchyRoot, but each step reads only _id and parent into one reused
		// Task. For example, start 5 (parent 3) with destination 3 stops at once and returns id 5,
		// and a missing row returns null. The returned Task has only id and parent set.
		Task task = new Task();
		Cursor c;
		task.setParent(start);
		do {
			c = DbAdapter.getInstance(mContext).getDb().rawQuery("SELECT _id, parent FROM task WHERE _id = ?", new String[]{Long.toString(task.getParent())});
			if (c.getCount() > 0) {
				c.moveToFirst();
				task.setId(c.getLong(c.getColumnIndexOrThrow(Task.Column.ID.value())));
				task.setParent(c.getLong(c.getColumnIndexOrThrow(Task.Column.PARENT.value())));
			} else {
				task = null;
			}
			c.close();
		} while (task != null && task.getParent() > 0 && task.getParent() != destination);
		if (task == null || task.getParent() != destination) {
			task = null;
		}
		return task;
	}

	/**
	 * Save a new Task to the Database.
	 * @param task the Task object
	 * @return the ID of the new Task
	 */
	@Override
	public long insert(Task task) {
		// A zero creation time is replaced by the current time, and a zero modified time copies
		// the created value. A non-zero id is written explicitly, while zero lets SQLite assign
		// one. The new id is stored back on the task before the parent's children counter is
		// raised.
		if (task.getCreated() == 0) {
			task.setCreated(Calendar.getInstance().getTimeInMillis());
		}
		if (task.getModified() == 0) {
			task.setModified(task.getCreated());
		}
		long newId = DbAdapter.getInstance(mContext).getDb().insert("task", null, toValues(task, task.getId() != 0));
		task.setId(newId);
		addChildren(task.getParent());
		return newId;
	}
	
	/**
	 * Only parents with a positive id are updated, so root items (parent 0) never trigger the
	 * statement.
	 */
	public void addChildren(long parentId) {
		if (parentId > 0) {
			String sql = mContext.getString(R.string.Database_add_children);
			DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[]{parentId});
		}
	}
	
	/**
	 * The counterpart of addChildren. It is skipped for parentId <= 0.
	 */
	private void subtractChildren(long parentId) {
		if (parentId > 0) {
			String sql = mContext.getString(R.string.Database_subtract_children);
			DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[]{parentId});
		}
	}

	/**
	 * Update a Task in the Database.
	 * @param task the Task object
	 * @return the number of affected rows
	 */
	@Override
	public long update(Task task) {
		// Always stamps the modified time before writing.
		return update(task, true);
	}

	/**
	 * Update a Task in the Database.
	 * @param task the Task object
	 * @return the number of affected rows
	 */
	public long update(Task task, boolean updateModified) {
		// The row is matched by id. With updateModified false the stored modified time is written
		// unchanged, so callers can copy a record without touching its timestamp.
		if (updateModified) {
			task.setModified(Calendar.getInstance().getTimeInMillis());
		}
		return DbAdapter.getInstance(mContext).getDb().update("task", toValues(task, task.getId() != 0), Task.Column.ID.value() + " = ?", new String[]{Long.toString(task.getId())});
	}

	/**
	 * Update if present otherwise insert.
	 * @param task the Task object
	 * @return affected rows in update | new ID of inserted record
	 */
	@Override
	public long updateInsert(Task task) {
		// Id 0 means an unsaved task, so the return value is the new id. Otherwise it is the
		// number of updated rows.
		if (task.getId() == 0) {
			return insert(task);
		} else {
			return update(task);
		}
	}

	/**
	 * Modify a SQL string, provided with filter conditions
	 */
	private String filter(String sql, String hideSubTaskExpr, String appWidgetId) {
		// Replaces every known placeholder in a fixed order, reading preferences whose keys get
		// appWidgetId as a suffix (the hotlist days and hide-until-with-time keys do not). The
		// sort replacement reads from the input sql, which is fine only because it is the first
		// step. Placeholders inserted earlier by getOverdueFilter or getFilterHotlist (#now#,
		// #BOD#, #tomorrow#) are resolved here, so this must be the last rewrite.
		String sqlFiltered = sql;
		SharedPreferences p = ApplUtility.getPreferences(mContext);

		String sortModeKeyStr = mContext.getString(R.string.key_pref_sort_mode) + appWidgetId;
		String sortModeStr = p.getString(sortModeKeyStr, SortMode.duedate.name());
        // Due-date sorting adds no prefix, and the other modes put their key first. For example,
        // priority gives "priority DESC," before the template's own sort terms.
        if (sortModeStr.equals(SortMode.duedate.name())) {
        	sqlFiltered = sql.replace("#sort_mode#", "");
        }else if (sortModeStr.equals(SortMode.startdate.name())) {
        	sqlFiltered = sql.replace("#sort_mode#", "alias_start_date,");
        }else if (sortModeStr.equals(SortMode.priority.name())) {
        	sqlFiltered = sql.replace("#sort_mode#", sortModeStr + " DESC,");
        }else if (sortModeStr.equals(SortMode.alphabetical.name())) {
        	sqlFiltered = sql.replace("#sort_mode#", "title COLLATE LOCALIZED ASC,");
        }

		String hotlistDaysKeyStr = mContext.getString(R.string.key_pref_hot_days);
        // #tomorrow# is the end of the day that lies hotlistDays ahead, with a default of 3.
        // #BOD#, #EOD# and #EOD2# come from separate DateHelper calls and are inserted as
        // millisecond numbers.
        int hotlistDays = p.getInt(hotlistDaysKeyStr, 3);
        long tomorrow = DateHelper.getEOD(hotlistDays).getTimeInMillis();
        long now = Calendar.getInstance().getTimeInMillis();
        long bod = DateHelper.getToday().getTimeInMillis();
        long eod = DateHelper.getBOD(1).getTimeInMillis();
        long eod2 = DateHelper.getEOD(0).getTimeInMillis();
        sqlFiltered = sqlFiltered.replace("#tomorrow#", String.valueOf(tomorrow));
        sqlFiltered = sqlFiltered.replace("#now#", Long.toString(now));
        sqlFiltered = sqlFiltered.replace("#BOD#", Long.toString(bod));
        sqlFiltered = sqlFiltered.replace("#EOD#", Long.toString(eod));
        sqlFiltered = sqlFiltered.replace("#EOD2#", Long.toString(eod2));

        //Check completed
        String hideCompletedKeyStr = mContext.getString(R.string.key_pref_hide_completed) + appWidgetId;
        // Completed tasks are shown by default. Hiding them narrows #completed# to rows whose
        // completed stamp is 0.
        boolean showAllTasks = !p.getBoolean(hideCompletedKeyStr, false);
        if (showAllTasks) {
        	sqlFiltered = sqlFiltered.replace("#completed#", "completed >= 0");
        } else {
        	sqlFiltered = sqlFiltered.replace("#completed#", "completed = 0");
        }

        //Check status filters
        String statusFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_status) + appWidgetId;
        // The stored value is a list of ids split on the characters '|' and '¬'. When it equals
        // the single id 0 it becomes "status = 0". Otherwise, for example, ids 2 and 5 give " AND
        // (type NOT IN (3,4) AND status IN (2,5))". Types 3 and 4 are excluded whenever any status
        // filter is set.
        String statusFilterStr = p.getString(statusFilterKeyStr, "");
        if (statusFilterStr.length() == 0) {
        	sqlFiltered = sqlFiltered.replace("#filter_status#", "");
        } else if (statusFilterStr.equals("|¬0|¬")) {
        	sqlFiltered = sqlFiltered.replace("#filter_status#", " AND (type NOT IN (3,4) AND status = 0)");
        } else {
        	StringBuilder statusIdFilterStr = new StringBuilder(" AND (type NOT IN (3,4) AND status IN (");
        	StringTokenizer st = new StringTokenizer(statusFilterStr, "|¬");
        	while (st.hasMoreElements()) {
				String token = (String) st.nextElement();
				statusIdFilterStr.append(token);
				if (st.hasMoreElements()) {
					statusIdFilterStr.append(",");
				}
			}
        	statusIdFilterStr.append("))");
        	sqlFiltered = sqlFiltered.replace("#filter_status#", statusIdFilterStr.toString());
        }

        //Check context filters
        String contextFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_contexts) + appWidgetId;
        // The context filter is built the same way as the status filter: the single id 0 gives
        // "context = 0", and any other list gives a context IN (...) clause.
        String contextFilterStr = p.getString(contextFilterKeyStr, "");
        if (contextFilterStr.length() == 0) {
        	sqlFiltered = sqlFiltered.replace("#filter_context#", "");
        } else if (contextFilterStr.equals("|¬0|¬")) {
        	sqlFiltered = sqlFiltered.replace("#filter_context#", " AND (type NOT IN (3,4) AND context = 0)");
        } else {
        	StringBuilder contextIdFilterStr = new StringBuilder(" AND (type NOT IN (3,4) AND context IN (");
        	StringTokenizer st = new StringTokenizer(contextFilterStr, "|¬");
        	while (st.hasMoreElements()) {
        		String token = (String) st.nextElement();
				contextIdFilterStr.append(token);
				if (st.hasMoreElements()) {
					contextIdFilterStr.append(",");
				}
			}
        	contextIdFilterStr.append("))");
        	sqlFiltered = sqlFiltered.replace("#filter_context#", contextIdFilterStr.toString());
        }
        
        //Check folder filters
        String folderFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_folders_str) + appWidgetId;
        // "-1" (also the default) means no folder filter. Any other value must parse as a long and
        // gives " AND folder = N". A non-numeric value throws.
        String folderFilterStr = p.getString(folderFilterKeyStr, "-1");
	    if (Long.valueOf(folderFilterStr) == -1L) {
        	sqlFiltered = sqlFiltered.replace("#filter_folder#", "");
        } else {
        	sqlFiltered = sqlFiltered.replace("#filter_folder#", " AND folder = " + Long.toString(Long.valueOf(folderFilterStr)));
        }
        
        //Check goal filters
        String goalFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_goals_str) + appWidgetId;
        // Follows the folder rule, but restricts the goal and also excludes types 3 and 4.
        String goalFilterStr = p.getString(goalFilterKeyStr, "-1");
	    if (Long.valueOf(goalFilterStr) == -1L) {
        	sqlFiltered = sqlFiltered.replace("#filter_goal#", "");
        } else {
        	sqlFiltered = sqlFiltered.replace("#filter_goal#", " AND (type NOT IN (3,4) AND goal = " + Long.toString(Long.valueOf(goalFilterStr)) + ")");
        }
        
        //Check tags partial match
        String tagFilterLogicalOperatorStr = null;
        // Tag terms are joined with AND by default, or with OR when the preference is false.
        boolean andExpression = p.getBoolean(mContext.getString(R.string.key_pref_filter_expr_and_or) + appWidgetId, true);
        if (andExpression) {
        	tagFilterLogicalOperatorStr = " AND ";
        } else {
        	tagFilterLogicalOperatorStr = " OR ";
        }
        
        String tagFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_tags) + appWidgetId;
        // Token "0" matches an empty tag column and is always followed by OR. Any other token
        // becomes a LIKE pattern wrapped in the delimiter, so 8 does not match inside 18. For
        // example, tokens 0 and 8 give " AND (type NOT IN (3,4) AND (tag = '' OR tag LIKE
        // '%|¬8|¬%'))".
        String tagFilterStr = p.getString(tagFilterKeyStr, "");
        if (tagFilterStr.length() == 0) {
        	sqlFiltered = sqlFiltered.replace("#filter_tag#", "");
        } else if (tagFilterStr.equals("|¬0|¬")) {
        	sqlFiltered = sqlFiltered.replace("#filter_tag#", " AND (type NOT IN (3,4) AND tag = '')");
        } else {
        	//Create an SQL string like: tag LIKE '%|¬<tag>|¬%' joined by the selected logical operator
        	StringBuilder tagIdFilterStr = new StringBuilder(" AND (type NOT IN (3,4) AND (");
        	StringTokenizer st = new StringTokenizer(tagFilterStr, "|¬");
        	while (st.hasMoreElements()) {
				String token = (String) st.nextElement();
				if (token.equals("0")) {
					tagIdFilterStr.append("tag = ''");
					if (st.hasMoreElements()) {
						tagIdFilterStr.append(" OR ");
					}
				} else {
					tagIdFilterStr.append("tag LIKE '%|¬").append(token).append("|¬%'");
					if (st.hasMoreElements()) {
						tagIdFilterStr.append(tagFilterLogicalOperatorStr);
					}
				}
			}
        	tagIdFilterStr.append("))");
        	sqlFiltered = sqlFiltered.replace("#filter_tag#", tagIdFilterStr.toString());
        }
        
        //Check starred filters
        String starredFilterKeyStr = mContext.getString(R.string.key_pref_filter_on_star) + appWidgetId;
        // The star filter adds " AND starred = 1 " when on. That text also contains the STARRED
        // marker that the hotlist methods test for afterwards.
        boolean starredFilterStr = p.getBoolean(starredFilterKeyStr, false);
        if (starredFilterStr) {
        	sqlFiltered = sqlFiltered.replace("#starred#", " AND starred = 1 ");
        } else {
        	sqlFiltered = sqlFiltered.replace("#starred#", "");
        }
        
        String hideSubTastsKeyStr = mContext.getString(R.string.key_pref_hide_subtask) + appWidgetId;
        // Hidden subtasks restrict the parent column to 0 and add back the ancestor OR-clause from
        // getInExpr. When shown, any parent is allowed and no ancestor clause is added. A null
        // hideSubTaskExpr is treated as "".
        boolean hideSubTasks = p.getBoolean(hideSubTastsKeyStr, true);
        if (!hideSubTasks) {
        	sqlFiltered = sqlFiltered.replace("#op_subtask#", ">=0");
        	sqlFiltered = sqlFiltered.replace("#parent_root_set#", "");
        } else {
        	sqlFiltered = sqlFiltered.replace("#op_subtask#", "=0");
        	sqlFiltered = sqlFiltered.replace("#parent_root_set#", (hideSubTaskExpr == null ? "" : hideSubTaskExpr));
        }
        
        String hideUntilKeyStr = mContext.getString(R.string.key_pref_hide_until) + appWidgetId;
        // With hide-until on, hidden rows reappear once hide_until passes. The cutoff is the
        // current time when the with-time option is set, otherwise the end of today.
        boolean hideWithFuture = p.getBoolean(hideUntilKeyStr, false);
        if (hideWithFuture) {
        	boolean includeTime = p.getBoolean(mContext.getString(R.string.key_pref_hide_until_with_time), false);
        	if (includeTime) {
        		// Future tasks with time set should not be displayed until that time
        		sqlFiltered = sqlFiltered.replace("#hide_until#", "AND (hide = 0 OR hide_until <= " + Calendar.getInstance().getTimeInMillis() + ")");
        	} else {
        		// Future tasks even with time set should be displayed today.
        		sqlFiltered = sqlFiltered.replace("#hide_until#", "AND (hide = 0 OR hide_until <= " + DateHelper.getTodayEOD().getTimeInMillis() + ")");
        	}        	        	
        } else {
        	sqlFiltered = sqlFiltered.replace("#hide_until#", "");        	
        }

        //Sort completed tasks on the top
        String sortCompletedKeyStr = mContext.getString(R.string.key_pref_sort_by_completed) + appWidgetId;

        // When enabled, "1, completed DESC, " is put at the front of the sort terms, ordering
        // completed rows first.
        if (p.getBoolean(sortCompletedKeyStr, false)) {
        	sqlFiltered = sqlFiltered.replace("#sort_completed#", "1, completed DESC, ");
        } else {
        	sqlFiltered = sqlFiltered.replace("#sort_completed#", "");
        }

        Logger.d(TAG, "Filtered sql:" + sqlFiltered);
        return sqlFiltered;
	}
	
	/**
	 * @return the active children counter of parent
	 */
	public int getActiveChildrenCounter(long parent) {
		// The three counters share getChildrenCounter and differ only in their template.
		return getChildrenCounter(mContext.getString(R.string.Database_active_children_counter), parent);
	}
	
	/**
	 * @return the calculated children state of parent
	 */
	public int getChildrenCounter(long parent) {
		return getChildrenCounter(mContext.getString(R.string.Database_count_sub_tasks_for_repeat), parent);
	}
	
	/**
	 * @return the counter of all descendants of parent
	 */
	public int getAllChildrenCounter(long parent) {
		return getChildrenCounter(mContext.getString(R.string.Database_all_children_counter), parent);
	}
	
	/**
	 * @return counter
	 */
	private int getChildrenCounter(String sql, long parent) {
		// The template is filtered, so the sort, date, completed and hide-until placeholders
		// apply, and parent is bound as the only argument. The first column of the first row is
		// returned, or 0 when no row comes back.
		SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
		sql = filter(sql, null, "");
		Cursor c = db.rawQuery(sql, new String[]{Long.toString(parent)});
		int counter = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			counter = c.getInt(0);
		}
		c.close();
		return counter;
	}
	
	public boolean hasHierarchyWithCompleted(long taskId) {
		String sql = mContext.getString(R.string.Database_hierarchy_counter_with_completed);
		return hasHierarchy(sql, taskId);
	}
	
	public boolean hasHierarchyWithoutCompleted(long taskId) {
		String sql = mContext.getString(R.string.Database_hierarchy_counter_without_completed);
		return hasHierarchy(sql, taskId);
	}
	
	/**
	 * Reads the first column of the first row as a count and reports whether it is above zero.
	 * Returns false when no row comes back.
	 */
	private boolean hasHierarchy(String sql, long taskId) {
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[]{Long.toString(taskId)});
		int count = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			count = c.getInt(0);
		}
		c.close();
		return count > 0;
	}
	
	/**
	 * Cascading delete of children also.
	 * @return affected rows of the task itself
	 */
	@Override
	public long delete(Task task) {
		// First removes rows whose parent is this id; the statement matches only that one level.
		// Under the sync service from the CLOUDING_SERVICE preference (the default), a task with
		// an external id is only stamped as deleted and saved through update, which also refreshes
		// modified; otherwise the row itself is removed. The parent's counter is lowered in both
		// branches.
		int childrenDeleted = DbAdapter.getInstance(mContext).getDb().delete("task", Task.Column.PARENT.value() + "=" + task.getId(), null);
		Logger.d(TAG, "children deleted:" + childrenDeleted);
		long affected;
		String clouding_sync_mech = ApplUtility.getPreferences(mContext).getString("CLOUDING_SERVICE", DgtIntent.CloudingService.Toodledo.name());
		if (task.getExternalId() > 0 && DgtIntent.CloudingService.Toodledo.name().equals(clouding_sync_mech)) {
			task.setDeleted(Calendar.getInstance().getTimeInMillis());
			affected = update(task);
		} else {
			affected = DbAdapter.getInstance(mContext).getDb().delete("task", Task.Column.ID.value() + "=" + task.getId(), null);
		}
		subtractChildren(task.getParent());
		return affected;
	}

	/**
	 * @return deleted rows
	 */
	public int deleteCompletedTasks() {
		// Under the default sync service, completed rows that have an external id are only stamped
		// as deleted, and those without one are removed. The two counts are added. Under any other
		// service all completed rows are removed.
		int affected = 0;
		String clouding_sync_mech = ApplUtility.getPreferences(mContext).getString("CLOUDING_SERVICE", DgtIntent.CloudingService.Toodledo.name());
		if (DgtIntent.CloudingService.Toodledo.name().equals(clouding_sync_mech)) {
			String now = Long.toString(Calendar.getInstance().getTimeInMillis());
			ContentValues values = new ContentValues();
			values.put(Task.Column.DELETED.name(), now);
			affected = DbAdapter.getInstance(mContext).getDb().update("task", values, "external_id > 0 AND completed > 0", null);
			affected += DbAdapter.getInstance(mContext).getDb().delete("task", "external_id = 0 AND completed > 0", null);
		} else {
			affected = DbAdapter.getInstance(mContext).getDb().delete("task", "completed > 0", null);
		}
		return affected;
	}

	/**
	 * Deletes the task after turning its checklist items into tasks and detaching its subtasks.
	 */
	public int deleteFromSync(Task task){
		// Turn checklistitems into tasks
		String sql = mContext.getString(R.string.Database_toggle_checklistitem_to_task);
		// The checklist items and subtasks are converted or detached by parent id before the row
		// itself is removed. The detach statement binds the current time first and the task id
		// second.
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] { task.getId() });

		// Detach subtasks
		sql = mContext.getString(R.string.Database_detach_subtask_from_parent);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] { Calendar.getInstance().getTimeInMillis(), task.getId() });

		// Update parent
		if (task.getParent() > 0) {
			sql = mContext.getString(R.string.Database_subtract_children);
			DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[]{task.getParent()});
		}

		return DbAdapter.getInstance(mContext).getDb().delete("task", Task.Column.ID.value() + "=" + task.getId(), null);
	}


	/**
	 * @return affected rows
	 */
	public int deleteMarkedDeleted() {
		// Hard-deletes every row carrying a deletion stamp, whatever sync service is set.
		return DbAdapter.getInstance(mContext).getDb().delete("task", Task.Column.DELETED.value() + "> 0", null);
	}
	
	/**
	 * Delete completed tasks older than <timestamp>
	 */
	public void deleteOldCompletedTask(long timestamp, boolean singlesOnly) {
		// With singlesOnly false, #task_type# becomes "AND type != <checklist item value>", which
		// keeps checklist items out of all three statements. With true, the restriction is empty.
		// The statements run in order: delete notes, soft-delete under the default sync service
		// (binding now, then timestamp), then delete old completed rows.
		String singlesExpression = "";
		if (!singlesOnly) {
			singlesExpression = "AND type !=" + TaskType.CHECKLISTITEM.value();
		}
		long time = Calendar.getInstance().getTimeInMillis();
		String sql = mContext.getString(R.string.Database_delete_notes_of_old_completed_tasks);
		sql = sql.replace("#task_type#", singlesExpression);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] { timestamp});
		
		String clouding_sync_mech = ApplUtility.getPreferences(mContext).getString("CLOUDING_SERVICE", DgtIntent.CloudingService.Toodledo.name());
		if (DgtIntent.CloudingService.Toodledo.name().equals(clouding_sync_mech)) {
			sql = mContext.getString(R.string.Database_soft_delete_old_completed_tasks);
			sql = sql.replace("#task_type#", singlesExpression);
			DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] { time, timestamp });
		}
		
		sql = mContext.getString(R.string.Database_delete_old_completed_tasks);
		sql = sql.replace("#task_type#", singlesExpression);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] { timestamp });			
	}
	
	/**
	 * Marks the task completed and updates the children counter of its parent.
	 */
	public void complete(Task task, final Long timestamp) {
		// Binds the completion timestamp, the current modified time and the id, then lowers the
		// parent's counter without checking the parent id, which subtractChildren does itself.
		String sql = mContext.getString(R.string.Database_toggle_completed);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] {timestamp, Calendar.getInstance().getTimeInMillis(),  task.getId()});
		subtractChildren(task.getParent());
	}

	/**
	 * A timestamp of 0 marks the task open again and raises the parent's counter, and any other
	 * value lowers it. timestamp must not be null, because comparing it with 0 unboxes it. The
	 * parent's due date is then recalculated through TaskManager.
	 */
	public void toggleCompleted(final Task task, final Long timestamp) {
		String sql = mContext.getString(R.string.Database_toggle_completed);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] {timestamp, Calendar.getInstance().getTimeInMillis(),  task.getId()});
		if (task.getParent() > 0) {
			if (timestamp == 0) {
				addChildren(task.getParent());
			} else {
				subtractChildren(task.getParent());
			}
			//Update parent due-date
			TaskManager.updateParentDuedateTransaction(this, task.getParent());
		}
	}
	
	/**
	 * Resets every completed child of the task to 0 and stamps modified. A null task does nothing.
	 * Parent counters are not changed here.
	 */
	public void clearAllChecklistItems(Task task) {
		if (task == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Task.Column.COMPLETED.value(), 0L);
		values.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
		DbAdapter.getInstance(mContext).getDb().update("task", values, "parent = ? AND completed > ?", new String[]{Long.toString(task.getId()), "0"});
	}

	/**
	 * Toggle starred
	 * @param taskId
	 */
	public void toggleStarred(Long taskId, boolean starred) {
		// Binds 1 or 0, the current time and the id in that order, then broadcasts a widget update
		// so widgets redraw with the new star.
		String sql = mContext.getString(R.string.Database_toggle_starred);
		DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] {starred ? 1 : 0, Calendar.getInstance().getTimeInMillis(),  taskId});
		IntentUtils.sendBroadcastWidgetUpdate(mContext);
	}

	/**
	 * Create a ContentValues from the Task.
	 * @param task the Task
	 * @param includeId set to TRUE if the ID column should be included
	 * @return the ContentValues from the task
	 */
	@Override
	protected ContentValues toValues(Task task, boolean includeId) {
		// Booleans are stored as 1 or 0. The id column is written only when includeId is true, so
		// an insert with id 0 leaves key assignment to SQLite.
		ContentValues values = new ContentValues();
		if (includeId) {
			values.put(Task.Column.ID.value(), task.getId());
		}
		values.put(Task.Column.UUID.value(), task.getUuid());
		values.put(Task.Column.PARENT.value(), task.getParent());
		values.put(Task.Column.CHILDREN.value(), task.getChildren());
		values.put(Task.Column.CREATED.value(), task.getCreated());
		values.put(Task.Column.MODIFIED.value(), task.getModified());
		values.put(Task.Column.TITLE.value(), task.getTitle());
		values.put(Task.Column.EXTERNAL_ID.value(), task.getExternalId());
		values.put(Task.Column.EXTERNAL_PARENT_ID.value(), task.getExternalParentId());
		values.put(Task.Column.TYPE.value(), task.getType());
		values.put(Task.Column.HIDE.value(), task.getHide());
		values.put(Task.Column.HIDE_UNTIL.value(), task.getHideUntil());
		values.put(Task.Column.START_DATE.value(), task.getStartDate());
		values.put(Task.Column.START_TIME_SET.value(), task.isStartTimeSet() ? 1 : 0);
		values.put(Task.Column.DUE_DATE.value(), task.getDueDate());
		values.put(Task.Column.DUE_DATE_PROJECT.value(), task.getDueDateProject());
		values.put(Task.Column.DUE_TIME_SET.value(), task.isDueTimeSet() ? 1 : 0);
		values.put(Task.Column.DUE_DATE_MODIFIER.value(), task.getDueDateModifier());
		values.put(Task.Column.REMINDER.value(), task.getReminder());
		values.put(Task.Column.ALARM.value(), task.getAlarm());
		values.put(Task.Column.DURATION.value(), task.getDuration());
		values.put(Task.Column.STATUS.value(), task.getStatus());
		values.put(Task.Column.CONTEXT.value(), task.getContext());
		values.put(Task.Column.GOAL.value(), task.getGoal());
		values.put(Task.Column.FOLDER.value(), task.getFolder());
		values.put(Task.Column.TAG.value(), task.getTag());
		values.put(Task.Column.STARRED.value(), task.isStarred() ? 1 : 0);
		values.put(Task.Column.PRIORITY.value(), task.getPriority());
		values.put(Task.Column.NOTE.value(), task.getNote());
		values.put(Task.Column.COMPLETED.value(), task.getCompleted());
		values.put(Task.Column.REPEAT_NEW.value(), task.getRepeat_new());
		values.put(Task.Column.REPEAT_FROM.value(), task.getRepeat_from());
		values.put(Task.Column.EXTERNAL_ID.value(), task.getExternalId());
		values.put(Task.Column.EXTERNAL_PARENT_ID.value(), task.getExternalParentId());
		values.put(Task.Column.TRASH_BIN.value(), task.getTrashBin());
		values.put(Task.Column.DELETED.value(), task.getDeleted());
		values.put(Task.Column.IMPORTANCE.value(), task.getImportance());
		values.put(Task.Column.METAINF.value(), task.getMetainf());
		values.put(Task.Column.FLOATING.value(), task.getFloatingEvent());
		return values;
	}

	/**
	 * Create a Task from the Cursor.  This assumes the cursor is pointing to a row.
	 * @param c the cursor of a row
	 * @return the new Task
	 */
	@Override
	public Task toModel(Cursor c) {
		// Every column read here must be present in the cursor, since getColumnIndexOrThrow throws
		// on a missing name. Queries feeding this method must therefore select the full task row.
		// Flags count as true only when the stored value is exactly 1.
		Task task = new Task();
		task.setId(c.getLong(c.getColumnIndexOrThrow(Task.Column.ID.value())));
		task.setUuid(c.getString(c.getColumnIndexOrThrow(Task.Column.UUID.value())));
		task.setParent(c.getLong(c.getColumnIndexOrThrow(Task.Column.PARENT.value())));
		task.setChildren(c.getInt(c.getColumnIndexOrThrow(Task.Column.CHILDREN.value())));
		task.setCreated(c.getLong(c.getColumnIndexOrThrow(Task.Column.CREATED.value())));
		task.setModified(c.getLong(c.getColumnIndexOrThrow(Task.Column.MODIFIED.value())));
		task.setTitle(c.getString(c.getColumnIndexOrThrow(Task.Column.TITLE.value())));
		task.setExternalId(c.getLong(c.getColumnIndexOrThrow(Task.Column.EXTERNAL_ID.value())));
		task.setExternalParentId(c.getLong(c.getColumnIndexOrThrow(Task.Column.EXTERNAL_PARENT_ID.value())));
		task.setType(c.getInt(c.getColumnIndexOrThrow(Task.Column.TYPE.value())));
		task.setHide(c.getInt(c.getColumnIndexOrThrow(Task.Column.HIDE.value())));
		task.setHideUntil(c.getLong(c.getColumnIndexOrThrow(Task.Column.HIDE_UNTIL.value())));
		task.setStartDate(c.getLong(c.getColumnIndexOrThrow(Task.Column.START_DATE.value())));
		task.setStartTimeSet(c.getInt(c.getColumnIndexOrThrow(Task.Column.START_TIME_SET.value())) == 1);
		task.setDueDate(c.getLong(c.getColumnIndexOrThrow(Task.Column.DUE_DATE.value())));
		task.setDueDateProject(c.getLong(c.getColumnIndexOrThrow(Task.Column.DUE_DATE_PROJECT.value())));
		task.setDueTimeSet(c.getInt(c.getColumnIndexOrThrow(Task.Column.DUE_TIME_SET.value())) == 1);
		task.setDueDateModifier(c.getString(c.getColumnIndexOrThrow(Task.Column.DUE_DATE_MODIFIER.value())));
		task.setReminder(c.getLong(c.getColumnIndexOrThrow(Task.Column.REMINDER.value())));
		task.setAlarm(c.getLong(c.getColumnIndexOrThrow(Task.Column.ALARM.value())));
		task.setDuration(c.getInt(c.getColumnIndexOrThrow(Task.Column.DURATION.value())));
		task.setStatus(c.getInt(c.getColumnIndexOrThrow(Task.Column.STATUS.value())));
		task.setContext(c.getLong(c.getColumnIndexOrThrow(Task.Column.CONTEXT.value())));
		task.setGoal(c.getLong(c.getColumnIndexOrThrow(Task.Column.GOAL.value())));
		task.setFolder(c.getLong(c.getColumnIndexOrThrow(Task.Column.FOLDER.value())));
		task.setTag(c.getString(c.getColumnIndexOrThrow(Task.Column.TAG.value())));
		task.setStarred(c.getInt(c.getColumnIndexOrThrow(Task.Column.STARRED.value())) == 1);
		task.setPriority(c.getInt(c.getColumnIndexOrThrow(Task.Column.PRIORITY.value())));
		task.setNote(c.getString(c.getColumnIndexOrThrow(Task.Column.NOTE.value())));
		task.setCompleted(c.getLong(c.getColumnIndexOrThrow(Task.Column.COMPLETED.value())));
		task.setRepeat_new(c.getString(c.getColumnIndexOrThrow(Task.Column.REPEAT_NEW.value())));
		task.setRepeat_from(c.getInt(c.getColumnIndexOrThrow(Task.Column.REPEAT_FROM.value())));
		task.setExternalId(c.getInt(c.getColumnIndexOrThrow(Task.Column.EXTERNAL_ID.value())));
		task.setExternalParentId(c.getInt(c.getColumnIndexOrThrow(Task.Column.EXTERNAL_PARENT_ID.value())));
		task.setTrashBin(c.getLong(c.getColumnIndexOrThrow(Task.Column.TRASH_BIN.value())));
		task.setDeleted(c.getLong(c.getColumnIndexOrThrow(Task.Column.DELETED.value())));
		task.setImportance(c.getInt(c.getColumnIndexOrThrow(Task.Column.IMPORTANCE.value())));
		task.setMetainf(c.getString(c.getColumnIndexOrThrow(Task.Column.METAINF.value())));
		task.setFloatingEvent(c.getInt(c.getColumnIndexOrThrow(Task.Column.FLOATING.value())));
		return task;
	}
	
	@Override
	public List<Task> findAllVisible() {
		return null;
	}

	@Override
	public void toggleVisibility(long id, boolean visible) {
		throw new UnsupportedOperationException();
	}
}
