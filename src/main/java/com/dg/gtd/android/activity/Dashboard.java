/*
 * Runs the app's home screen: a three-page ViewPager showing folders, the built-in task lists and
 * goals, each with counter badges for active and overdue tasks. A tap on a selector starts
 * TaskList with a TASKLIST_TYPE extra, and a long press runs ShareTaskList for the same list. On
 * the folder and goal pages, edit mode rebuilds the rows with every item, hidden ones included,
 * plus an add-new row; it also lets each item's visibility be toggled or the item be opened in
 * SelectorEditor. State is shared through mCurrentPage, mGroupList, the editing flag and the two
 * menu items. The menu items are set in onCreateOptionsMenu, and every edit-button update depends
 * on them.
 */
package com.dg.gtd.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.helper.FilterIF;
import com.dg.gtd.android.activity.helper.Footer;
import com.dg.gtd.android.activity.helper.FooterImpl;
import com.dg.gtd.android.activity.helper.GroupItemIF;
import com.dg.gtd.android.activity.helper.QuickTask;
import com.dg.gtd.android.activity.helper.QuickTaskImpl;
import com.dg.gtd.android.command.ShareTaskList;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.DaoFactory;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.GtdBaseDAO;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.provider.UiNotifyChangeProvider;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.view.ListGroupItem;
import com.dg.gtd.common.model.ColoredModel;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.common.persistence.BaseDAO;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides being the launcher screen, serves as the callback target for the quick-add panel,
 * footer, group rows and filter bar: getTaskTemplate, onQuickAddTaskExecuted, getOnDeletePress and
 * onFilterRemoved are called from those helpers.
 */
public class Dashboard extends AbstractFragmentActivity implements QuickTask, Footer, GroupItemIF, FilterIF {

    private static final String TAG = "Dashboard";

    /**
     * Matches getCount, so the pager only asks for positions 0 to 2, which are the three page
     * constants below.
     */
    private static final int PAGER_VIEWS_COUNT = 3;
    private static final int FOLDERS_VIEW = 0;
    private static final int MAIN_VIEW = 1;
    private static final int GOALS_VIEW = 2;

    /**
     * Searched with Arrays.binarySearch, so it must stay sorted ascending. MAIN_VIEW (1) is
     * absent, so binarySearch returns a negative value (-2) for it, and every guard treats the
     * main page as having no editable group.
     */
    private static final int[] VIEW_GROUP_IDS = new int[]{FOLDERS_VIEW, GOALS_VIEW};

    private static final int DUEDATE_VIEW = 90;
    private static final int PRIORITY_VIEW = 91;

    /**
     * Assigned in setListeners when the owning page is instantiated, and read again by
     * updateCounters to find each selector's badge layout.
     */
    private View mSel_alltasks;
    private View mSel_hotlist;
    private View mSel_today;
    private View mSel_starred;
    private View mSel_inbox;
    private View mSel_completed;
    private View mSel_projects;
    private View mSel_checklists;
    private View mSel_recently_added;
    private View mSel_recently_modified;
    private View mSel_active_alarms;
    private View mSel_alltasks_folders;
    private View mSel_nofolder;
    private View mSel_alltasks_goals;
    private View mSel_nogoal;

    /**
     * Created in onCreate before prepareView, because pages built by the adapter read folders,
     * goals and counters through them.
     */
    private FolderDAOImpl mFolderDao;
    private GoalDAOImpl mGoalDao;
    private TaskDAOImpl mTaskDao;

    /**
     * Becomes true once the adapter has instantiated any page; until then onResume skips counter
     * updates, since the selector views do not exist yet.
     */
    private boolean onCreateComplete = false;

    /**
     * Overwritten in prepareView with the last page saved in preferences; kept in step with the
     * pager by onPageSelected.
     */
    private int mCurrentPage = FOLDERS_VIEW;
    private int mPrevPage = -1;

    private QuickTaskImpl mQuickTask;

    /**
     * Maps a group page index to the ListGroupItem rows currently inflated in its container. Each
     * rebuild puts a fresh empty list before buildListGroup appends to it, and updateCounters
     * walks it to fill each row's badge.
     */
    private Map<Integer, List<ListGroupItem>> mGroupList = new HashMap<Integer, List<ListGroupItem>>();

    private DashboardPagerAdapter mPagerAdapter;

    /**
     * Both are null until onCreateOptionsMenu runs, and setEditButton dereferences them.
     */
    private MenuItem mActionEdit;
    private MenuItem mActionSave;
    private boolean editing;

    private ViewPager mViewPager;

    /**
     * Raised by mObserverForRestart and consumed by onResume, so the restart happens only when the
     * activity comes to the foreground.
     */
    private boolean mIsRestartRequired;

    /**
     * The Handler is created with the activity on the UI thread, so onChange runs on that thread;
     * it only records the request.
     */
    private ContentObserver mObserverForRestart = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mIsRestartRequired = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar and pager are looked up.
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // hint that more lists are reachable by sliding the pager
        GuiHelper.slideToViewMore(this, this.getString(R.string.key_help_slide_to_view_more_lists));

        // Each permission or cloud sign-in request is issued independently, so several requests
        // can be started in a single onCreate.
        if (ApplUtility.isWriteStoragePermissionRequired(this)) {
            ApplUtility.requestWritePermission(this);
        }

        if (ApplUtility.isCloudStorageAuthenticationRequired(this)) {
            ApplUtility.requestCloudStorageAuthentication(this);
        }

        if (ApplUtility.isReadPhoneStatePermissionsRequired(this)) {
            ApplUtility.requestReadPhoneStatePermission(this);
        }

        if (ApplUtility.isReadContactPermissionsRequired(this)) {
            ApplUtility.requestReadContactPermission(this);
        }

