/*
 * Shows one list of tasks, chosen by a list-type extra on the launching intent: all tasks,
 * hotlist, today, a folder, a goal, a project's subtasks, a checklist's items, recent changes and
 * so on. onCreate reads that type, sets up the recycler view and then calls setListAdapter, which
 * opens a DAO cursor for the type and wraps it in a checklist or general adapter. For project and
 * checklist lists, requeryProjectDetail also loads the parent task into a header and can switch
 * the list type when the parent's type changes. Item clicks, the long-press menu, the options menu
 * and quick add start child activities with request codes. onActivityResult routes those codes and
 * result extras to a requery, an adapter rebuild or further navigation. Filter preferences are
 * saved in onCreate and compared again in onResume to decide when the query must be rebuilt.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.helper.FilterIF;
import com.dg.gtd.android.activity.helper.FooterImpl;
import com.dg.gtd.android.activity.helper.QuickTask;
import com.dg.gtd.android.activity.helper.QuickTaskImpl;
import com.dg.gtd.android.activity.helper.TaskOverviewHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.activity.interf.RequeryIF;
import com.dg.gtd.android.activity.interf.ToggleBulkOperationsIF;
import com.dg.gtd.android.adapter.ChecklistAdapter;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.command.ShareTask;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.SortMode;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;
import com.dg.gtd.md.AbstractTaskListAdapter;
import com.dg.gtd.md.DividerItemDecoration;
import com.dg.gtd.md.TaskListAdapter;
import com.dg.gtd.md.helper.OnDragStartListener;
import com.dg.gtd.md.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity passes itself as the callback or listener to its adapters and helpers. The
 * interface methods below are called from row clicks, quick add, completion toggles, filter
 * removal and checklist drags.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class TaskList extends AbstractFragmentActivity implements AbstractTaskListAdapter.Callback, QuickTask, OnCompleteCascade,
        FilterIF, RequeryIF, ToggleBulkOperationsIF, OnDragStartListener {
    // Log tag used by the Logger.d calls in this class.
    static final String TAG = "TaskList";

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    // Set once in setupRecyclerView. Every adapter swap, in setListAdapter and in
    // requeryProjectDetail, goes through this view.
    private RecyclerView mRecyclerView;
    // Chosen from the intent in onCreate. requeryProjectDetail may later switch it between PROJECT
    // and CHECKLIST to match the parent task's current type.
    private TaskListType mTaskListType;
    // Set in onCreateOptionsMenu. These stay null until the menu is inflated, and
    // onPrepareOptionsMenu and the bulk edit and done actions change their visibility.
    private MenuItem mActionQuickAdd;
    private MenuItem mActionAdd;
    private MenuItem mActionDone;
    private MenuItem mActionReset;
    // The launching intent. It also serves as the result intent: HOME and
    // EXTRA_REFRESH_FILTERS_KEY are added to it before it is handed back to the caller.
    private Intent mIntent;
    // Extra key holding a TaskListType name. If it is missing or empty, the list shows ALL.
    public final static String TASKLIST_TYPE = "TASKLIST_TYPE";
    // Flag extra sent to TaskDetailExt when the project header is tapped. onActivityResult checks
    // it in the result to tell a header edit apart from other edits.
    public static final String TASKLIST_TYPE_EDIT = "TASKLIST_TYPE_EDIT";
    // Replaced whenever setListAdapter runs, and by requeryProjectDetail when the parent changes
    // type. It wraps the current mCursor.
    private AbstractTaskListAdapter mAdapter;
    // Extra key carrying the breadcrumb title from getParentTitle into a nested project or
    // checklist list.
    public final static String PROJECT_NAME = "PROJECT_NAME";
    public static final String INVOKE_CHILD = "INVOKE_CHILD";
    // Result extra for up navigation. A nested list that finishes with HOME makes its caller run
    // homeHandler as well, so the whole chain of nested lists unwinds.
    public static final String HOME = "home";
    // Parent of a PROJECT or CHECKLIST list. It is a blank Task until requeryProjectDetail loads
    // the stored record, and other list types keep the blank task.
    private Task mProjectTask = new Task();
    // Breadcrumb of the parent's ancestors, set by setProjectContainer. It stays empty when there
    // are no ancestors or breadcrumbs are turned off.
    private String mParentTitle = "";
    // Handed to TaskOverviewHelper.slowBind each time scrolling stops.
    private TaskManager.SlowCounter mSlowCounter = new TaskManager.SlowCounter();
    // Adapter position of the last item opened or picked from the long-press menu. The first,
    // last, previous and next requests in onActivityResult start from this value.
    private int mPosition;
    // Copy of the adapter's bulk-update state. It is passed to every new adapter, so a rebuilt
    // list stays in the same mode.
    private boolean isBulkUpdating = false;
    // Filter preferences as read in onCreate. onResume compares against them to detect filters
    // changed on other screens.
    private String mStatusFilter;
    private String mContextFilter;
    private String mTagFilter;
    private TaskOverviewHelper mTaskOverviewHelper;
    // Closed before it is replaced in setListAdapter and closed again in onDestroy. requery
    // re-runs it in place.
    private Cursor mCursor;
    private TaskDAOImpl mDao;
    private QuickTaskImpl mQuickTask;
    // Created only for CHECKLIST lists, with a callback that wraps the ChecklistAdapter.
    // onStartDrag depends on it.
    private ItemTouchHelper mItemTouchHelper;
    // Breadcrumb preference read by setPrefs and passed to slowBind when scrolling stops.
    private boolean showBreadcrumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_item_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (findViewById(R.id.item_detail_container) != null) {
            // The detail container view is present only in two-pane layouts.
            mTwoPane = true;
        }
        mIntent = getIntent();
        // An empty or missing type falls back to ALL. Any other string must match a TaskListType
        // constant exactly, or valueOf throws IllegalArgumentException.
        String type = mIntent.getStringExtra(TASKLIST_TYPE);
        if (TextUtils.isEmpty(type)) {
            mTaskListType = TaskListType.ALL;
        }
        else {
            mTaskListType = TaskListType.valueOf(type);
        }
        // Runs before setupRecyclerView so that showBreadcrumb is ready before any scroll callback
        // reads it.
        setPrefs();
        setupRecyclerView((RecyclerView) findViewById(R.id.item_list));
        prepareView();
        // The DAO must exist before the quick-task helper, the overview helper and setListAdapter,
        // because all of them query through it.
        mDao = new TaskDAOImpl(getApplicationContext());
        mQuickTask = new QuickTaskImpl(this, mDao, mTaskListType);
        mTaskOverviewHelper = new TaskOverviewHelper(this, mDao, mTaskListType);

        // mAdapter
        setListAdapter();

        // For hierarchy lists, the parent id comes from the ID extra, keyed by the column's name()
        // rather than value(). If the record is missing, a toast is shown and the activity
        // finishes. If the record is a type without hierarchy, the task's own detail activity
        // opens instead, with CLEAR_TOP and the WIDGET_CLICK flag passed along.
        if (mTaskListType == TaskListType.PROJECT || mTaskListType == TaskListType.CHECKLIST) {
            long Id = mIntent.getLongExtra(Task.Column.ID.name(), 0);
            if (Id > 0) {
                mProjectTask = mDao.findById(Id);
                if (mProjectTask == null) {
                    Toast.makeText(this, R.string.msg_not_found, Toast.LENGTH_LONG)
                         .show();
                    finish();
                    return;
                }
                else {
                    if (!TaskType.hasHierarchyFeature(mProjectTask.getType())) {
                        Intent intent = new Intent(this, TaskManager.getClass(mProjectTask.getType()));
                        intent.putExtra("WIDGET_CLICK", getIntent().getBooleanExtra("WIDGET_CLICK", false));
                        intent.putExtra(Task.Column.ID.value(), mProjectTask.getId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
            }
            // Loads the parent into the header. If that lookup returns null, requeryProjectDetail
            // finishes this activity with RESULT_OK.
            requeryProjectDetail();
        }
        // Lets a caller open the list with quick add already showing. The click handler is invoked
        // directly with a null view.
        if (mIntent.getBooleanExtra("flag_quick_task", false)) {
            mQuickTask.onQuickAddTaskPress.onClick(null);
        }
        // Saves the three filter preferences so that onResume can tell when they have changed.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mStatusFilter = settings.getString(getString(R.string.key_pref_filter_on_status), "");
        mContextFilter = settings.getString(getString(R.string.key_pref_filter_on_contexts), "");
        mTagFilter = settings.getString(getString(R.string.key_pref_filter_on_tags), "");

        // Registers the back handler below, which always hands mIntent back as a RESULT_OK result.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Chooses the divider drawable to match the dark or light theme.
        int id = GuiHelper.isDarkTheme(this) ? R.drawable.divider_recycler_view_dark : R.drawable.divider_recycler_view_light;
        Drawable divider = ContextCompat.getDrawable(this, id);
        recyclerView.addItemDecoration(new DividerItemDecoration(divider));
        // Checklist lists get no scroll listener, so their rows are never passed through slowBind.
        if (mTaskListType != TaskListType.CHECKLIST) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // mBusy is set while the user drags the list and while it settles, and only
                    // SCROLL_STATE_IDLE clears it and runs slowBind. mAdapter is read only when a
                    // scroll event fires, which is after setListAdapter has assigned it.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            mAdapter.mBusy = false;
                            TaskOverviewHelper.slowBind(recyclerView, mAdapter, mDao, mSlowCounter, mTaskOverviewHelper,
                                    showBreadcrumb);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            mAdapter.mBusy = true;
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            mAdapter.mBusy = true;
                            break;

                    }
                }
            });
        }
        mRecyclerView = recyclerView;
    }

    private void prepareView() {
        // Project and checklist lists take the activity title here. requeryProjectDetail then
        // replaces it with the list type's string.
        if (mTaskListType.equals(TaskListType.PROJECT) || mTaskListType.equals(TaskListType.CHECKLIST)) {
            getSupportActionBar().setTitle(getTitle());
        }
        else {
            // Other lists use the title extra if present. Otherwise the string resource named
            // exactly like the enum is used, for example TODAY is looked up as a string named
            // TODAY. If no such resource exists, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            String title = mIntent.getStringExtra(Task.Column.TITLE.value());
            if (title == null) {
                int id = getResources().getIdentifier(mTaskListType.name(), "string", getPackageName());
                title = getString(id);
            }
            getSupportActionBar().setTitle(title);
        }

        // Configures the footer actions for this list type.
        new FooterImpl(this).setTaskListType(mTaskListType);

        GuiHelper.setFilterInfo(this);
    }

    // Builds a new cursor and adapter from scratch. Use it whenever the query itself changes, such
    // as filters, sort mode, hide options or settings. requery only re-runs the cursor that
    // already exists.
    private void setListAdapter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Closes the old cursor before replacing it so that only one stays open.
        if (mCursor != null) {
            mCursor.close();
        }
        if (mTaskListType.equals(TaskListType.ALL)) {
            mCursor = mDao.fetchFilteredTasks();
        }
        else if (mTaskListType.equals(TaskListType.HOTLIST)) {
            mCursor = mDao.fetchHotTasks();
        }
        else if (mTaskListType.equals(TaskListType.TODAY)) {
            mCursor = mDao.fetchTodayTasks();
        }
        else if (mTaskListType.equals(TaskListType.STARRED)) {
            mCursor = mDao.fetchStarredTasks();
        }
        else if (mTaskListType.equals(TaskListType.INBOX)) {
            mCursor = mDao.fetchInboxTasks();
        }
        else if (mTaskListType.equals(TaskListType.COMPLETED)) {
            mCursor = mDao.fetchCompletedTasks();
        }
        else if (mTaskListType.equals(TaskListType.FOLDERS)) {
            // FOLDERS and GOALS read their id from intent extras keyed by the Folder and Goal ID
            // column values. A missing extra gives id 0.
            long Id = mIntent.getLongExtra(Folder.Column.ID.value(), 0l);
            mCursor = mDao.fetchFilteredCustomTaskList(Task.Column.FOLDER.value(), Id);
        }
        else if (mTaskListType.equals(TaskListType.GOALS)) {
            long Id = mIntent.getLongExtra(Goal.Column.ID.value(), 0l);
            mCursor = mDao.fetchFilteredCustomTaskList(Task.Column.GOAL.value(), Id);
        }
        else if (mTaskListType.equals(TaskListType.PROJECT)) {
            // PROJECT and CHECKLIST read the parent id with the name() key, the same key used in
            // onCreate and getTaskTemplate.
            long Id = mIntent.getLongExtra(Task.Column.ID.name(), 0l);
            Logger.d(TAG, "setListAdapter taskId:" + Id);
            mCursor = mDao.fetchSubTasks(Id);
        }
        else if (mTaskListType.equals(TaskListType.CHECKLIST)) {
            long Id = mIntent.getLongExtra(Task.Column.ID.name(), 0l);
            Logger.d(TAG, "setListAdapter taskId:" + Id);
            mCursor = mDao.fetchChecklistItems(Id);
        }
        else if (mTaskListType.equals(TaskListType.PROJECTS)) {
            mCursor = mDao.fetchProjects();
        }
        else if (mTaskListType.equals(TaskListType.CHECKLISTS)) {
            mCursor = mDao.fetchChecklistsAndSubChecklists();
        }
        else if (mTaskListType.equals(TaskListType.RECENTLY_ADDED)) {
            // The value comes from preferences, and its default is parsed from a string resource,
            // so that resource must hold an integer or Integer.valueOf throws
            // NumberFormatException.
            int recentlyChanged = prefs.getInt(getString(R.string.key_pref_recently_added),
                    Integer.valueOf(getString(R.string.def_pref_recently_changed)));
            mCursor = mDao.fetchRecentlyAdded(recentlyChanged);
        }
        else if (mTaskListType.equals(TaskListType.RECENTLY_MODIFIED)) {
            int recentlyChanged = prefs.getInt(getString(R.string.key_pref_recently_modified),
                    Integer.valueOf(getString(R.string.def_pref_recently_changed)));
            mCursor = mDao.fetchRecentlyModified(recentlyChanged);
        }
        else if (mTaskListType.equals(TaskListType.ACTIVE_ALARMS)) {
            mCursor = mDao.fetchActiveAlarms();
        }
        // Checklist lists use ChecklistAdapter, which also receives this activity as its
        // drag-start listener. Every other type uses TaskListAdapter, which is also given the list
        // type.
        if (mTaskListType == TaskListType.CHECKLIST) {
            mAdapter = new ChecklistAdapter(this, mCursor, mDao, isBulkUpdating, this);
        }
        else {
            mAdapter = new TaskListAdapter(this, mCursor, mDao, mTaskListType, isBulkUpdating);
        }
        // Routes item clicks and long clicks from the adapter back to onItemClick and
        // onItemLongClick.
        mAdapter.setCallback(this);
        mRecyclerView.setAdapter(mAdapter);

        // mItemTouchHelper is set here and when the parent task turns into a checklist, so
        // onStartDrag works only in CHECKLIST lists. Their adapter gets this activity as its drag
        // listener.
        if (mTaskListType == TaskListType.CHECKLIST) {
            SimpleItemTouchHelperCallback callback =
                    new SimpleItemTouchHelperCallback((ChecklistAdapter) mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    // Click handler for the bulk footer buttons. Both buttons open BulkUpdate with the selected
    // task ids: move uses request code 2000 and schedule uses 2001. The code is also sent as an
    // extra, and the result for either code re-enters bulk mode and requeries.
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btn_move:
                Intent intent0 = new Intent(TaskList.this, BulkUpdate.class);
                intent0.putExtra(Task.Column.ID.name(), mAdapter.getTaskIds());
                intent0.putExtra("requestCode", 2000);
                startActivityForResult(intent0, 2000);
                break;
            case R.id.btn_schedule:
                Intent intent1 = new Intent(TaskList.this, BulkUpdate.class);
                intent1.putExtra(Task.Column.ID.name(), mAdapter.getTaskIds());
                intent1.putExtra("requestCode", 2001);
                startActivityForResult(intent1, 2001);
                break;
        }
    }

    // Builds the default task for quick add from the list type, the active filters and the parent
    // project. The quick-task helper calls it before inserting a task.
    @Override
    public Task getTaskTemplate() {
        SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
        Task task1 = new Task();

        // Inbox tasks get a blank template with no folder, context, status, parent or due date.
        if (mTaskListType == TaskListType.INBOX) {
            return task1;
        }

        long folderId = mIntent.getLongExtra(Folder.Column.ID.value(), 0l);
        // Status comes from the first id in the status filter, so new tasks match the filter
        // currently shown.
        int status_id = (int) TaskManager.getFirstIdFromFilter(TaskList.this, 0l, R.string.key_pref_filter_on_status);
        long folder_id = 0l;
        if (mTaskListType == TaskListType.FOLDERS) {
            folder_id = folderId;
        }
        long goalId = 0l;
        if (mTaskListType == TaskListType.GOALS) {
            goalId = folderId;
        }
        String tag = prefs.getString(getString(R.string.key_pref_filter_on_tags), "");
        // A tag filter equal to this fixed marker string counts as no tag, so it is never copied
        // onto new tasks.
        if (tag.equals("|\u00ac0|\u00ac")) {
            tag = "";
        }
        // Checklist items skip folder, context, tag, status, goal, star and hide-until. They get
        // only a parent, a type, a priority and an importance.
        if (mTaskListType != TaskListType.CHECKLIST) {
            long context_id = TaskManager.getFirstIdFromFilter(TaskList.this, 0l, R.string.key_pref_filter_on_contexts);
            // In a project list, each value the filter left empty can be inherited from the
            // project when its preference is on. For example, with folder_id 0 and folder
            // inheritance enabled, the task gets the project's folder.
            if (mTaskListType == TaskListType.PROJECT && mProjectTask != null) {
                if (folder_id == 0 && prefs.getBoolean(getString(R.string.key_pref_inherit_folder),
                        Boolean.valueOf(getString(R.string.def_pref_inherit_folder)))) {
                    folder_id = mProjectTask.getFolder();
                }
                if (context_id == 0 && prefs.getBoolean(getString(R.string.key_pref_inherit_context),
                        Boolean.valueOf(getString(R.string.def_pref_inherit_context)))) {
                    context_id = mProjectTask.getContext();
                }
                if (tag.length() == 0 && prefs.getBoolean(getString(R.string.key_pref_inherit_tags),
                        Boolean.valueOf(getString(R.string.def_pref_inherit_tags)))) {
                    tag = mProjectTask.getTag();
                }
                if (goalId == 0 && prefs.getBoolean(getString(R.string.key_pref_inherit_goal),
                        Boolean.valueOf(getString(R.string.def_pref_inherit_goal)))) {
                    goalId = mProjectTask.getGoal();
                }
            }

            task1.setFolder(folder_id);
            task1.setContext(context_id);
            task1.setStarred(mIntent.getBooleanExtra(Task.Column.STARRED.value(), false));
            task1.setTag(tag);
            task1.setStatus(status_id);
            task1.setGoal(goalId);
            task1.setHide(prefs.getInt(getString(R.string.key_pref_task_default_hide_until), 0));
        }
        // The parent comes from the ID extra, which is 0 for lists that have no parent task.
        task1.setParent(mIntent.getLongExtra(Task.Column.ID.name(), 0l));
        if (mTaskListType == TaskListType.CHECKLIST) {
            task1.setType(TaskType.CHECKLISTITEM.value());
            task1.setPriority(Priority.None.value());
            // New checklist items get importance 9999. onActivityResult uses the same value when
            // it inserts a checklist item.
            task1.setImportance(9999);
        }
        else if (mTaskListType == TaskListType.HOTLIST) {
            // Hotlist tasks are due today unless the preference is turned off. The preference
            // defaults to true.
            if (prefs.getBoolean(getString(R.string.key_pref_auto_hotlist_duedate), true)) {
                task1.setDueDate(DateHelper.getToday().getTimeInMillis());
            }
        }
        else if (mTaskListType == TaskListType.TODAY) {
            // Tasks added to the today list are due today at noon.
            task1.setDueDate(DateHelper.getTodayNoon().getTimeInMillis());
        }
        else if (mTaskListType == TaskListType.PROJECTS) {
            task1.setType(TaskType.PROJECT.value());
        }
        else if (mTaskListType == TaskListType.CHECKLISTS) {
            task1.setType(TaskType.CHECKLIST.value());
        }
        // This id is only logged. The parent was already set from the same extra.
        long taskId = mIntent.getLongExtra(Task.Column.ID.name(), 0l);
        Logger.d(TAG, "getTaskTemplate taskId:" + taskId);
        return task1;
    }

    // Reruns the query after the quick-add helper has inserted a task, so the new row appears in
    // the list.
    @Override
    public void onQuickAddTaskExecuted() {
        requery();
    }

    // Handles up navigation. A list opened from a widget or a shortcut, marked by the
    // WIDGET_BADGE_CLICK action or the WIDGET_CLICK extra, goes to Dashboard with CLEAR_TOP. Any
    // other list returns RESULT_CANCELED with HOME, and the caller's onActivityResult then calls
    // homeHandler in turn. Both paths finish this activity.
    private void homeHandler(){
        String action = getIntent().getAction();
        if ((action != null && action.equals("WIDGET_BADGE_CLICK")) || getIntent().getBooleanExtra("WIDGET_CLICK",
                false)) {
            Intent intent = new Intent(this, Dashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            mIntent.putExtra(HOME, true);
            setResult(Activity.RESULT_CANCELED, IntentUtility.getTrustedIntent(mIntent, this));
        }
        finish();
    }

    @Override
    public void onItemClick(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The code
        // below assumes the clicked row is on screen.
        AbstractTaskListAdapter.ViewHolder holder =
                (AbstractTaskListAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);

        mPosition = position;

        // In bulk mode a click toggles the row in the bulk map, present to absent and absent to
        // present. It then redraws the row's check image and updates the footer buttons with the
        // new count, so a third selection shows a count of 3.
        if (mAdapter.isBulkUpdating()) {
            Long taskId = (Long) holder.mItem.getId();

            if (mAdapter.getToggledBulkMap().get(taskId) != null) {
                mAdapter.getToggledBulkMap().remove(taskId);
            }
            else {
                mAdapter.getToggledBulkMap().put(taskId, Boolean.TRUE);
            }
            ImageView checkBox = (ImageView) holder.bulkCheck;
            int checkBoxImageResource = mAdapter.getToggledBulkMap().get(taskId) != null ? R.drawable.checked_on_bulk_update :
                    R.drawable.checked_off_bulk_update;
            checkBox.setImageResource(checkBoxImageResource);
            checkBox.invalidate();
            toggleBulkOperations(mAdapter.getToggledBulkMap().size());
            return;
        }

        Task task = (Task) holder.mItem;
        // Project and checklist rows open a nested TaskList that carries this list's breadcrumb.
        // Other rows open the detail activity for their type, with the item count and position so
        // it can offer previous and next navigation. Every branch uses request code 110.
        if (task.getType() == TaskType.PROJECT.value()) {
            Logger.d(TAG, "taskId:" + task.getId());
            Intent intent = new Intent(TaskList.this, TaskList.class);
            intent.putExtra(TASKLIST_TYPE, TaskListType.PROJECT.name());
            intent.putExtra(Task.Column.ID.name(), task.getId());
            intent.putExtra(PROJECT_NAME, getParentTitle());
            startActivityForResult(intent, 110);
        }
        else if (task.getType() == TaskType.CHECKLIST.value()) {
            Logger.d(TAG, "taskId:" + task.getId());
            Intent intent = new Intent(TaskList.this, TaskList.class);
            intent.putExtra(TASKLIST_TYPE, TaskListType.CHECKLIST.name());
            intent.putExtra(Task.Column.ID.name(), task.getId());
            intent.putExtra(PROJECT_NAME, getParentTitle());
            startActivityForResult(intent, 110);
        }
        else {
            Intent intent = new Intent(TaskList.this, TaskManager.getClass(task.getType()));
            intent.putExtra(Task.Column.ID.value(), task.getId());
            intent.putExtra("nav_cursor_count", mRecyclerView.getAdapter().getItemCount());
            intent.putExtra("nav_cursor_pos", position);
            startActivityForResult(intent, 110);
        }
    }

    @Override
    public void onItemLongClick(final int position) {
        // Long presses do nothing in bulk mode, because a click already toggles the selection
        // there.
        if (mAdapter.isBulkUpdating()) {
            return;
        }
        StringAdapter listAdapter = new StringAdapter(this, android.R.layout.simple_list_item_1);
        // The dialog reports only the index of the chosen label. onContextItemSelected rebuilds
        // this list for the same position to turn that index back into a label, so both calls must
        // produce the same order.
        List<Integer> menu_listIds = createContextMenu(position);
        for (Integer menuId : menu_listIds) {
            listAdapter.add(getString(menuId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.wheel).setTitle(R.string.menu_operations).setCancelable(true)
               .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
               .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int idx) {
                       onContextItemSelected(position, idx);
                   }
               });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Slow binding is turned on from onStart and off in onStop, so it runs only while the
        // activity is visible.
        TaskOverviewHelper.enableSlowBind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mCursor is set in onCreate, so this also requeries on the first resume right after
        // creation.
        if (mCursor != null) {
            requery();
        }
        GuiHelper.setFilterInfo(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String statusFilter = settings.getString(getString(R.string.key_pref_filter_on_status), "");
        String contextFilter = settings.getString(getString(R.string.key_pref_filter_on_contexts), "");
        String tagFilter = settings.getString(getString(R.string.key_pref_filter_on_tags), "");
        // If any filter differs from the saved values, for example a context filter changed in
        // settings, the list is rebuilt and the new values become the saved ones.
        if (!mStatusFilter.equals(statusFilter) || !mContextFilter.equals(contextFilter) || !mTagFilter.equals(tagFilter)) {
            setListAdapter();
            mStatusFilter = statusFilter;
            mContextFilter = contextFilter;
            mTagFilter = tagFilter;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        TaskOverviewHelper.disableSlowBind();
        // Hides the quick-add title field when the activity leaves the screen.
        mQuickTask.hide(findViewById(R.id.newTaskTitle));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor and releases the DAO. Nothing may requery after this point.
        mCursor.close();
        mDao.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For RESULT_OK the branches are tested in order and the first match wins. Some branches
        // test the request code and others test result extras. Every RESULT_OK result except codes
        // 101 to 103 must carry an intent, because the later branches read its extras.
        if (resultCode == Activity.RESULT_OK) {
            // Codes 101 to 103 rebuild the list and filter info. They also mark mIntent, so that
            // when this list returns, the caller's final else branch rebuilds its own list too.
            if (requestCode == 103 || requestCode == 101 || requestCode == 102) {
                GuiHelper.setFilterInfo(this);
                setListAdapter();
                mIntent.putExtra("EXTRA_REFRESH_FILTERS_KEY", true);
            }
            else if (requestCode == 300 && !intent.getBooleanExtra("CHECKLIST_ITEM", false) ||
                    intent.getBooleanExtra("flag_toggled_to_parent_task_type", false)) {
                // Because && binds tighter than ||, this branch matches request 300 without the
                // checklist flag, or any result with the flag_toggled_to_parent_task_type extra. A
                // task that is now a project or checklist opens as a nested list, and any other
                // task only triggers a requery.
                long taskId = intent.getLongExtra(Task.Column.ID.name(), 0l);
                Task task = mDao.findById(taskId);
                Intent intent1 = new Intent(this, TaskList.class);
                if (task.getType() == TaskType.PROJECT.value()) {
                    intent1.putExtra(TASKLIST_TYPE, TaskListType.PROJECT.name());
                    intent1.putExtra(Task.Column.ID.name(), intent.getLongExtra(Task.Column.ID.name(), 0l));
                    intent1.putExtra(PROJECT_NAME, getParentTitle());
                    startActivityForResult(intent1, 110);
                }
                else if (task.getType() == TaskType.CHECKLIST.value()) {
                    intent1.putExtra(TASKLIST_TYPE, TaskListType.CHECKLIST.name());
                    intent1.putExtra(Task.Column.ID.name(), intent.getLongExtra(Task.Column.ID.name(), 0l));
                    intent1.putExtra(PROJECT_NAME, getParentTitle());
                    startActivityForResult(intent1, 110);
                }
                else {
                    requery();
                }
            }

            else if (intent.getBooleanExtra("CHECKLIST_ITEM", false)) {
                // This is the result of the checklist title editor opened by
                // invokeTaskTitleEditor, with the title trimmed first, so "  Milk " becomes
                // "Milk". Id 0 inserts a new item, but only if the trimmed title is not empty. An
                // existing item is updated only when its title actually changed.
                String title = intent.getStringExtra("VALUE_KEY").trim();
                long id = intent.getLongExtra(Task.Column.ID.name(), 0l);
                if (id == 0) {
                    if (title.length() > 0) {
                        Task task = new Task();
                        task.setTitle(title);
                        task.setParent(mIntent.getLongExtra(Task.Column.ID.name(), 0l));
                        task.setType(TaskType.CHECKLISTITEM.value());
                        task.setPriority(Priority.None.value());
                        task.setImportance(9999);
                        TaskManager.insert(this, mDao, task, true);
                        requery();
                    }
                }
                else {
                    Task task = mDao.findById(id);
                    if (!task.getTitle().equals(title)) {
                        task.setTitle(title);
                        TaskManager.update(this, mDao, task, true, false);
                        requery();
                    }
                }
            }

            else if (intent.getBooleanExtra(TASKLIST_TYPE_EDIT, false)) {
                // This is the result of editing the parent from the header. A missing type (-1) or
                // a type without hierarchy ends this list with RESULT_OK, because it no longer
                // applies. A project or checklist type refreshes the header, which can also swap
                // the adapter.
                int toggledToType = intent.getIntExtra(Task.Column.TYPE.name(), -1);
                if (toggledToType == -1) {
                    setResult(Activity.RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
                    finish();
                }
                else if (toggledToType == TaskType.PROJECT.value() || toggledToType == TaskType.CHECKLIST.value()) {
                    requeryProjectDetail();
                }
                else {
                    setResult(Activity.RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
                    finish();
                }
            }

            else if (requestCode == 400 || requestCode == 100) {
                // recreate prefs
                setPrefs();
                // Settings (400) and code 100 reload the breadcrumb preference and rebuild the
                // list. Hierarchy lists also reload their header.
                setListAdapter();
                if (mTaskListType == TaskListType.PROJECT || mTaskListType == TaskListType.CHECKLIST) {
                    requeryProjectDetail();
                }
            }
            else if (requestCode == 8000) {
                // Speech recognition result: the first match is placed in the quick-add title
                // field.
                ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && matches.size() > 0) {
                    ((EditText) findViewById(R.id.newTaskTitle)).setText(matches.get(0));
                }
            }
            else if (requestCode == 2000) {
                // The bulk move result re-enters bulk mode through the adapter, copies its state
                // and reruns the query.
                mAdapter.enableBulkUpdate();
                isBulkUpdating = mAdapter.isBulkUpdating();
                requery();
            }

            else if (intent.getIntExtra("nav_goto", 0) > 0) {
                // A detail screen asks to go to the first, last, previous or next item, counted
                // from mPosition. For example, mPosition 4 with navNextTask becomes 5, and item 5
                // opens with the navbar if the adapter holds more than 5 items. Any other id
                // throws IllegalStateException. If no item opens, the method ends without a
                // requery.
                int nav_goto = intent.getIntExtra("nav_goto", 0);
                switch (nav_goto) {
                    case R.id.navFirstTask:
                        mPosition = 0;
                        break;
                    case R.id.navLastTask:
                        mPosition = mAdapter.getCursor().getCount() - 1;
                        break;
                    case R.id.navPrevTask:
                        mPosition--;
                        break;
                    case R.id.navNextTask:
                        mPosition++;
                        break;
                    default:
                        throw new IllegalStateException();
                }
                if (mAdapter.getItemCount() > mPosition) {
                    Cursor c = (Cursor) mAdapter.getItem(mPosition);
                    if (c != null) {
                        Task task = mDao.toModel(c);
                        Intent intent1 = new Intent(TaskList.this, TaskManager.getClass(task.getType()));
                        intent1.putExtra(Task.Column.ID.value(), task.getId());
                        intent1.putExtra("nav_show_navbar", true);
                        intent1.putExtra("nav_cursor_count", c.getCount());
                        intent1.putExtra("nav_cursor_pos", mPosition);
                        startActivityForResult(intent1, 110);
                        return;
                    }
                }
            }

            else if (requestCode == 2001) {
                // The bulk schedule result is handled the same way as the move result for 2000.
                mAdapter.enableBulkUpdate();
                isBulkUpdating = mAdapter.isBulkUpdating();
                requery();
            }
            else {
                // Any other OK result requeries. If a nested list reported changed filters, this
                // list rebuilds first.
                if (intent.getBooleanExtra("EXTRA_REFRESH_FILTERS_KEY", false)) {
                    GuiHelper.setFilterInfo(this);
                    setListAdapter();
                }
                requery();
            }

        }
        else {
            // A canceled result with no intent only requeries. One that carries HOME passes up
            // navigation on to this list's own caller. Other canceled results are ignored.
            if (intent == null) {
                requery();
            }
            else {
                if (intent.getBooleanExtra(HOME, false)) {
                    homeHandler();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_task_list, menu);
        // Keeps the action items so that bulk mode and onPrepareOptionsMenu can show and hide them
        // later.
        mActionQuickAdd = menu.findItem(R.id.action_quick_add);
        mActionAdd = menu.findItem(R.id.action_add);
        mActionReset = menu.findItem(R.id.btn_reset);
        mActionDone = menu.findItem(R.id.btn_done);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
        // The completed list hides both add actions and keeps delete-completed. Every other list
        // hides delete-completed.
        if (mTaskListType.equals(TaskListType.COMPLETED)) {
            mActionQuickAdd.setVisible(false);
            mActionAdd.setVisible(false);
        }
        else {
            menu.findItem(R.id.menu_delete_completed).setVisible(false);
        }

        // Clear-all appears only in a checklist whose parent is not completed, meaning
        // getCompleted() returns 0.
        if (mTaskListType == TaskListType.CHECKLIST && mProjectTask != null && mProjectTask.getCompleted() == 0) {
            menu.findItem(R.id.menu_clear_all).setVisible(true);
        }
        else {
            menu.findItem(R.id.menu_clear_all).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);

        switch (item.getItemId()) {
            case android.R.id.home:
                homeHandler();
                return true;
            case R.id.btn_reset:
                // Reset calls enableBulkUpdate again, copies the adapter state and requeries.
                mAdapter.enableBulkUpdate();
                isBulkUpdating = mAdapter.isBulkUpdating();
                requery();
                return true;
            case R.id.menu_bulk_edit:
                // Entering bulk edit swaps the add actions for reset and done. It fades the bulk
                // footer in and the normal footer out, then switches the adapter to bulk mode.
                mActionQuickAdd.setVisible(false);
                mActionAdd.setVisible(false);
                mActionReset.setVisible(true);
                mActionDone.setVisible(true);
                List<View> viewIn = new ArrayList<>();
                viewIn.add(findViewById(R.id.footer_bulk_update_actions));
                List<View> viewOut = new ArrayList<>();
                viewOut.add(findViewById(R.id.footer_actions));
                headerFooterAnimation(viewIn, viewOut);
                mAdapter.enableBulkUpdate();
                isBulkUpdating = mAdapter.isBulkUpdating();
                requery();
                return true;
            case R.id.btn_done:
                mActionQuickAdd.setVisible(true);
                mActionAdd.setVisible(true);
                mActionReset.setVisible(false);
                mActionDone.setVisible(false);
                viewIn = new ArrayList<>();
                viewIn.add(findViewById(R.id.footer_bulk_update_actions));
                viewOut = new ArrayList<>();
                viewOut.add(findViewById(R.id.footer_actions));
                // The arguments are swapped compared with bulk edit, so here the normal footer
                // fades in and the bulk footer fades out.
                headerFooterAnimation(viewOut, viewIn);
                mAdapter.disableBulkUpdate();
                isBulkUpdating = mAdapter.isBulkUpdating();
                requery();
                return true;
            case R.id.menu_clear_all:
                mDao.clearAllChecklistItems(mProjectTask);
                // Clearing the items changes what the query returns, so the adapter is rebuilt
                // rather than requeried.
                setListAdapter();
                return true;
            case R.id.menu_delete_completed:
                new AlertDialog.Builder(this).setTitle(R.string.msg_delete).setMessage(R.string.msg_delete_completed)
                                             .setIcon(R.drawable.ic_warning)
                                             .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     mDao.deleteCompletedTasks();
                                                     dialog.dismiss();
                                                     requery();
                                                 }
                                             })
                                             .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
                                                     new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             })
                                             .create()
                                             .show();
                return true;
            case R.id.menu_hide_completed:
                // Each hide option flips a stored boolean and rebuilds, because the query depends
                // on it. The defaults differ: hide-completed and hide-until default to false,
                // hide-subtask to true. The local named visible holds the stored value before the
                // flip.
                boolean visible = prefs.getBoolean(getString(R.string.key_pref_hide_completed), false);
                prefs.edit().putBoolean(getString(R.string.key_pref_hide_completed), !visible).commit();
                setListAdapter();
                return true;
            case R.id.menu_hideUntil:
                visible = prefs.getBoolean(getString(R.string.key_pref_hide_until), false);
                prefs.edit().putBoolean(getString(R.string.key_pref_hide_until), !visible).commit();
                setListAdapter();
                return true;
            case R.id.menu_subtasks:
                visible = prefs.getBoolean(getString(R.string.key_pref_hide_subtask), true);
                prefs.edit().putBoolean(getString(R.string.key_pref_hide_subtask), !visible).commit();
                setListAdapter();
                return true;
            case R.id.menu_sort_mode:
                changeSortMode();
                return true;
            case R.id.menu_refresh:
                requery();
                return true;
            case R.id.menu_prefs:
                Intent intent = new Intent(this, SettingsActivityCompat.class);
                // Settings use request 400, and onActivityResult then reloads preferences and
                // rebuilds the list.
                startActivityForResult(intent, 400);
                return true;
        }
        // Items not handled above go to the quick-task helper, which returns whether it consumed
        // them.
        return mQuickTask.onOptionsItemSelected(item);
    }

    // Builds the ordered label list for the long-press menu. It starts with ten labels and removes
    // those that do not fit the task. remove is called with boxed Integer values so that elements
    // are removed by value; remove(int) would treat the id as an index. For example, a top-level
    // task in the today list has parent 0 and ends with nine labels.
    private List<Integer> createContextMenu(int position) {
        List<Integer> menuIds = new ArrayList<>();
        menuIds.add(R.string.menu_share);
        menuIds.add(R.string.create_shortcut);
        menuIds.add(R.string.menu_clone);
        menuIds.add(R.string.menu_delete);
        menuIds.add(R.string.menu_switch_to_project);
        menuIds.add(R.string.menu_edit_title);
        menuIds.add(R.string.menu_edit_note);
        menuIds.add(R.string.menu_edit_due_date);
        menuIds.add(R.string.menu_edit_due_time);
        menuIds.add(R.string.menu_edit_reminder);
        Cursor c = (Cursor) mAdapter.getItem(position);
        Task task = mDao.toModel(c);
        // Checklist items, and any row in a checklist list, lose the due date, due time and
        // reminder entries.
        if (task.getType() == TaskType.CHECKLISTITEM.value() || mTaskListType.equals(TaskListType.CHECKLIST)) {
            menuIds.remove(Integer.valueOf(R.string.menu_edit_due_date));
            menuIds.remove(Integer.valueOf(R.string.menu_edit_due_time));
            menuIds.remove(Integer.valueOf(R.string.menu_edit_reminder));
        }
        // Switch-to-project stays only for a featured type that has a parent, and never inside a
        // PROJECT list.
        if (!TaskType.isFeatured(task.getType()) || task.getParent() == 0 || mTaskListType == TaskListType.PROJECT) {
            menuIds.remove(Integer.valueOf(R.string.menu_switch_to_project));
        }
        return menuIds;
    }

    // Turns the chosen index back into a label by rebuilding the same list. It prepares an intent
    // to the task's detail activity with the id and navigation data, which the edit cases and the
    // fallback case use. REQ_CODE tells the detail screen which editor to open, and every result
    // comes back as request 110.
    public void onContextItemSelected(int position, int menuItemIdx) {
        List<Integer> viewIdx = createContextMenu(position);
        int res = viewIdx.get(menuItemIdx);
        mPosition = position;
        Cursor c = (Cursor) mAdapter.getItem(position);
        final Task task = mDao.toModel(c);
        Intent intent = new Intent(TaskList.this, TaskManager.getClass(task.getType()));
        intent.putExtra(Task.Column.ID.value(), c.getLong(c.getColumnIndex(Task.Column.ID.value())));
        intent.putExtra("nav_cursor_count", c.getCount());
        intent.putExtra("nav_cursor_pos", position);

        switch (res) {
            case R.string.menu_share:
                new ShareTask(this, task).execute();
                break;

            case R.string.menu_edit_title:
                intent.putExtra("REQ_CODE", R.id.btn_title);
                startActivityForResult(intent, 110);
                break;
            case R.string.menu_edit_due_date:
                intent.putExtra("REQ_CODE", R.id.btn_duedate);
                startActivityForResult(intent, 110);
                break;
            case R.string.menu_edit_due_time:
                intent.putExtra("REQ_CODE", R.id.btn_duetime);
                startActivityForResult(intent, 110);
                break;
            case R.string.menu_edit_note:
                intent.putExtra("REQ_CODE", R.id.btn_note);
                startActivityForResult(intent, 110);
                break;
            case R.string.menu_edit_reminder:
                intent.putExtra("REQ_CODE", R.id.btn_reminder);
                startActivityForResult(intent, 110);
                break;
            case R.string.menu_delete:
                // Inside a checklist list, deletion is refused if the hierarchy holds completed
                // tasks. Otherwise a task with active children gets a cascade delete dialog, and
                // any other task a plain delete dialog.
                if (mTaskListType.name().equals(TaskListType.CHECKLIST.name())) {
                    if (mDao.hasHierarchyWithCompleted(task.getId())) {
                        Logger.d(TAG, "found subprojects for id:" + task.getId());
                        Dialog dialog = GuiHelper.createDialogDeleteNotAllowed(this);
                        dialog.show();
                    }
                    else {
                        task.setChildren(mDao.getActiveChildrenCounter(task.getId()));
                        if (task.getChildren() > 0) {
                            Logger.d(TAG, "found children for id:" + task.getId());
                            Dialog dialog = GuiHelper.createDialogDeleteOnCascade(this, mDao, task, true);
                            dialog.show();
                        }
                        else {
                            Logger.d(TAG, "delete task id:" + task.getId());
                            Dialog dialog = GuiHelper.createDialogDelete(this, mDao, task);
                            dialog.show();
                        }

                    }
                }
                else if (task.getType() == TaskType.CHECKLISTITEM.value()) {
                    Dialog dialog = GuiHelper.createDialogDelete(this, mDao, task);
                    dialog.show();
                }
                else {
                    intent.putExtra("REQ_CODE", 199);
                    startActivityForResult(intent, 199);
                }
                break;
            case R.string.menu_switch_to_project:
                // Opens the task's parent as a project list.
                Intent intent1 = new Intent(this, TaskList.class);
                intent1.putExtra(TASKLIST_TYPE, TaskListType.PROJECT.name());
                intent1.putExtra(Task.Column.ID.name(), task.getParent());
                startActivityForResult(intent1, 110);
                break;
            case R.string.create_shortcut:
                Intent shortCutIntent;
                if (task.getType() == TaskType.PROJECT.value()) {
                    shortCutIntent = new Intent(TaskList.this, TaskList.class);
                    shortCutIntent.putExtra(TASKLIST_TYPE, TaskListType.PROJECT.name());
                    shortCutIntent.putExtra(Task.Column.ID.name(), task.getId());
                }
                else if (task.getType() == TaskType.CHECKLIST.value()) {
                    shortCutIntent = new Intent(TaskList.this, TaskList.class);
                    shortCutIntent.putExtra(TASKLIST_TYPE, TaskListType.CHECKLIST.name());
                    shortCutIntent.putExtra(Task.Column.ID.name(), task.getId());
                }
                else {
                    shortCutIntent = new Intent(TaskList.this, TaskManager.getClass(task.getType()));
                    shortCutIntent.putExtra(Task.Column.ID.value(), task.getId());
                }
                // Shortcuts are marked with ACTION_MAIN and WIDGET_CLICK. A list or detail screen
                // opened from one therefore treats up as going to Dashboard instead of returning
                // to a caller.
                shortCutIntent.setAction(Intent.ACTION_MAIN);
                shortCutIntent.putExtra("WIDGET_CLICK", true);
                shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                IntentUtility.createShortcut(this, R.drawable.shortcut_icon, shortCutIntent, task.getTitle());
                break;
            case R.string.menu_clone:
                // The confirm message names the task and depends on whether it is a project, a
                // checklist or a plain task. The clone runs only after OK, with a new note DAO,
                // and is followed by a requery.
                String message = "";
                if (task.getType() == TaskType.PROJECT.value()) {
                    message = getString(R.string.msg_clone_project, task.getTitle());
                }
                else if (task.getType() == TaskType.CHECKLIST.value()) {
                    message = getString(R.string.msg_clone_checklist, task.getTitle());
                }
                else {
                    message = getString(R.string.msg_clone_task, task.getTitle());
                }
                new AlertDialog.Builder(this).setTitle(R.string.msg_clone).setMessage(message)
                                             .setIcon(R.drawable.ic_warning)
                                             .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(TaskList.this);
                                                     TaskManager.cloneTask(getApplicationContext(), mDao, noteDao, task, true);
                                                     dialog.dismiss();
                                                     requery();
                                                 }
                                             })
                                             .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
                                                     new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();

                                                 }
                                             })
                                             .create()
                                             .show();
                break;
            default:
                // Labels without a case of their own open the detail activity with no REQ_CODE.
                startActivityForResult(intent, 110);
        }
    }

    // Shows the parent header, which opens the parent's editor when tapped. When breadcrumbs are
    // enabled, it builds the chain of the parent's ancestors into mParentTitle and shows it above
    // the header. The local flag is read from preferences each time and hides the field of the
    // same name.
    private void setProjectContainer() {
        View container = findViewById(com.dg.cloud.dropbox.R.id.container);
        container.setOnClickListener(onProjectPress);
        container.setVisibility(View.VISIBLE);
        boolean showBreadcrumb = getPreferences().getBoolean(getString(R.string.key_pref_show_breadcrumb),
                Boolean.parseBoolean(getString(R.string.def_pref_show_breadcrumb)));
        if (showBreadcrumb) {
            StringBuilder task_list_string = new StringBuilder();
            TaskManager.buildBreadcrumb(mDao, task_list_string, mProjectTask.getParent());
            String breadcrumb = task_list_string.toString();
            if (breadcrumb != null && breadcrumb.length() > 0) {
                mParentTitle = breadcrumb;
                ((TextView) findViewById(R.id.parentTitle)).setText(mParentTitle);
                findViewById(R.id.parentContainer).setVisibility(View.VISIBLE);
            }

        }
    }

    // Reloads the parent task from the DAO and redraws the header. If the parent no longer exists,
    // the list finishes with RESULT_OK.
    private void requeryProjectDetail() {
        final Task task = mDao.findById(mProjectTask.getId());
        if (task == null) {
            setResult(Activity.RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
            finish();
            return;
        }
        // The parent's stored type decides the list type. Any type other than project or checklist
        // leaves mTaskListType unchanged.
        int type = task.getType();
        if (type == TaskType.PROJECT.value()) {
            mTaskListType = TaskListType.PROJECT;
        }
        else if (type == TaskType.CHECKLIST.value()) {
            mTaskListType = TaskListType.CHECKLIST;
        }
        // The title is the string resource named like the enum, as in prepareView.
        int id = getResources().getIdentifier(mTaskListType.name(), "string", getPackageName());
        String title = getString(id);
        getSupportActionBar().setTitle(title);
        // When the parent's type differs from the one loaded last time, for example a project
        // turned into a checklist, the view is prepared again. The same cursor gets the matching
        // adapter type, and a checklist also gets a drag helper.
        if (task.getType() != mProjectTask.getType()) {
            prepareView();
            if (mTaskListType == TaskListType.CHECKLIST) {
                mAdapter = new ChecklistAdapter(this, mCursor, mDao, isBulkUpdating, this);
            }
            else {
                mAdapter = new TaskListAdapter(this, mCursor, mDao, mTaskListType, isBulkUpdating);
            }
            mAdapter.setCallback(this);
            mRecyclerView.setAdapter(mAdapter);
            if (mTaskListType == TaskListType.CHECKLIST) {
                mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback((ChecklistAdapter) mAdapter));
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
            }
        }
        // The header layout is wrapped in a ViewHolder so that the adapters' binding code can fill
        // it. Tapping its due date opens the due-date editor with request 121, which ends in the
        // final else branch of onActivityResult.
        View view = findViewById(com.dg.cloud.dropbox.R.id.container);

        AbstractTaskListAdapter.ViewHolder viewHolder = new AbstractTaskListAdapter.ViewHolder(view);
        viewHolder.due_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TaskList.this, TaskDetailExt.class);
                intent.putExtra(Task.Column.ID.value(), task.getId());
                intent.putExtra("REQ_CODE", R.id.btn_duedate);
                intent.putExtra("flag_immediate", getPreferences().getBoolean(getString(R.string.key_pref_immediate_calendar), false));
                startActivityForResult(intent, 121);
            }
        });
        if (mTaskListType.equals(TaskListType.PROJECT)) {
            ((ImageView) view.findViewById(R.id.taskType)).
                    setImageResource(R.drawable.task_type_project);
        }
        if (mTaskListType.equals(TaskListType.CHECKLIST)) {
            ((ImageView) view.findViewById(R.id.taskType)).
                    setImageResource(R.drawable.task_type_checklist);
        }
        mTaskOverviewHelper.loadPreferences(this);
        mTaskOverviewHelper.bindTaskOverview(new AbstractTaskListAdapter.ViewHolder(view),
                task, true, false);
        // Stored only after the type comparison above, so the next call compares against this
        // copy. setProjectContainer then reads the fresh parent.
        mProjectTask = task;
        setProjectContainer();
    }

    // Opens the parent in TaskDetailExt with TASKLIST_TYPE_EDIT. The result is handled by the
    // matching branch of onActivityResult.
    private View.OnClickListener onProjectPress = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            i = new Intent(TaskList.this, TaskDetailExt.class);
            i.putExtra(TASKLIST_TYPE_EDIT, true);
            i.putExtra(Task.Column.ID.value(), mProjectTask.getId());
            startActivityForResult(i, 110);
        }
    };

    // Opens TextArea on a checklist item's title with CHECKLIST_ITEM set. The edited text comes
    // back through the CHECKLIST_ITEM branch of onActivityResult, where id 0 means a new item.
    public void invokeTaskTitleEditor(final Task task) {
        Intent intent = new Intent(TaskList.this, TextArea.class);
        intent.putExtra("VALUE_KEY", task.getTitle());
        intent.putExtra("TITLE_KEY", R.string.title_title);
        intent.putExtra("ENTITY_TYPE", "task");
        intent.putExtra("CHECKLIST_ITEM", true);
        intent.putExtra(Task.Column.ID.name(), task.getId());

        startActivityForResult(intent, Task.Column.TITLE.code());
    }

    // Appends the current parent's title to the breadcrumb, joined by ">". For example, a
    // breadcrumb of "Home" and a project titled "Move" give "Home>Move". An empty breadcrumb gives
    // just the title.
    private String getParentTitle() {
        StringBuilder buffer = new StringBuilder();
        if (mParentTitle.length() > 0) {
            buffer.append(mParentTitle).append(">");
        }
        buffer.append(mProjectTask.getTitle());
        return buffer.toString();
    }


    // Re-runs the existing cursor without changing its query, so changed filters or sort modes
    // need setListAdapter instead. Non-checklist adapters reload their display preferences first,
    // and hierarchy lists also refresh the parent header.
    @Override
    public void requery() {
        if (mTaskListType != TaskListType.CHECKLIST) {
            ((TaskListAdapter) mAdapter).loadPreferences(this);
        }
        mCursor.requery();
        if (mTaskListType == TaskListType.PROJECT || mTaskListType == TaskListType.CHECKLIST) {
            requeryProjectDetail();
        }
    }

    // Stores the row's new status in the adapter's toggled map and redraws that checkbox. The
    // whole list is requeried immediately unless the immediate-requery preference, which defaults
    // to true, is turned off.
    @Override
    public void toggled(Long taskId, Long taskStatus) {
        mAdapter.getToggledMap().put(taskId, taskStatus);
        mAdapter.cbInvalidate(taskId);
        boolean immediate = getPreferences().getBoolean(getString(R.string.key_pref_immediate_requery), true);
        if (immediate) {
            requery();
        }
    }

    @Override
    public void onFilterRemoved() {
        // Removing a filter changes the query, so the cursor and adapter are rebuilt.
        setListAdapter();
    }

    private void changeSortMode() {
        final SharedPreferences prefs = (ApplUtility.getPreferences(TaskList.this));
        // The current sort mode defaults to duedate when none is stored.
        final String sortMode = prefs.
                getString(getString(R.string.key_pref_sort_mode), SortMode.duedate.name());

        EnumAdapter<SortMode> listAdapter = new
                EnumAdapter<SortMode>(TaskList.this, SortMode.valueOf(sortMode),
                SortMode.class, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_sort_mode).setCancelable(true)
               .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
               .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int idx) {
                       // The dialog index maps to SortMode.values(), so the adapter must list the
                       // modes in declaration order. A new mode is saved and the list rebuilt.
                       // Choosing the current mode again only requeries.
                       String sortModeSelected = SortMode.values()[idx].name();
                       if (!sortMode.equals(sortModeSelected)) {
                           prefs.edit().putString(getString(R.string.key_pref_sort_mode), sortModeSelected).commit();
                           setListAdapter();
                       }
                       else {
                           requery();
                       }
                   }
               });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Named preferences file. This is an overload with no arguments, separate from
    // Activity.getPreferences(int).
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
    }

    // Incoming views become visible as soon as their fade-in starts. Outgoing views become GONE
    // only when their fade-out ends, so they stay visible while they fade.
    private void headerFooterAnimation(final List<View> viewIn, final List<View> viewOut) {
        Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                for (View view : viewIn) {
                    view.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        for (View view : viewIn) {
            view.startAnimation(in);
        }

        Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                for (View view : viewOut) {
                    view.setVisibility(View.GONE);
                }

            }
        });
        for (View view : viewOut) {
            view.startAnimation(out);
        }
    }

    @Override
    public void toggleBulkOperations(int bulkUpdateSize) {
        // Any positive selection count enables the move and schedule buttons. A count of 0
        // disables them.
        if (bulkUpdateSize > 0) {
            enableBulkOperations(bulkUpdateSize);
        }
        else {
            disableBulkOperations();
        }
    }

    private void enableBulkOperations(int size) {
        // Each label is followed by the count, so three selected tasks give the move label plus "
        // (3)".
        String btnMoveName = String.format(getString(R.string.btn_move) + " (%s)", size);
        Button btnMove = (Button) findViewById(R.id.btn_move);
        btnMove.setText(btnMoveName);
        btnMove.setEnabled(true);
        String btnScheduleName = String.format(getString(R.string.btn_schedule) + " (%s)", size);
        Button btnSchedule = (Button) findViewById(R.id.btn_schedule);
        btnSchedule.setText(btnScheduleName);
        btnSchedule.setEnabled(true);
    }

    private void disableBulkOperations() {
        // Restores the plain labels and disables both buttons.
        Button btnMove = (Button) findViewById(R.id.btn_move);
        btnMove.setText(R.string.btn_move);
        btnMove.setEnabled(false);
        Button btnSchedule = (Button) findViewById(R.id.btn_schedule);
        btnSchedule.setText(R.string.btn_schedule);
        btnSchedule.setEnabled(false);
    }

    // Reads the breadcrumb preference used by slowBind. It runs in onCreate and again after
    // settings return.
    private void setPrefs() {
        showBreadcrumb = getPreferences().getBoolean(getString(R.string.key_pref_show_breadcrumb),
                Boolean.parseBoolean(getString(R.string.def_pref_show_breadcrumb)));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // mItemTouchHelper is created only for CHECKLIST lists, and only ChecklistAdapter receives
        // this activity as its drag listener.
        mItemTouchHelper.startDrag(viewHolder);
    }


    private final OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            // Returns mIntent with RESULT_OK, including any refresh flag added earlier. The
            // callback then disables itself before dispatching back again, so the default back
            // action finishes the activity instead of calling this callback a second time.
            setResult(Activity.RESULT_OK, IntentUtility.getTrustedIntent(mIntent, TaskList.this));
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };
}
