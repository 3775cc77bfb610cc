/*
 * Runs a task search from a search intent, or opens the task picked from a search suggestion, and
 * shows the matches in a RecyclerView backed by a DAO cursor. handleIntent either resolves a
 * suggestion's id to a Task, routes it through handleView, records it and finishes, or closes the
 * previous cursor, runs the search and builds a fresh adapter and overview helper. The cursor,
 * adapter and DAO are shared by the click handlers, the long-click menu and requery. A long-click
 * menu index is mapped back to a string id by rebuilding the same list with createContextMenu.
 * Slow binding is enabled between onStart and onStop, and the scroll state toggles the adapter's
 * busy flag.
 */
package com.dg.gtd.android.search;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.TaskDetail;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.activity.helper.TaskOverviewHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.activity.interf.RequeryIF;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.command.ShareTask;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;
import com.dg.gtd.md.AbstractTaskListAdapter;
import com.dg.gtd.md.DividerItemDecoration;
import com.dg.gtd.md.TaskListAdapter;

import java.util.ArrayList;
import java.util.List;

public class Search extends AbstractFragmentActivity implements AbstractTaskListAdapter.Callback, RequeryIF, OnCompleteCascade
{
	static final String TAG = Search.class.getSimpleName();

	private TaskDAOImpl mDao;
	private AbstractTaskListAdapter mAdapter;
	/**
	 * Position of the row the context action was picked on, set in onContextItemSelected before
	 * the cursor is read.
	 */
	private int mPosition;
	/**
	 * Search result cursor owned by this activity: closed before a new search replaces it and in
	 * onDestroy, and refreshed in place by requery and toggled.
	 */
	private Cursor mCursor;
	/**
	 * Shared counter handed to every slowBind call made when scrolling stops.
	 */
	private TaskManager.SlowCounter mSlowCounter = new TaskManager.SlowCounter();
	private TaskOverviewHelper mTaskOverviewHelper;
    private RecyclerView mRecyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.search);
        RecyclerView recyclerView = findViewById(R.id.item_list);
        // Must run before handleIntent, which sets the adapter on mRecyclerView stored here.
        setupRecyclerView(recyclerView);
		// Typing while this activity has focus starts a local search, which arrives again through
		// onNewIntent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		// The DAO must exist before handleIntent, which queries it.
		mDao = new TaskDAOImpl(this);
		handleIntent(getIntent());
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        // start slow bindings
        TaskOverviewHelper.enableSlowBind();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // stop slow bindings
        TaskOverviewHelper.disableSlowBind();
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        boolean isDarkTheme = GuiHelper.isDarkTheme(this);
        // The divider drawable follows the current theme, dark or light.
        Drawable divider = isDarkTheme ? ContextCompat.getDrawable(this, R.drawable.divider_recycler_view_dark) : ContextCompat.getDrawable(this, R.drawable.divider_recycler_view_light);
        recyclerView.addItemDecoration(new DividerItemDecoration(divider));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy)
            {
            }

            @Override
            public void onScrollStateChanged(final RecyclerView view, final int newState)
            {
                // 0, 1 and 2 are RecyclerView's idle, dragging and settling states. While the list
                // moves the adapter is marked busy. Once it is idle the visible rows get their
                // slow bindings.
                switch (newState)
                {
                    case 0:
                        // stop exclude pool
                        mAdapter.mBusy = false;
                        TaskOverviewHelper.slowBind(view, mAdapter, mDao, mSlowCounter, mTaskOverviewHelper, true);
                        break;
                    case 1:
                    case 2:
                        // start exclude pool
                        mAdapter.mBusy = true;
                        break;
                }
            }
        });
        // Kept for handleIntent, which attaches each new adapter, and for onItemClick, which looks
        // up view holders.
        mRecyclerView = recyclerView;
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		Logger.d(TAG, "onNewIntent");
		// Replaces the stored intent so getIntent reflects the latest search, not the one that
		// created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		String query = intent.getStringExtra(SearchManager.QUERY);
		// A VIEW action without a QUERY extra is a click on a search suggestion. The data URI's
		// last path segment is parsed as the numeric task id.
		if (Intent.ACTION_VIEW.equals(intent.getAction() ) && query == null)
		{
			// handle click on a search suggestion
			String id = intent.getData().getLastPathSegment().toLowerCase();
			Task task = mDao.findById(Long.parseLong(id) );
			if (task != null)
			{
				handleView(task);
				// Records the chosen task's title as a recent query, with its note converted from
				// HTML to plain text as the second line.
				registerQuery(task.getTitle(), GuiHelper.fromHtml(this, task.getNote(), false).toString());
			}
			// The activity finishes whether or not the task was found, so only the opened screen
			// remains.
			finish();
			return;
		}
		// The old cursor is closed before the new search result and adapter replace it.
		if (mCursor != null)
		{
			mCursor.close();
		}
		mCursor = mDao.search(query);
		mAdapter = new TaskListAdapter(this, mCursor, mDao, TaskListType.SEARCH, false);
		mTaskOverviewHelper = new TaskOverviewHelper(this, mDao, TaskListType.SEARCH);
		mAdapter.setCallback(this);
		mRecyclerView.setAdapter(mAdapter);
		// Stores the typed query in the recent suggestions shown by the search UI.
		registerQuery(query, null);
	}

	public void onItemClick(int pos)
	{
		// The task comes from the bound view holder rather than the cursor, so the clicked
		// position has to be laid out on screen.
		AbstractTaskListAdapter.ViewHolder holder = (AbstractTaskListAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(pos);
		Task task = holder.mItem;
		handleView(task);
		registerQuery(task.getTitle(), GuiHelper.fromHtml(this, task.getNote(), false).toString());
	}

	public void onItemLongClick(int position)
	{
		// Long clicks are ignored while the adapter is in a bulk update.
		if (mAdapter.isBulkUpdating())
			return;

		StringAdapter adapter = new StringAdapter(this, android.R.layout.simple_list_item_1);
		// The dialog rows follow createContextMenu's order, and onContextItemSelected rebuilds
		// that list to turn the row index back into a string id.
		for (Integer resId : createContextMenu(position))
		{
			adapter.add(getString(resId));
		}

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.wheel)
				.setTitle(R.string.menu_operations)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				})
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						onContextItemSelected(position, id);
					}
				})
				.create()
				.show();
	}

	private void registerQuery(String query, String extraData)
	{
		// Mode 3 combines the query mode and the two-line mode, so extraData appears as a second
		// line. The authority and mode must match the suggestions provider's own settings.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.dg.gtd.android.search.SearchProvider", 3);
		suggestions.saveRecentQuery(query, extraData);
	}

	private void handleView(Task task)
	{
		// Projects and checklists open TaskList with their own id, keyed by the ID constant's
		// name.
		if (task.getType() == TaskType.PROJECT.value())
		{
			Logger.d(TAG, "taskId:" + task.getId());
			Intent intent = new Intent(this, TaskList.class);
			intent.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
			intent.putExtra(Task.Column.ID.name(), task.getId());
			startActivity(intent);
		}
		else if (task.getType() == TaskType.CHECKLIST.value())
		{
			Logger.d(TAG, "taskId:" + task.getId());
			Intent intent = new Intent(this, TaskList.class);
			intent.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
			intent.putExtra(Task.Column.ID.name(), task.getId());
			startActivity(intent);
		}
		else
		{
			// are we inside a checklist?
			Task parent = mDao.findById(task.getParent());
			if (parent != null && parent.getType() == TaskType.CHECKLIST.value())
			{
				// Opens the parent checklist and passes the task's id as INVOKE_CHILD.
				Intent intent = new Intent(this, TaskList.class);
				intent.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
				intent.putExtra(Task.Column.ID.name(), parent.getId());
				intent.putExtra("INVOKE_CHILD", task.getId());
				startActivity(intent);
			}
			else
			{
				// Checklist items without a checklist parent open in TaskDetail. Any other task
				// opens in TaskDetailExt with WIDGET_CLICK set. Both are keyed by the column
				// value.
				if (task.getType() == TaskType.CHECKLISTITEM.value())
				{
					Intent intent = new Intent(this, TaskDetail.class);
					intent.putExtra(Task.Column.ID.value(), task.getId());
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(this, TaskDetailExt.class);
					intent.putExtra(Task.Column.ID.value(), task.getId());
					intent.putExtra("WIDGET_CLICK", true);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The cursor is closed and the DAO released before the superclass tears down the activity.
		if (mCursor != null)
		{
			mCursor.close();
		}
		mDao.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested()
	{
		Logger.d(TAG, "onSearchRequested");
		return super.onSearchRequested();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_search_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_clear_recent_query:
				// Asks for confirmation first. The history is cleared through a
				// SearchRecentSuggestions with the same authority and mode as registerQuery.
				new AlertDialog.Builder(this)
						.setTitle(R.string.menu_clear_recent_query)
						.setMessage(R.string.msg_clear_search_history)
						.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Search.this,
										"com.dg.gtd.android.search.SearchProvider", 3);
								suggestions.clearHistory();
								dialog.dismiss();
							}
						})
						.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				break;
		}
		// Returns true for any item, handled or not.
		return true;
	}

	private List<Integer> createContextMenu(int position)
	{
		List<Integer> items = new ArrayList<>();
		items.add(R.string.menu_share);
		items.add(R.string.create_shortcut);
		items.add(R.string.menu_clone);
		items.add(R.string.menu_delete);
		items.add(R.string.menu_switch_to_project);
		items.add(R.string.menu_edit_title);
		items.add(R.string.menu_edit_note);
		items.add(R.string.menu_edit_due_date);
		items.add(R.string.menu_edit_due_time);
		items.add(R.string.menu_edit_reminder);
		// Adapter items are cursors positioned at the row, so the task is rebuilt from the cursor
		// at this position.
		Cursor c = (Cursor) mAdapter.getItem(position);
		Task task = mDao.toModel(c);
        if (task.getType() == TaskType.CHECKLISTITEM.value())
        {
            // Checklist items drop the due date, due time and reminder entries. For example, a
            // checklist item that fails the featured-with-parent test keeps 10 - 3 - 1 = 6
            // entries.
            items.remove(Integer.valueOf(R.string.menu_edit_due_date));
            items.remove(Integer.valueOf(R.string.menu_edit_due_time));
            items.remove(Integer.valueOf(R.string.menu_edit_reminder));
        }
        // only featured tasks with a parent can switch to project
        if (TaskType.isFeatured(task.getType()) && task.getParent() != 0)
            return items;
		items.remove(Integer.valueOf(R.string.menu_switch_to_project));
		return items;
	}

	public void onContextItemSelected(int position, int itemNo)
	{
		// itemNo is the dialog row index. It resolves correctly only while the task at this
		// position yields the same list the dialog was built from.
		int itemTitle = createContextMenu(position).get(itemNo).intValue();
		mPosition = position;

		Intent intent;
		Cursor c = (Cursor) mAdapter.getItem(mPosition);
		Task task = mDao.toModel(c);

		// The default intent opens the screen class for the task type with the task id from the
		// cursor.
		intent = new Intent(this, TaskManager.getClass(task.getType()));
		intent.putExtra(Task.Column.ID.value(), c.getLong(c.getColumnIndex(Task.Column.ID.value()) ) );
		// used by cursor navigation
		intent.putExtra("nav_cursor_count", c.getCount());
		intent.putExtra("nav_cursor_pos", mPosition);
		switch (itemTitle)
		{
			// Each edit entry opens the task screen with REQ_CODE naming the field button to act
			// on, under request code 110.
			case R.string.menu_edit_title:
				intent.putExtra("REQ_CODE", R.id.btn_title);
				startActivityForResult(intent, 110);
				break;
			case R.string.menu_edit_note:
				intent.putExtra("REQ_CODE", R.id.btn_note);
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
			case R.string.menu_edit_reminder:
				intent.putExtra("REQ_CODE", R.id.btn_reminder);
				startActivityForResult(intent, 110);
				break;
			case R.string.menu_delete:
                // Checklist items are deleted through a confirmation dialog here. Other tasks go
                // to their screen with REQ_CODE 199 and request code 199.
                if (task.getType() == TaskType.CHECKLISTITEM.value())
                {
                    GuiHelper.createDialogDelete(this, mDao, task).show();
                }
                else
                {
                    intent.putExtra("REQ_CODE", 199);
                    startActivityForResult(intent, 199);
                }
				break;
			case R.string.menu_switch_to_project:
				// switch displayed the list to project
				intent = new Intent(Search.this, TaskList.class);
				intent.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
				intent.putExtra(Task.Column.ID.name(), task.getParent());
				startActivityForResult(intent, 110);
				break;
			case R.string.menu_clone:
				// The confirmation text depends on the type: project, checklist or plain task.
				String msg = task.getType() == TaskType.PROJECT.value() ? getString(R.string.msg_clone_project, task.getTitle()) :
						task.getType() == TaskType.CHECKLIST.value() ? getString(R.string.msg_clone_checklist, task.getTitle()) :
								getString(R.string.msg_clone_task, task.getTitle());
				new AlertDialog.Builder(Search.this)
						.setTitle(R.string.msg_clone)
						.setMessage(msg)
						.setIcon(R.drawable.ic_warning)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								TaskDAOImpl taskDao = mDao;
								TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(Search.this);
								// Clones with a new note DAO, then refreshes the result cursor so
								// the copy can appear.
								TaskManager.cloneTask(getApplicationContext(), taskDao, noteDao, task, true);
								dialog.dismiss();
								requery();
							}
						})
						.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						})
						.create().show();
				break;
			case R.string.create_shortcut:
				// The shortcut target is chosen like handleView: project and checklist lists, or
				// the type's screen for other tasks.
				if (task.getType() == TaskType.PROJECT.value())
				{
					Intent internal = new Intent(Search.this, TaskList.class);
					internal.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
					internal.putExtra(Task.Column.ID.name(), task.getId());
					intent = internal;
				}
				else if (task.getType() == TaskType.CHECKLIST.value())
				{
					Intent internal = new Intent(Search.this, TaskList.class);
					internal.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
					internal.putExtra(Task.Column.ID.name(), task.getId());
					intent = internal;
				}
				else
				{
					Intent internal = new Intent(Search.this, TaskManager.getClass(task.getType()));
					internal.putExtra(Task.Column.ID.value(), task.getId());
					intent = internal;
				}
				// The MAIN action and CLEAR_TOP let the shortcut launch the target directly, and
				// WIDGET_CLICK makes it behave as if invoked from outside.
				intent.setAction("android.intent.action.MAIN");
				// let it invoke and set click
				intent.putExtra("WIDGET_CLICK", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				IntentUtility.createShortcut(this, R.drawable.shortcut_icon, intent, task.getTitle());
				break;
			case R.string.menu_share:
				// Sharing runs through the ShareTask command, built with this activity and the
				// task.
				new ShareTask(this, task).execute();
				break;
			default:
				// Any other entry opens the default task screen under request code 110.
				startActivityForResult(intent, 110);
				break;
		}
	}

	@Override
	public void toggleBulkOperations(int id)
	{
	}

	@Override
	public void toggled(Long taskId, Long parentId)
	{
		// A cascaded completion refreshes the whole cursor, whatever the task and parent ids.
		mCursor.requery();
	}

	@Override
	public void requery()
	{
		mCursor.requery();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every returned result refreshes the list, whatever the request or result code, because
		// the other screen may have edited, deleted or moved the task.
		requery();
	}
}