        if (ApplUtility.isNotificationPermissionRequired(this)) {
            ApplUtility.requestNotificationPermission(this);
        }

        // Default data is seeded only when the changelog check returns true and the first_run
        // preference is still true. The flag is cleared afterwards, so the seeding runs at most
        // once.
        if (Welcome.showStartupChangeLog(this, false)) {
            SharedPreferences prefs = ApplUtility.getPreferences(this);
            if (prefs.getBoolean("first_run", true)) {

                FolderDAOImpl folderDAO = new FolderDAOImpl(this);
                // Each resource string holds several SQL statements separated by semicolons, which
                // are split and executed in turn. The emptiness check keeps existing user folders
                // from being duplicated.
                if (folderDAO.findAll().size() == 0) {
                    DbAdapter.getInstance(this).execMultipleSQL(getString(R.string.Database_insert_default_folders).split(";"));
                }

                ContextDAOImpl contextDAO = new ContextDAOImpl(this);
                if (contextDAO.findAll().size() == 0) {
                    DbAdapter.getInstance(this).execMultipleSQL(getString(R.string.Database_insert_default_contexts).split(";"));
                }

                // These DAOs were only needed for the seeding check, so they are released right
                // away.
                folderDAO.destroy();
                contextDAO.destroy();

                prefs.edit().putBoolean("first_run", false).apply();
            }
        }

        mTaskDao = new TaskDAOImpl(this);
        mFolderDao = new FolderDAOImpl(this);
        mGoalDao = new GoalDAOImpl(this);

        // Must come after the DAOs exist, because building pages reads from them.
        prepareView();

        // the dashboard is recreated when a restart of the main activity is notified
        getContentResolver().registerContentObserver(UiNotifyChangeProvider.getRestartMainActivityUri(), true, mObserverForRestart);
    }

    /**
     * Prepares the pager, the filter info, the quick add panel and the footer
     */
    private void prepareView() {

        // initialize the pager adapter and connect the ViewPager
        mPagerAdapter = new DashboardPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of 2 keeps all three pages alive from any position. Views on the off-screen
        // pages therefore stay attached, and findViewById can still reach them.
        mViewPager.setOffscreenPageLimit(GOALS_VIEW);
        // Falls back to MAIN_VIEW when no page has been saved yet.
        mCurrentPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_pref_dashboard_nav_view), MAIN_VIEW);

        // Jumps without animation. The change listener is added only afterwards, so this initial
        // jump does not trigger onPageSelected or rewrite the saved page.
        mViewPager.setCurrentItem(mCurrentPage, false);

        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        // set the Filters information
        GuiHelper.setFilterInfo(this);

        // quick add task panel
        mQuickTask = new QuickTaskImpl(this, mTaskDao, null);

        // initialize the footer
        new FooterImpl(this);
    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Ignores re-selection of the page already current, so no preference write or rebuild
            // happens.
            if (mCurrentPage != position) {

                // Resets the action buttons for the new page: the pencil is shown only on the
                // folder and goal pages.
                setEditButton(position, false);

                // store the current view
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Dashboard.this);
                // commit writes synchronously, so the saved page is on disk before the rebuild
                // below.
                preferences.edit().putInt(getString(R.string.key_pref_dashboard_nav_view), position).commit();

                mPrevPage = mCurrentPage;
                mCurrentPage = position;

                // Arguments are ordered new page, old page; PagerViewUpdater relies on that order.
                new PagerViewUpdater().execute(mCurrentPage, mPrevPage);
            }
        }
    };

    /**
     * doInBackground only stores the arguments. The counter update and edit-mode teardown run in
     * onPostExecute on the UI thread, after the page-selection callback has returned.
     */
    private class PagerViewUpdater extends AsyncTask<Integer, Void, Void> {

        private Integer[] pages;

        @Override
        protected Void doInBackground(Integer... page) {
            pages = page;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Refreshes the badges of the page just selected.
            updateCounters(pages[0]);

            if (pages[0] != pages[1]) {
                // When the user swipes away while editing, the page left behind is rebuilt in
                // normal mode. The buttons are set for the new page, e.g. leaving folders (0) for
                // main (1) rebuilds page 0 and hides both buttons.
                if (editing) {
                    disableEditing(pages[1], pages[0]);
                }
            }


        }
    }

    /**
     * Shared by the edit and save menu items, which pass a null view; the view argument is never
     * read.
     */
    private OnClickListener onEditPress = new OnClickListener() {
        @Override
        public void onClick(View arg0) {

            // Only the folder and goal pages can be edited.
            if (Arrays.binarySearch(VIEW_GROUP_IDS, mCurrentPage) < 0) {
                return;
            }

            if (editing) {
                disableEditing(mCurrentPage, mCurrentPage);
            } else {
                enableEditing();
            }

            // The rows were just rebuilt, so their badges are filled again for the current page.
            updateCounters(mCurrentPage);
        }
    };

    /**
     * Also attached to the all-tasks selectors on the folder and goal pages, so all three open the
     * same ALL list.
     */
    private OnClickListener onAllTaskPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.ALL.name());
            startActivity(tasklist);
        }
    };

    private OnLongClickListener onAllTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.ALL);
            task.execute();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };


    private OnClickListener onHotlistTaskPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.HOTLIST.name());
            startActivity(tasklist);
        }
    };

    private OnLongClickListener onHotlistTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.HOTLIST);
            task.execute();
            return true;
        }
    };


    private OnClickListener onTodayTaskPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.TODAY.name());
            startActivity(tasklist);
        }
    };

    private OnLongClickListener onTodayTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.TODAY);
            task.execute();
            return true;
        }
    };

    private OnClickListener onStarredTaskPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.STARRED.name());
            // The starred list also gets the STARRED column key set to true in its extras.
            tasklist.putExtra(Task.Column.STARRED.value(), true);
            startActivity(tasklist);
        }
    };

    private OnLongClickListener onStarredTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.STARRED);
            task.execute();
            return true;
        }
    };


    private OnClickListener onInboxTaskPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.INBOX.name());
            startActivity(tasklist);
       }
    };

    private OnLongClickListener onInboxTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.INBOX);
            task.execute();
            return true;
        }
    };


    private OnClickListener onCompletedTaskPress = new OnClickListener() {
         @Override
        public void onClick(View v) {
            Intent tasklist = new Intent(Dashboard.this, TaskList.class);
            tasklist.putExtra("TASKLIST_TYPE", TaskListType.COMPLETED.name());
            startActivity(tasklist);
        }
    };

    private OnLongClickListener onCompletedTaskLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task = new ShareTaskList(Dashboard.this, TaskListType.COMPLETED);
            task.execute();
            return true;
        }
    };

    /**
     * One listener serves five main-page selectors and tells them apart by view id. Any other id
     * throws, so a new selector needs its own case here.
     */
    private OnClickListener onOtherPress = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String listName;
            switch (v.getId()) {
                case R.id.sel_projects:
                    listName = TaskListType.PROJECTS.name();
                    break;
                case R.id.sel_checklists:
                    listName = TaskListType.CHECKLISTS.name();
                    break;
                case R.id.sel_recently_added:
                    listName = TaskListType.RECENTLY_ADDED.name();
                    break;
                case R.id.sel_recently_modified:
                    listName = TaskListType.RECENTLY_MODIFIED.name();
                    break;
                case R.id.sel_active_alarms:
                    listName = TaskListType.ACTIVE_ALARMS.name();
                    break;
                default:
                    throw new IllegalStateException();
            }

            Intent tasklist;
            if (listName == TaskListType.OUTLINE.name()) {
                tasklist = new Intent(Dashboard.this, Outline.class);
            } else {
                tasklist = new Intent(Dashboard.this, TaskList.class);
            }
            tasklist.putExtra("TASKLIST_TYPE", listName);

            // The selector's visible label is passed as the TITLE extra for the list screen.
            String labelValue = ((TextView) v.findViewById(R.id.sel_label)).getText().toString();
            tasklist.putExtra(Task.Column.TITLE.value(), labelValue);

            startActivity(tasklist);
        }
    };

    private OnLongClickListener onOtherLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ShareTaskList task;
            // The label is read before the switch and passed to ShareTaskList along with the list
            // type.
            String labelValue = ((TextView) v.findViewById(R.id.sel_label)).getText().toString();

            switch (v.getId()) {
                case R.id.sel_projects:
                    task = new ShareTaskList(Dashboard.this, TaskListType.PROJECTS, labelValue);
                    task.execute();
                    break;
                case R.id.sel_checklists:
                    task = new ShareTaskList(Dashboard.this, TaskListType.CHECKLISTS, labelValue);
                    task.execute();
                    break;
                case R.id.sel_recently_added:
                    task = new ShareTaskList(Dashboard.this, TaskListType.RECENTLY_ADDED, labelValue);
                    task.execute();
                    break;
                case R.id.sel_recently_modified:
                    task = new ShareTaskList(Dashboard.this, TaskListType.RECENTLY_MODIFIED, labelValue);
                    task.execute();
                    break;
                case R.id.sel_active_alarms:
                    task = new ShareTaskList(Dashboard.this, TaskListType.ACTIVE_ALARMS, labelValue);
                    task.execute();
                    break;
                default:
                    throw new IllegalStateException();
            }

            return true;
        }
    };


    /**
     * Opens the editor for a folder or goal row, or for the add-new row, which enableEditing
     * inflates with id 0. Request code 200 brings the result back to onActivityResult, which
     * rebuilds edit mode.
     */
    private OnClickListener onCustomListEditPress = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Dashboard.this, SelectorEditor.class);

            // The selector's tag is read as the entity id.
            Long itemId = (Long) v.getTag();

            intent.putExtra("ENTITY_ID", (Long) itemId);
            // Entity type, list type and title all depend on mCurrentPage, so this listener only
            // works while a group page is current.
            intent.putExtra("ENTITY_TYPE", getEntityType(mCurrentPage));
            intent.putExtra("HEADER_RES_ID", getEditorTitle());

            startActivityForResult(intent, 200);
        }
    };


    private OnClickListener onCustomListPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Dashboard.this, TaskList.class);
            // Gives FOLDERS or GOALS according to the current page; the ID extra then selects the
            // folder or goal.
            intent.putExtra("TASKLIST_TYPE", getTaskListType().name());

            // get title
            String labelValue = ((TextView) v.findViewById(R.id.sel_label)).getText().toString();
            intent.putExtra(Task.Column.TITLE.value(), labelValue);

            // get ID
            Long groupId = (Long) v.getTag();
            intent.putExtra(Task.Column.ID.value(), groupId);

            startActivity(intent);
        }
    };

    /**
     * Shares the folder or goal list by its numeric id; the tag must be a non-null Long to unbox.
     */
    private OnLongClickListener onCustomListLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // get ID of the folder or goal
            long groupId = (Long) v.getTag();

            ShareTaskList task = new ShareTaskList(Dashboard.this, getTaskListType(), groupId);
            task.execute();

            return true;
        }
    };


    /**
     * Used by the no-folder and no-goal selectors. Instead of an id, it passes the selector's
     * label as the third ShareTaskList argument.
     */
    private OnLongClickListener onNoTypeLongPress = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // get the label of the selector
            String type = ((TextView) v.findViewById(R.id.sel_label)).getText().toString();

            ShareTaskList task = new ShareTaskList(Dashboard.this, getTaskListType(), type);
            task.execute();

            return true;
        }
    };

    /**
     * Manages the click of the edit button (pencil). Toggles the visibility of the list element
     * in the tab.
     */
    private OnClickListener onEditItemPress = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag holds the item's current visibility, as set in buildListGroup; a missing tag
            // counts as visible.
            boolean checked = v.getTag() != null ? (Boolean) v.getTag() : true;

            // The flipped value is stored back so the next tap reverses it again, e.g. visible
            // true becomes false, the DAO hides the item, and the row turns grey.
            checked = !checked; // reverse the value
            v.setTag(checked); // updates the view associated value

            // values are searched always on the first parent ( here the edit is just after the actual group)
            LinearLayout parent = (LinearLayout) v.getParent();

            // The row id lives on the icon's direct parent, not on the icon itself.
            long groupID = (Long) parent.getTag(); // group unique id used by the database

            // Chooses the folder or goal DAO by page. Edit icons are only shown in edit mode,
            // which exists only on those pages.
            BaseDAO dao = getDao(mCurrentPage);
            dao.toggleVisibility(groupID, checked);

            // update the view with the current check status
            folderVisibilityDecorator(v, checked);
        }

    };

    /**
     * Manage the request to delete a folder or a goal.
     */
    private static OnClickListener onDeletePress = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The row layout carrying the id sits three parents above the delete button, so the
            // button must stay at that depth in the row layout.
            ViewGroup rowLayout = (ViewGroup) v.getParent().getParent().getParent();
            long groupId = (Long) rowLayout.getTag(); // group unique id used by the database

            // The button's tag holds the entity type string that DaoFactory uses to pick the DAO;
            // a fresh DAO is created and destroyed on each click.
            GtdBaseDAO tmpDao = DaoFactory.getDaoInstance((String) v.getTag(), v.getContext());

            tmpDao.delete(tmpDao.findById(groupId));
            tmpDao.destroy();

            // The row is hidden rather than removed, so the rest of the list is not rebuilt.
            rowLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public Task getTaskTemplate() {
        return getTaskTemplate(this);
    }


    /**
     * Static so callers outside this activity can build the same default task from any Context.
     * The status and context come from the first id in each active filter (default 0), and the tag
     * comes from the tag filter preference.
     */
    public static Task getTaskTemplate(Context context) {
        Task task = new Task();

        // Reads the named preferences file directly rather than through
        // ApplUtility.getPreferences.
        SharedPreferences appPreferences = context.getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);

        long status = TaskManager.getFirstIdFromFilter(context, 0L, R.string.key_pref_filter_on_status);
        task.setStatus((int) status);

        long contextId = TaskManager.getFirstIdFromFilter(context, 0L, R.string.key_pref_filter_on_contexts);
        task.setContext(contextId);

        String tag = appPreferences.getString(context.getString(R.string.key_pref_filter_on_tags), "");

        task.setTag(tag);

        // Default hide-until value for new tasks; 0 when the preference was never set.
        int hide = appPreferences.getInt(context.getString(R.string.key_pref_task_default_hide_until), 0);
        task.setHide(hide);

        return task;
    }


    @Override
    protected void onResume() {

        Logger.d(TAG, "onResume");

        super.onResume();

        // A pending restart replaces the activity. Returning early skips work on an instance that
        // is finishing.
        if (mIsRestartRequired) {
            forceRestart();
            return;
        }

        // Counters are refreshed on every return so changes made in other screens show up.
        if (onCreateComplete) {
            updateCounters(mCurrentPage);
        }

        GuiHelper.setFilterInfo(this);

    }

    private void forceRestart() {

        // The flag is cleared first so the new instance does not restart again.
        mIsRestartRequired = false;

        Intent i = new Intent(this, Dashboard.class);
        // CLEAR_TASK with NEW_TASK clears the existing task and starts a fresh Dashboard in its
        // place.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);
        this.finish();
        // Zero animations make the swap to the new instance instantaneous.
        overridePendingTransition(0, 0);

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // hide quick add panel
        mQuickTask.hide(findViewById(R.id.newTaskTitle));

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        mTaskDao.destroy();
        // Nulled so that any later updateCounters call hits its null check and does nothing.
        mTaskDao = null;

        mFolderDao.destroy();
        mFolderDao = null;

        // Paired with the registration in onCreate, so the activity is not notified after it is
        // destroyed.
        getContentResolver().unregisterContentObserver(mObserverForRestart);

        super.onDestroy();
    }

    @Override
    public void onQuickAddTaskExecuted() {
        // The new task changes the counts, so the current page's badges are reloaded before the
        // confirmation toast.
        updateCounters(mCurrentPage);
        Toast.makeText(this, R.string.msg_task_added, Toast.LENGTH_SHORT).show();
    }

    @Override
    public OnClickListener getOnDeletePress() {
        return onDeletePress;
    }


    /**
     * Manage the visibility icons on both list.
     *
     * @param v
     * @param isChecked
     */
    private void folderVisibilityDecorator(View v, boolean isChecked) {
        ViewFlipper switcher = (ViewFlipper) ((ViewGroup) v.getParent()).findViewById(R.id.flipper);

        if (isChecked) {
            // On the dark theme, a visible label is white; otherwise it is black.
            if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
                ((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.sel_label)).setTextColor(Color.WHITE);
            } else {
                ((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.sel_label)).setTextColor(Color.BLACK);
            }

            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_90_0));

            switcher.setInAnimation(ListGroupItem.inFromLeftAnimation());
            switcher.setOutAnimation(ListGroupItem.outToRightAnimation());
            switcher.showPrevious();
        } else {
            ((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.sel_label)).setTextColor(Color.GRAY);

            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_0_90));

            switcher.setInAnimation(ListGroupItem.inFromRightAnimation());
            switcher.setOutAnimation(ListGroupItem.outToLeftAnimation());
            switcher.showNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 100: {
                    // Both group pages are rebuilt in normal mode, and then the edit state is
                    // cleared for the page now shown.
                    for (int viewId : VIEW_GROUP_IDS) {
                        disableEditing(viewId, viewId);
                    }
                    setEditing(mCurrentPage, false);
                    break;
                }
                case 200:
                    // Returning from SelectorEditor (request 200) rebuilds edit mode, so an added
                    // or renamed item appears immediately.
                    enableEditing();
                    break;
                case 101:
                case 102:
                case 103: {
                    Intent tasklist = new Intent(Dashboard.this, TaskList.class);
                    tasklist.putExtra("TASKLIST_TYPE", TaskListType.ALL.name());
                    startActivity(tasklist);

                    break;
                }
                case 8000: {
                    // The first recognizer match is placed in the quick-add title field; an empty
                    // or missing list leaves the field unchanged.
                    ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        EditText mNewTaskTitle = (EditText) findViewById(R.id.newTaskTitle);
                        mNewTaskTitle.setText(matches.get(0));
                    }
                    break;
                }
                case 300: {
                    Intent tasklist = new Intent(this, TaskList.class);
                    // Defaults to 0 if the result has no type. Only project and checklist types
                    // open a list; any other type does nothing.
                    int type = data.getIntExtra(Task.Column.TYPE.name(), 0);
                    if (type == TaskType.PROJECT.value()) {
                        tasklist.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
                        tasklist.putExtra(Task.Column.ID.name(), data.getLongExtra(Task.Column.ID.name(), 0));
                        startActivity(tasklist);
                    } else if (type == TaskType.CHECKLIST.value()) {
                        tasklist.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
                        tasklist.putExtra(Task.Column.ID.name(), data.getLongExtra(Task.Column.ID.name(), 0));
                        startActivity(tasklist);
                    }
                    break;
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        // Both items are captured here because setEditButton toggles them later.
        mActionEdit = menu.findItem(R.id.action_edit);
        mActionSave = menu.findItem(R.id.action_exit);

        // Sets the initial button visibility for the restored page and starts outside edit mode.
        setEditing(mCurrentPage, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Edit and save both go through onEditPress, which toggles edit mode, so the two
                // items do the same thing.
                onEditPress.onClick(null);
                return true;
            case R.id.action_exit:
                onEditPress.onClick(null);
                return true;
            case R.id.menu_prefs:
                startActivityForResult(new Intent(this, SettingsActivityCompat.class), 0);
                return true;
            default:
                // Any other menu item is handed to the quick-add panel, whose return value is
                // passed on.
                return mQuickTask.onOptionsItemSelected(item);
        }
    }

    private void updateCounters(int currentPage) {

        Logger.d("Dashboard", String.format("*** updateCounters for position %s ***", currentPage));

        // After onDestroy the DAO is null, so late calls from pending callbacks do nothing.
        if (mTaskDao != null) {

            if (currentPage == FOLDERS_VIEW) {

                final String queryCounter = getString(R.string.Database_folder_counter);
                final String groupByColumn = Task.Column.FOLDER.value();
                // The map is keyed by folder id, with [active, overdue] counts as values. Entry -1
                // feeds the all-tasks selector and entry 0 the no-folder selector.
                Map<Long, Integer[]> folderTaskCounter = loadCounters(queryCounter, groupByColumn);

                setCounterValue(mSel_alltasks_folders.findViewById(R.id.tagLayout), folderTaskCounter.get(-1L));
                setCounterValue(mSel_nofolder.findViewById(R.id.tagLayout), folderTaskCounter.get(0L));

                // set task counters for each folder
                View view = findViewById(getGroupViewId(currentPage));
                List<ListGroupItem> groupItems = mGroupList.get(currentPage);
                // Folders with no entry in the map get null, which setCounterValue treats as zero
                // and hides the badge.
                for (ListGroupItem item : groupItems) {
                    // The add-new row has no counter, so it is skipped.
                    if (item.getSelectorViewId() != R.id.addNewList) { // prevents the counter for addNewList button
                        setCounterValue(item.getCounterView(view).findViewById(R.id.tagLayout), folderTaskCounter.get(item.getListDbId()));
                    }
                }

            } else if (currentPage == MAIN_VIEW) {

                // Each main-page selector has its own DAO query returning [active, overdue].
                Integer[] activeTaskCounter = mTaskDao.getActiveTaskCounter();
                setCounterValue(mSel_alltasks.findViewById(R.id.tagLayout), activeTaskCounter);

                Integer[] hotTaskCounter = mTaskDao.getHotTaskCounter();
                setCounterValue(mSel_hotlist.findViewById(R.id.tagLayout), hotTaskCounter);

                Integer[] todayTaskCounter = mTaskDao.getTodayTaskCounter();
                setCounterValue(mSel_today.findViewById(R.id.tagLayout), todayTaskCounter);

                Integer[] starredTaskCounter = mTaskDao.getStarredTaskCounter();
                setCounterValue(mSel_starred.findViewById(R.id.tagLayout), starredTaskCounter);

                Integer[] inboxTaskCounter = mTaskDao.getInboxTaskCounter();
                setCounterValue(mSel_inbox.findViewById(R.id.tagLayout), inboxTaskCounter);

                Integer[] completedTaskCounter = mTaskDao.getCompletedTaskCounter();
                // Looks up the completed selector's view directly rather than through
                // mSel_completed.
                setCounterValue(findViewById(R.id.sel_completed).findViewById(R.id.tagLayout), completedTaskCounter);

            } else if (currentPage == GOALS_VIEW) {
                final String queryCounter = getString(R.string.Database_goal_counter);
                final String groupByColumn = Task.Column.GOAL.value();
                // Same layout as the folder map, keyed by goal id: -1 is all tasks and 0 is tasks
                // without a goal.
                Map<Long, Integer[]> goalTaskCounter = loadCounters(queryCounter, groupByColumn);

                setCounterValue(mSel_alltasks_goals.findViewById(R.id.tagLayout), goalTaskCounter.get(-1L));
                setCounterValue(mSel_nogoal.findViewById(R.id.tagLayout), goalTaskCounter.get(0L));

                // set task counters for each goal
                View view = findViewById(getGroupViewId(currentPage));
                List<ListGroupItem> groupItems = mGroupList.get(currentPage);
                for (ListGroupItem item : groupItems) {
                    if (item.getSelectorViewId() != R.id.addNewList) { // prevents the counter of addNewList button
                        setCounterValue(item.getCounterView(view).findViewById(R.id.tagLayout), goalTaskCounter.get(item.getListDbId()));
                    }
                }
            }

        }
    }

    /**
     * Set the counters for a selector. Also determines the color of the counter layout.
     */
    private void setCounterValue(final View layout, final Integer[] value) {

        // Index 0 is the active count and index 1 the overdue count. The badge is hidden when the
        // array is null or both counts are zero or less.
        if (value == null || ( value[0].intValue() <= 0 && value[1].intValue() <= 0)) {
            layout.setVisibility(View.GONE);
        } else {
            TextView tagOverdueCounter = (TextView) layout.findViewById(R.id.tagOverdueCounter);

            // An overdue count swaps in the overdue background for the current theme, e.g. {5, 2}
            // shows "5" and "2" on that background, and {0, 3} shows only "3".
            if (value[1].intValue() > 0 ) {

                tagOverdueCounter.setText(value[1].toString());
                tagOverdueCounter.setVisibility(View.VISIBLE);

                if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
                    layout.setBackgroundDrawable(layout.getResources().getDrawable(R.drawable.tag_counter_overdue_dark));
                } else {
                        layout.setBackgroundDrawable(layout.getResources().getDrawable(R.drawable.tag_counter_overdue));
                }

            } else {
                tagOverdueCounter.setVisibility(View.GONE);
            }

            TextView tagCounter = (TextView) layout.findViewById(R.id.tagCounter);
            // The active count is shown on its own only when positive, independently of the
            // overdue count.
            if (value[0].intValue() > 0 ) {
                tagCounter.setText(value[0].toString());
                tagCounter.setVisibility(View.VISIBLE);
            } else {
                tagCounter.setVisibility(View.GONE);
            }

            layout.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Build the list of elements
     *  
     */
    private void buildListGroup(final int editMode, final int currentPage) {

        if (Arrays.binarySearch(VIEW_GROUP_IDS, currentPage) < 0) {
            return;
        }

        LinearLayout groupOfLists = (LinearLayout) findViewById(getGroupViewId(currentPage));

        List<? extends ColoredModel> colored;

        // Edit mode lists every item so hidden ones can be shown again; normal mode lists only
        // visible items.
        if (editMode > 0) {
            colored = getDao(currentPage).findAll();
        } else {
            colored = getDao(currentPage).findAllVisible();
        }

        // Only shows the container here; hiding it when nothing is left is done by disableEditing.
        if (editMode > 0 || !colored.isEmpty()) {
            groupOfLists.setVisibility(View.VISIBLE);
        }

        if (!colored.isEmpty()) {
            int viewOrder;

            int rowsCount = colored.size();

            for (int count = 0; count < rowsCount; count++) {
                // With 3 folders in edit mode, the rows get orders 1, 2 and 3 out of a total of 4,
                // after the add-new row at 0.
                viewOrder = count + editMode;
                int groupItemsCount = rowsCount + editMode;

                ListGroupItem item = ListGroupItem.inflateListGroupItem(this, getEntityType(currentPage), colored.get(count).getId(), getGroupViewId(currentPage), viewOrder, groupItemsCount, false);
                if (currentPage == GOALS_VIEW) {
                    item.getLabelView(groupOfLists).setText(colored.get(count).getTitle());
                } else {
                    item.getLabelView(groupOfLists).setText(colored.get(count).getTitle());
                }

                item.getEditIconView(groupOfLists).setOnClickListener(onEditItemPress);
                // The item's stored visibility is kept on the edit icon for onEditItemPress to
                // flip.
                item.getEditIconView(groupOfLists).setTag(colored.get(count).isVisible());
                // In edit mode a tap opens the editor; otherwise it opens the list, and a long
                // press shares it.
                if (editMode > 0) {
                    item.getEditIconView(groupOfLists).setVisibility(View.VISIBLE);
                    item.getSelectorView(groupOfLists).setOnClickListener(onCustomListEditPress);
                } else {
                    item.getSelectorView(groupOfLists).setOnClickListener(onCustomListPress);
                    item.getSelectorView(groupOfLists).setOnLongClickListener(onCustomListLongPress);
                }

                // Only folder rows are colored; goal rows keep their default icon.
                if ( currentPage != GOALS_VIEW ) {
                    item.getIconView(groupOfLists).setColor(colored.get(count).getColor());
                }

                // Hidden items in edit mode start greyed out and flipped, matching their false
                // tag.
                if (editMode > 0 && !colored.get(count).isVisible()) {
                    folderVisibilityDecorator(item.getEditIconView(groupOfLists), false);
                }

                mGroupList.get(currentPage).add(item);
            }
        }
    }

    /**
     * Show the plus icons. This is related to the current pager page
     */
    private void enableEditing() {

        if (Arrays.binarySearch(VIEW_GROUP_IDS, mCurrentPage) < 0) {
            return;
        }

        int viewId = getGroupViewId(mCurrentPage);

        // This is the number of folders or goals on this page, hidden ones included.
        final int groupItemsCount = getDao(mCurrentPage).findAll().size();
        /*
         * adds the new list button to mGroupList list
		 */

        final LinearLayout groupOfList = (LinearLayout) findViewById(getGroupViewId(mCurrentPage));
        if (groupOfList != null) {
            // Existing rows and their list entries are cleared first; without that, rebuilding
            // would add each row twice.
            groupOfList.removeAllViews();

            mGroupList.put(mCurrentPage, new ArrayList<ListGroupItem>());

            // Inflated with id 0 at position 0, and the total is set to items plus one, e.g. 3
            // folders give a total of 4.
            ListGroupItem addNewList = ListGroupItem.inflateListGroupItem(this, getEntityType(mCurrentPage), 0, viewId, 0, groupItemsCount + 1, true);
            addNewList.getSelectorView(groupOfList).setOnClickListener(onCustomListEditPress);
            addNewList.getLabelView(groupOfList).setText(getButtonNewLabel());

            mGroupList.get(mCurrentPage).add(addNewList);
            buildListGroup(1, mCurrentPage);
        }

        // Switches the buttons to save and sets the editing flag even if the container was not
        // found.
        setEditing(mCurrentPage, true);
    }

    /**
     * Remove the rows into the "add list" set
     *  
     * @param pageFrom
     */
    private void disableEditing(final int currentPage, final int pageFrom) {

        if (Arrays.binarySearch(VIEW_GROUP_IDS, currentPage) < 0) {
            return;
        }

        final LinearLayout groupOfList = (LinearLayout) findViewById(getGroupViewId(currentPage));
        if (groupOfList != null) {
            groupOfList.removeAllViews();
            mGroupList.put(currentPage, new ArrayList<ListGroupItem>());
            buildListGroup(0, currentPage);

            // If no visible items remain, the whole container is hidden.
            if (mGroupList.get(currentPage).isEmpty()) {
                groupOfList.setVisibility(View.GONE);
            }
        }

        setEditing(pageFrom, false);
    }

    /**
     * Callback method from FilterIF
     */
    @Override
    public void onFilterRemoved() {
        // Counters depend on the active filters, so they are reloaded when one is removed.
        updateCounters(mCurrentPage);
    }

    // -------------------------------------- TAB VIEWS -------------------------------------- //

    /**
     * Prepares the list element inside the tab selected by index.
     * <p/>
     * At each creation all the view are assigned to the selector.
     */
    private class DashboardPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FOLDERS_VIEW:
                    return getString(R.string.folders);
                case MAIN_VIEW:
                    return getString(R.string.main);
                case GOALS_VIEW:
                    return getString(R.string.goals);
                case DUEDATE_VIEW:
                    return getString(R.string.duedate);
                case PRIORITY_VIEW:
                    return getString(R.string.priority);
                default:
                    return "n/a";
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getCount() {
            return PAGER_VIEWS_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int viewLayout = getLayoutId(position);

            LayoutInflater li = LayoutInflater.from(Dashboard.this);
            View rowView = li.inflate(viewLayout, null);

            // The page must be attached before setListeners, because the activity's findViewById
            // only finds views in the attached hierarchy.
            container.addView(rowView);

            setListeners(position);

            /* prepares the list of elements inside the tab */
            if (Arrays.binarySearch(VIEW_GROUP_IDS, position) >= 0) {
                // A fresh list is put before buildListGroup appends rows, so re-instantiating a
                // page does not keep stale items.
                mGroupList.put(position, new ArrayList<ListGroupItem>());
                buildListGroup(0, position);
            }

            onCreateComplete = true;

            updateCounters(position);

            // The page's root view is also its key object, which is why isViewFromObject compares
            // by identity.
            return rowView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the pager keeps no state of its own across recreation.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }
    }

    // ---------- help access method by index

    private BaseDAO getDao(int view) {
        BaseDAO tmp;
        switch (view) {
            case FOLDERS_VIEW:
                tmp = mFolderDao;
                break;
            case GOALS_VIEW:
                tmp = mGoalDao;
                break;
            case DUEDATE_VIEW:
                tmp = null;
                break;
            case PRIORITY_VIEW:
                tmp = null;
                break;
            default:
                throw new IllegalStateException();
        }
        return tmp;
    }

    private int getLayoutId(int view) {
        int layoutId;

        switch (view) {
            case FOLDERS_VIEW:
                layoutId = R.layout.folder_list;
                break;
            case MAIN_VIEW:
                layoutId = R.layout.main_body;
                break;
            case GOALS_VIEW:
                layoutId = R.layout.goal_list;
                break;
            default:
                throw new IllegalStateException();
        }

        return layoutId;
    }

    /**
     * Returns the id of the container that holds the folder or goal rows on that page.
     */
    private int getGroupViewId(int view) {
        int id;

        switch (view) {
            case FOLDERS_VIEW:
                id = R.id.groupOfLists;
                break;
            case GOALS_VIEW:
                id = R.id.groupOfGoals;
                break;
            default:
                throw new IllegalStateException();
        }

        return id;
    }

    /**
     * Gives the editor's header string for the current page; it throws outside the group pages,
     * like the other lookups that switch on mCurrentPage.
     */
    private int getEditorTitle() {
        int id;

        switch (mCurrentPage) {
            case FOLDERS_VIEW:
                id = R.string.editFolder;
                break;
            case GOALS_VIEW:
                id = R.string.editGoal;
                break;
            default:
                throw new IllegalStateException();
        }

        return id;
    }

    private int getButtonNewLabel() {
        int id;

        switch (mCurrentPage) {
            case FOLDERS_VIEW:
                id = R.string.btn_new_folder;
                break;
            case GOALS_VIEW:
                id = R.string.btn_new_goal;
                break;
            default:
                throw new IllegalStateException();
        }

        return id;
    }


    /**
     * This string is passed both to ListGroupItem and, as ENTITY_TYPE, to SelectorEditor.
     */
    private String getEntityType(int view) {
        String entity;

        switch (view) {
            case FOLDERS_VIEW:
                entity = "folder";
                break;
            case GOALS_VIEW:
                entity = "goal";
                break;
            default:
                throw new IllegalStateException();
        }

        return entity;
    }

    private TaskListType getTaskListType() {
        TaskListType type;

        switch (mCurrentPage) {
            case FOLDERS_VIEW:
                type = TaskListType.FOLDERS;
                break;
            case GOALS_VIEW:
                type = TaskListType.GOALS;
                break;
            default:
                throw new IllegalStateException();
        }

        return type;
    }

    /**
     * @return Map <folder key(long) , array of 2 integers with, [0] active count, [1] overdue count>
     */
    private Map<Long, Integer[]> loadCounters(String queryCounter, String groupByColumn) {
        // Delegates to the task DAO, which runs the counter query and groups the results by the
        // given column.
        return mTaskDao.loadCounters(queryCounter, groupByColumn);
    }

    /**
     * Buttons are updated before the flag.
     */
    private void setEditing(final int page, final boolean value) {
        setEditButton(page, value);
        editing = value;
    }

    private void setEditButton(final int currentPage, final boolean value) {
        // In edit mode only save is shown. Otherwise the pencil is shown on group pages, and both
        // buttons are hidden on the main page.
        if (value) {
            mActionEdit.setVisible(false);
            mActionSave.setVisible(true);
        } else {
            if (Arrays.binarySearch(VIEW_GROUP_IDS, currentPage) < 0) {
                mActionEdit.setVisible(false);
                mActionSave.setVisible(false);
            } else {
                mActionEdit.setVisible(true);
                mActionSave.setVisible(false);
            }
        }
    }

    /**
     * Provide an expanded listener on each selector
     * The folder don't have a listener. Instead the checkbox on the right manage the click event.
     */
    private void setListeners(int page) {

        switch (page) {
            case FOLDERS_VIEW:

                mSel_alltasks_folders = findViewById(R.id.sel_alltasks_folders);
                mSel_nofolder = findViewById(R.id.sel_nofolder);

                mSel_alltasks_folders.setOnClickListener(onAllTaskPress);
                mSel_alltasks_folders.setOnLongClickListener(onAllTaskLongPress);
                mSel_nofolder.setOnClickListener(onCustomListPress);
                mSel_nofolder.setOnLongClickListener(onNoTypeLongPress);
                break;

            case MAIN_VIEW:

                mSel_alltasks = findViewById(R.id.sel_alltasks);
                mSel_hotlist = findViewById(R.id.sel_hotlist);
                mSel_today = findViewById(R.id.sel_today);
                mSel_starred = findViewById(R.id.sel_starred);
                mSel_inbox = findViewById(R.id.sel_inbox);
                mSel_completed = findViewById(R.id.sel_completed);
                mSel_projects = findViewById(R.id.sel_projects);
                mSel_checklists = findViewById(R.id.sel_checklists);
                mSel_recently_added = findViewById(R.id.sel_recently_added);
                mSel_recently_modified = findViewById(R.id.sel_recently_modified);
                mSel_active_alarms = findViewById(R.id.sel_active_alarms);

                mSel_alltasks.setOnClickListener(onAllTaskPress);
                mSel_alltasks.setOnLongClickListener(onAllTaskLongPress);
                mSel_hotlist.setOnClickListener(onHotlistTaskPress);
                mSel_hotlist.setOnLongClickListener(onHotlistTaskLongPress);
                mSel_today.setOnClickListener(onTodayTaskPress);
                mSel_today.setOnLongClickListener(onTodayTaskLongPress);
                mSel_starred.setOnClickListener(onStarredTaskPress);
                mSel_starred.setOnLongClickListener(onStarredTaskLongPress);
                mSel_inbox.setOnClickListener(onInboxTaskPress);
                mSel_inbox.setOnLongClickListener(onInboxTaskLongPress);
                mSel_completed.setOnClickListener(onCompletedTaskPress);
                mSel_completed.setOnLongClickListener(onCompletedTaskLongPress);
                // Projects, checklists, alarms and recent lists share one pair of listeners that
                // switch on the view id.
                mSel_projects.setOnClickListener(onOtherPress);
                mSel_projects.setOnLongClickListener(onOtherLongPress);
                mSel_checklists.setOnClickListener(onOtherPress);
                mSel_checklists.setOnLongClickListener(onOtherLongPress);
                mSel_active_alarms.setOnClickListener(onOtherPress);
                mSel_active_alarms.setOnLongClickListener(onOtherLongPress);
                mSel_recently_added.setOnClickListener(onOtherPress);
                mSel_recently_added.setOnLongClickListener(onOtherLongPress);
                mSel_recently_modified.setOnClickListener(onOtherPress);
                mSel_recently_modified.setOnLongClickListener(onOtherLongPress);

                break;


            case GOALS_VIEW:
                mSel_alltasks_goals = findViewById(R.id.sel_alltasks_goals);
                mSel_nogoal = findViewById(R.id.sel_nogoal);

                // Reuses the ALL listeners, so this selector opens and shares the same full list
                // as the main page.
                mSel_alltasks_goals.setOnClickListener(onAllTaskPress);
                mSel_alltasks_goals.setOnLongClickListener(onAllTaskLongPress);

                mSel_nogoal.setOnClickListener(onCustomListPress);
                mSel_nogoal.setOnLongClickListener(onNoTypeLongPress);
                break;

            default:
                // The pager only asks for the three known positions, so any other value is an
                // error.
                throw new IllegalStateException();
        }
    }

}
