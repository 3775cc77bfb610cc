/*
 * Shows one task for viewing and editing, either loaded by id through TaskDAOImpl or built as a
 * new task from a template, shared text or intent extras. Edits come back from child activities
 * (title, note, notes list, properties, settings) and from move dialogs. Each edit updates mTask
 * and sets mChanged, and the back-press callback later persists mTask against the mTaskBak
 * snapshot. Completion and deletion go through TaskManager at once instead of waiting for that
 * save. An optional sliding navigation bar closes itself on a background timer and hands a
 * "nav_goto" view id back to the caller.
 */
package com.dg.gtd.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.android.common.MyLinkify;
import com.dg.android.common.StringUtils;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.notebook.RichTextEditorActivity;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskMoveOption;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * this class manages
 * task details from a mobile device
 * 
 */
public class TaskDetail extends AbstractFragmentActivity implements
		View.OnClickListener, OnCompleteCascade {

	/**
	 * Log tag shared by every Logger call in this activity.
	 */
	static final String TAG = "TaskDetail";

	/**
	 * Request codes for child activities and for the "REQ_CODE" launch extra. REQ_CODE_EDIT and
	 * REQ_CODE_DELETE are read in onCreate; PREF, INFO and NOTES are matched in onActivityResult.
	 */
	public static final int REQ_CODE_EDIT = 110;
	public static final int REQ_CODE_DATE = 121;
    public static final int REQ_CODE_DELETE = 199;
	public static final int REQ_CODE_TYPE = 120;
	public static final int REQ_CODE_PREF = 130;
	public static final int REQ_CODE_NOTES = 140;
    public static final int REQ_CODE_INFO = 150;
    public static final int REQ_CODE_CONTACT = 160;
	public static final int REQ_CODE_RETURN_CALL = 161;
    /**
     * Dialog id for the empty-title warning; the delete confirmation uses the separate literal id
     * 1000.
     */
    private static final int DIALOG_EMPTY_TITLE = 0;

	/**
	 * The task being edited; every handler reads and mutates this instance.
	 */
	protected Task mTask;
	/**
	 * Snapshot of the task as it was when the screen opened, passed to
	 * TaskManager.persistTaskChange together with mTask on save.
	 */
	protected Task mTaskBak;
	/**
	 * The launching intent; it is reused as the result intent, so extras put on it (id, type,
	 * nav_goto) travel back to the caller.
	 */
	protected Intent mIntent;
	protected Task mParentTask;
	protected TaskDAOImpl mDao;
	protected String mTimePattern;
	protected String mDateShortPattern;
	protected String mDateLongPattern;
	protected TextView mParent;
	protected TextView mParentLabel;
    private TextView mBreadcrumb;
	protected boolean h24;
	/**
	 * Set by any edit; the back callback saves only when this is true.
	 */
	protected boolean mChanged;

	private ImageView mBtnCompletedIcon;
	private TextView mNote;
	private int mMaxlines;
	protected boolean mUseAdditionalNotes;
	/**
	 * Id of the last dialog created or prepared through the managed-dialog callbacks.
	 */
	protected int mDialogId;
	private boolean mNavigationToolbar;
	private boolean mShowNavBar;
	private int mNavBarDelay;
	private TextView mAdditionalNoteCounter;
    private SlidingDrawer mTaskFooterSwitcher;
	private Animation mAnimationUp;
	private TextView mTitle;
	private Handler mThreadHandler;
	/**
	 * Background thread that sleeps and then closes the navigation drawer; at most one runs,
	 * because each new start first interrupts the previous one.
	 */
	private Thread mCollapseThread;
    private boolean mShowBreadcrumb;

    /**
     * Instance used for setTitle/setNote, which report whether the value actually changed.
     */
    protected TaskManager mTaskManager = new TaskManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The outer layout must be in place before setDetailsContentView inflates the detail body
        // into its R.id.main container.
        setContentView(R.layout.activity_task_item_detail);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setTitle(R.string.header_title);

		// mIntent must be assigned before setLocalViewAttribute and setPrefs, because both read
		// navigation extras from it.
		mIntent = getIntent();
		mThreadHandler = new Handler();
		mShowNavBar = mIntent.getBooleanExtra("nav_show_navbar",
				false);

		Logger.d(TAG, "onCreate");

		// Order matters: views are bound before prefs are read, and prefs (for example
		// mShowBreadcrumb) must be loaded before parentLookup runs inside getTaskTemplate or
		// furtherSettings.
		setDetailsContentView();
		setLocalViewAttribute();
		setPrefs();

		mDao = new TaskDAOImpl(this);

		// An id of 0 (no extra) means a new task; any other value is looked up in the database.
		long id = mIntent.getLongExtra(Task.Column.ID.value(), 0);

		if (id == 0) {
			mTaskBak = new Task();
			mTask = getTaskTemplate();

			// Text shared from another app arrives as SUBJECT/TEXT and takes priority over the
			// TITLE and DUE_DATE extras.
			String subject = mIntent.getStringExtra(Intent.EXTRA_SUBJECT);
			String text = mIntent.getStringExtra(Intent.EXTRA_TEXT);

			if (StringUtils.isNotEmpty(subject)
					|| StringUtils.isNotEmpty(text)) {
				// Without a subject, a title is cut from the text at whichever comes first, a
				// period or a newline. "Buy milk. Then eggs\nmore" has "." at 8 and "\n" at 19, so
				// the title is "Buy milk...". "Hello\nworld." has "." at 11 and "\n" at 5, so it
				// becomes "Hello...".
				if (StringUtils.isEmpty(subject)) {
					int idx;
					if (text.indexOf(".") >= 0) {
						idx = text.indexOf(".");
					} else {
						idx = text.indexOf("\n");
					}
					int i2 = text.indexOf("\n");
					if (!(idx < 0 && i2 < 0)) { // at least one found
						if (idx < 0 || (i2 >= 0 && idx >= i2)) {
							idx = i2;
						}
					}
					// With neither a period nor a newline, the text is cut at 30 characters: a
					// 45-character text gives its first 30 characters plus "...", and a
					// 12-character text keeps all 12. Text that starts with "." yields just "...".
					if (idx < 0)
						idx = (text.length() > 30) ? 30 : text.length();
					subject = text.substring(0, idx) + "...";
				}

				if (StringUtils.isNotEmpty(subject)) {
					mTask.setTitle(subject);
				}

				if (StringUtils.isNotEmpty(text)) {
					mTask.setNote(text);
				}

				// Shared content counts as an edit, so backing out saves the new task.
				mChanged = true;

			} else {
				Long due = mIntent.getLongExtra(Task.Column.DUE_DATE.value(), 0);
				if (due != null && due > 0) {
					mTask.setDueDate(due);
				}
				String title = mIntent.getStringExtra(Task.Column.TITLE.value());
				if (title != null && title.trim().length() > 0) {
					mTask.setTitle(title.trim());
					mChanged = true;
				} else {
					// A new task with no title opens the title editor at once, unless the caller
					// asks to skip that step.
					if (!mIntent.getBooleanExtra("flag_skip_task_type_choice", false)) {
						addTaskFromHeaderButtons();
					}
				}
			}

			// For a checklist item, type and priority are written to both mTask and mTaskBak, so
			// these forced values match in both copies.
			int type = mIntent.getIntExtra(TaskType.class.getSimpleName(), 0);

			if (type == TaskType.CHECKLISTITEM.value()) {
				mTask.setType(type);
				mTaskBak.setType(type);
				mTask.setPriority(Priority.None.value());
				mTaskBak.setPriority(Priority.None.value());
			}

		} else {
			// Loaded twice instead of copied: mTask is edited while mTaskBak keeps the stored
			// values for comparison on save.
			mTask = mDao.findById(id);
			mTaskBak = mDao.findById(id);

			if (mTask == null) {
				Toast.makeText(this, R.string.msg_not_found, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// Projects show their project due date in the due-date slot, and both copies are
			// remapped the same way.
			if (mTask.getType() == TaskType.PROJECT.value()) {
				// re-map due date
				mTask.setDueDate(mTask.getDueDateProject());
				mTaskBak.setDueDate(mTaskBak.getDueDateProject());
			}
		}

		// Runs for both new and loaded tasks, after mTask is settled and before any REQ_CODE
		// action that may depend on bound views.
		furtherSettings();
		
	    int reqCode = mIntent.getIntExtra("REQ_CODE", 0);
        
		// Callers can ask for an action on open. Any code other than EDIT or DELETE is handed to
		// manageOnClick as if it were a view id; 0 matches no case there and does nothing.
		switch (reqCode) {
		case REQ_CODE_EDIT:
			break;
        case REQ_CODE_DELETE:
            // false selects the "confirm delete from list" preference instead of the detail one.
            handleDelete(false);
            break;
		default:
			manageOnClick(reqCode);
			break;
		}

        // onBackPressed emulation
        getOnBackPressedDispatcher().addCallback(this, callback);
	}


    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
    }

    /**
     * Inflates the detail body into R.id.main and attaches it to that container.
     */
    protected void setDetailsContentView() {
		ViewGroup li = findViewById(R.id.main);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		layoutInflater.inflate(R.layout.task_detail_1, li, true);
	}

	/**
	 * gives the local variables an view attributes for better managing
	 */
	protected void setLocalViewAttribute() {
        mBreadcrumb = findViewById(R.id.breadcrumb);
        mTitle = findViewById(R.id.title);

		mNote = findViewById(R.id.note);

		mAdditionalNoteCounter = findViewById(R.id.btn_additional_notes).findViewById(R.id.tagCounter);
		mParentLabel = findViewById(R.id.parent_label);
		mParent = findViewById(R.id.parent_title);
		mBtnCompletedIcon = findViewById(R.id.btn_completed_icon);
		mTaskFooterSwitcher = findViewById(R.id.taskFooterSwitcher);
		mAnimationUp = AnimationUtils.loadAnimation(this, R.anim.layout_up_animation);


		// Navigation extras give the size of the caller's list and the current index. With count
		// 5, pos 0 hides first/prev; pos 4 becomes the last index after count-- (4), which hides
		// next/last.
		int count = mIntent.getIntExtra("nav_cursor_count", 0);
		int pos = mIntent.getIntExtra("nav_cursor_pos", 0);

		if (pos == 0) {
			findViewById(R.id.navFirstTask).setVisibility(View.INVISIBLE);
			findViewById(R.id.navPrevTask).setVisibility(View.INVISIBLE);
		} else {
			count--;
			if (pos == count) {
				findViewById(R.id.navNextTask).setVisibility(View.INVISIBLE);
				findViewById(R.id.navLastTask).setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Builds the screen from mTask. parentLookup must run before bindView because bindView reads
	 * mParentTask.
	 */
	protected void furtherSettings() {
		parentLookup();
		setLayoutDetails();
		bindView();
		setListeners();
		setTaskNoteCounters();
		setAnimations();

	}

	/**
	 * returns a new user task template
	 * 
	 * @return task template
	 */
	protected Task getTaskTemplate() {

		// Reads the default shared preferences directly, while setPrefs uses
		// ApplUtility.getPreferences.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Task t = new Task();

		// parentLookup below reads mTask.getParent(), so on the first call mTask is pointed at
		// this template before the parent id is set on it.
		if (mTask == null) {
			mTask = t;
		}

		t.setStarred(mIntent.getBooleanExtra(Task.Column.STARRED.value(), false));
		t.setParent(mIntent.getLongExtra(Task.Column.PARENT.value(), 0));

		parentLookup();
		
		// The caller's list type decides the default due date: HOTLIST uses today when the
		// auto-due-date preference is on (default true), TODAY always uses today at noon, and
		// other types leave it unset.
		String taskListTypeStr = mIntent.getStringExtra(TaskListType.class.getSimpleName());
		if (taskListTypeStr != null) {
			TaskListType taskListType = TaskListType.valueOf(taskListTypeStr);
			if (taskListType == TaskListType.HOTLIST) {
				if (prefs.getBoolean(getString(R.string.key_pref_auto_hotlist_duedate), true)) {
					t.setDueDate(DateHelper.getToday().getTimeInMillis());
				}
			} else if (taskListType == TaskListType.TODAY) {
				t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis());
			}
				
		}
		
		return t;
	}

	protected void addTaskFromHeaderButtons() {
		invokeTaskTitleEditor();
	}

	protected void parentLookup() {
		// A parent id of 0 or less clears mParentTask, so bindView falls back to the no-parent
		// labels.
		long parentId = mTask.getParent();
		if (parentId > 0) {
			mParentTask = mDao.findById(parentId);
		} else {
			mParentTask = null;
		}

        StringBuilder name = new StringBuilder();

		// The breadcrumb is built only when the preference is on and the view exists. An empty
		// result hides its container so no blank row shows.
		if (mShowBreadcrumb) {
			if (mBreadcrumb != null) {
				TaskManager.buildBreadcrumb(mDao, name, mTask.getParent());
				if (name.length() > 0) {
					mBreadcrumb.setText(name.toString());
					findViewById(R.id.breadcrumbContainer).setVisibility(View.VISIBLE);
				} else {
					mBreadcrumb.setText("");
					findViewById(R.id.breadcrumbContainer).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Marks the task dirty and refreshes the visible fields; saving still waits for the back
	 * press.
	 */
	protected void changed() {
		mChanged = true;
		bindView();
		setLayoutDetails();
	}

	private void setPrefs() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);

        // Defaults come from string resources parsed as booleans and integers, so those resources
        // must hold "true"/"false" or numeric text.
        boolean def_use_24h_format = Boolean.parseBoolean(getString(R.string.def_use_24h_format));
		h24 = prefs.getBoolean(getString(R.string.key_pref_time_format),
                def_use_24h_format);

		// "kk" is the hour-of-day pattern letter for 24-hour mode; otherwise a 12-hour clock with
		// an AM/PM marker is used.
		mTimePattern = h24 ? "kk:mm" : "hh:mm aa";

		mDateShortPattern = prefs.getString(getString(R.string.key_pref_short_date_format),
				getString(R.string.def_short_date_format));
		mDateLongPattern = prefs.getString(getString(R.string.key_pref_long_date_format),
				getString(R.string.def_long_date_format));

		mMaxlines = prefs.getInt(getString(R.string.key_pref_task_max_note_rows),
				Integer.parseInt(getString(R.string.def_pref_task_max_note_rows)));
		mUseAdditionalNotes = prefs
				.getBoolean(getString(R.string.key_pref_use_additional_task_notes), true);

        boolean def_pref_nav_bar = Boolean.parseBoolean(getString(R.string.def_pref_nav_bar));
		mNavigationToolbar = prefs.getBoolean(getString(R.string.key_pref_nav_bar), def_pref_nav_bar);
		// The navigation bar is shown only when the preference allows it and the caller passed a
		// positive list count.
		mNavigationToolbar = mNavigationToolbar
				& (mIntent.getIntExtra("nav_cursor_count", 0) > 0);

		// Delay in seconds; collapseWithDelay multiplies it by 1000, and 0 turns auto-collapse
		// off.
		mNavBarDelay = prefs.getInt(getString(R.string.key_pref_nav_bar_collapse_delay),
				Integer.valueOf(getString(R.string.def_pref_nav_bar_collapse_delay)));

        boolean def_pref_breadcrumb = Boolean.parseBoolean(getString(R.string.def_pref_show_breadcrumb));
		mShowBreadcrumb = prefs.getBoolean(getString(R.string.key_pref_show_task_breadcrumb),
				def_pref_breadcrumb);

	}

	protected void bindView() {
		mTitle.setText(mTask.getTitle());
		// Title and note are linkified after setText, because setting text again would replace the
		// spans.
		MyLinkify.linkifyEvernote(this, mTitle);

		mNote.setText(GuiHelper.fromHtml(this, mTask.getNote(), false));
		MyLinkify.linkifyEvernote(this, mNote);

		if (mTask.getParent() > 0 && mParentTask != null) {
			mParent.setText(mParentTask.getTitle());

			// The parent's type maps to a string resource name that is resolved at runtime to
			// label the parent field.
			int resId = getResources().getIdentifier(
                    TaskType.getTaskType(mParentTask.getType()).resId(), "string",
                    getPackageName());

			mParentLabel.setText(resId);
		} else {

			mParent.setText("");
			// Without a parent, the label names what this type could be moved into: a plain task
			// gets the project/checklist label, any other type the project label.
			if (TaskType.getTaskType(mTask.getType()) == TaskType.TASK) {
				mParentLabel.setText(R.string.project_checklist);
			} else {
				mParentLabel.setText(R.string.task_type_project);
			}
		}

		setTaskIcon();
	}

	/**
	 * sets the layout details of all view objects
	 */
	protected void setLayoutDetails() {
		// The hint is wrapped in <i> so it renders italic through Html.fromHtml.
		mNote.setHint(Html.fromHtml("<i>" + getString(R.string.hint_note) + "</i>"));
		mNote.setMaxLines(mMaxlines);

		if (mTask.isStarred()) {
			((ImageView) findViewById(R.id.btn_starred))
                    .setImageResource(R.drawable.star_yellow);
		} else {
            if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
                ((ImageView) findViewById(R.id.btn_starred))
                        .setImageResource(R.drawable.star_empty_dark);
            } else {
                ((ImageView) findViewById(R.id.btn_starred))
                        .setImageResource(R.drawable.star_empty);
            }
		}

		// hide all 'new' items
		if (mTask.getId() <= 0 || !mUseAdditionalNotes) {
			findViewById(R.id.btn_additional_notes).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.btn_additional_notes)
					.setVisibility(View.VISIBLE);
		}

		if (mTask.getId() <= 0) { // hide completed date
			findViewById(R.id.group_completed).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.group_completed)
					.setVisibility(View.VISIBLE);
		}

		// The completed checkbox icon follows both the completion state and whether the dark theme
		// is active.
		if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
			mBtnCompletedIcon
					.setImageResource(mTask.getCompleted() > 0 ? R.drawable.checked_dark
							: R.drawable.unchecked_dark);
		} else {
			mBtnCompletedIcon.setImageResource(mTask.getCompleted() > 0 ? R.drawable.checked : R.drawable.unchecked);
		}

		if (mShowBreadcrumb && mTask.getParent() > 0) {
			findViewById(R.id.breadcrumbContainer).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.breadcrumbContainer).setVisibility(View.GONE);
		}

        // Runs last, so the completed date reflects the current mTask.getCompleted().
        renderCompletedDate();
	}

	protected void setListeners() {

		findViewById(R.id.task_icon).setOnClickListener(this);
		findViewById(R.id.btn_title).setOnClickListener(this);
		findViewById(R.id.btn_starred).setOnClickListener(this);
		findViewById(R.id.btn_note).setOnClickListener(this);
		// Additional notes, parent and completed use their own listeners; the rest route through
		// onClick to manageOnClick.
		findViewById(R.id.btn_additional_notes)
				.setOnClickListener(onAdditionalNotePress);
		findViewById(R.id.btn_parent).setOnClickListener(onParentPress);
		findViewById(R.id.btn_completed).setOnClickListener(onCompletedPress);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		Logger.d(TAG, "onStop");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// The DAO is released and nulled here, and any pending collapse thread is interrupted so
		// it does not outlive the activity.
		mDao.destroy();
		mDao = null;
		killCollapseThread();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.d(TAG, "onRestoreInstanceState");
	}

    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Managed-dialog factory: id 0 is the empty-title warning, and id 1000 is the delete
		// confirmation requested by handleDelete.
		if (id == DIALOG_EMPTY_TITLE) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.msg_validation)
					.setMessage(R.string.msg_empty_title)
					.setIcon(R.drawable.ic_warning)
					.setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close,
							(dlg, arg) -> dlg.dismiss());
			return b.create();

		} else {
            mDialogId = id;

            // delete confirmation dialog
            if (id == 1000) {
				// Checks run in order: a hierarchy containing completed items blocks deletion;
				// otherwise active children lead to a cascade-delete prompt; otherwise a plain
				// delete prompt is shown.
				if (mDao.hasHierarchyWithCompleted(mTask.getId())) {
                    Logger.d(TAG, "found subprojects for id:" + mTask.getId());
                    return GuiHelper.createDialogDeleteNotAllowed(this);
                }
                // The active-children count is stored on mTask before the cascade dialog is
                // created with that task.
                mTask.setChildren(mDao.getActiveChildrenCounter(mTask.getId()));
                if (mTask.getChildren() > 0) {
                    Logger.d(TAG, "found children for id:" + mTask.getId());
                    return GuiHelper.createDialogDeleteOnCascade(
                            this, mDao, mTask, true);
                }
                Logger.d(TAG, "delete task id:" + mTask.getId());
                return GuiHelper.createDialogDelete(this, mDao, mTask, true);
            }
		}
		return null;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog d, Bundle b) {
		mDialogId = id;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_task_detail, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete and info are hidden for an unsaved task (id 0), since neither has a stored row to
		// act on.
		if (mTask == null || mTask.getId() == 0) {
			menu.findItem(R.id.btn_delete).setVisible(false);
            menu.findItem(R.id.menu_info).setVisible(false);
		} else {
			menu.findItem(R.id.btn_delete).setVisible(true);
			menu.findItem(R.id.menu_info).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.btn_save:
				// Save is routed through the back dispatcher so the back callback validates and
				// persists; cancel calls finish directly and skips that callback, dropping unsaved
				// edits.
				getOnBackPressedDispatcher().onBackPressed();
				break;
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_delete:
				manageOnClick(item.getItemId());
				break;
			case R.id.menu_prefs: {
				Intent pref = new Intent(this, SettingsActivityCompat.class);
				pref.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(pref, REQ_CODE_PREF);
				break;
			}
            case R.id.menu_info: {
                Intent in = new Intent(this, TaskProperties.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                in.putExtra(Task.Column.ID.name(), mTask.getId());
                startActivityForResult(in, REQ_CODE_INFO);
                break;
            }
            default:
				break;
		}
		return true;
	}

	protected void setActionResult() {
		// Writes id and type onto the launching intent and returns it with RESULT_OK, so the
		// caller can refresh or reopen the right item.
		mIntent.putExtra(Task.Column.ID.name(), mTask.getId());
        mIntent.putExtra(Task.Column.TYPE.name(), mTask.getType());
		setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
	}

	@Override
	public void onClick(View v) {
		manageOnClick(v.getId());
	}

	/**
	 * manages all mobile click actions on the details view
	 * 
	 * @param id id of the clicked view or menu item
	 */
	protected void manageOnClick(int id) {
		// Shared by view clicks, the delete menu item and the REQ_CODE launch extra; ids without a
		// case do nothing.
		switch (id) {
		case R.id.btn_delete:
            handleDelete(true);
			break;

		case R.id.task_icon:
			break;
		case R.id.btn_title: {
			invokeTaskTitleEditor();
			break;
		}
		case R.id.btn_starred: {
			mTask.setStarred(!mTask.isStarred());
			changed();
			break;
		}
		case R.id.btn_note:

            Intent in = new Intent(this, RichTextEditorActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.putExtra("VALUE_KEY", mTask.getNote());
            in.putExtra("TITLE_KEY", getString(R.string.title_note));
            in.putExtra("FOOTER_TYPE_KEY", false);
            // The note column's code is used as the request code, so onActivityResult can tell
            // note results apart from title results.
            startActivityForResult(in, Task.Column.NOTE.code());
            break;

		default:
			break;
		}
	}

    private void invokeTaskTitleEditor() {
        Intent in = new Intent(this, TextArea.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("VALUE_KEY", mTask.getTitle());
        // The title is passed as a resource id, while the note editor gets a resolved string.
        in.putExtra("TITLE_KEY", R.string.title_title);
        in.putExtra("ENTITY_TYPE", "task");
        startActivityForResult(in, Task.Column.TITLE.code());
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child results are ignored, so the task stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == Task.Column.TITLE.code()) {
                String title = data.getStringExtra("VALUE_KEY");
                // changed() runs only when the manager reports an actual change, so reopening and
                // confirming the editor with the same text does not mark the task dirty.
                if (mTaskManager.setTitle(mTask, title)) {
                    changed();
                }
            } else if (requestCode == Task.Column.NOTE.code()) {
                String note = data.getStringExtra("VALUE_KEY");
                if (mTaskManager.setNote(mTask, note)) {
                    changed();
                }
            } else if (requestCode == REQ_CODE_PREF) {
                // After settings change, every preference-driven part of the screen is rebuilt,
                // including the navigation drawer listeners and visibility.
                setPrefs();
                setLayoutDetails();
                bindView();
                setTaskNoteCounters();
                parentLookup();
                setAnimations();
            } else if (requestCode == REQ_CODE_INFO) {
                long completed = data.getLongExtra(Task.Column.COMPLETED.name(), 0);
                // Only a positive completion time is applied; 0 leaves the current value as is.
                if (completed > 0) {
                    mTask.setCompleted(completed);
                    renderCompletedDate();
                }
            } else if (requestCode == REQ_CODE_NOTES) {
				// refresh note counter
				setTaskNoteCounters();
			}
        }
    }

	/**
	 * sets / resets the icon of this task type
	 */
	protected void setTaskIcon() {
        // Only checklist items change the icon; other types keep whatever the layout sets.
        if (mTask.getType() == TaskType.CHECKLISTITEM.value()) {
		    ((ImageView) findViewById(R.id.task_icon))
                    .setImageResource(R.drawable.task_type_checklist_item);
        }
	}

	@Override
	public void toggled(Long taskId, Long completedTime) {
		bindView();
		setLayoutDetails();
	}

    /**
     * Replaces default back handling: it saves pending edits, sets the result and may redirect,
     * then disables itself and re-dispatches back so the default finish runs.
     */
    private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mChanged) {
                // A blank title blocks leaving. The warning dialog is shown, and returning early
                // keeps the callback enabled so the next back press checks again.
                if (mTask.getTitle().trim().length() == 0) {
                    showDialog(DIALOG_EMPTY_TITLE);
                    return;
                }
                TaskManager.persistTaskChange(
                        TaskDetail.this,
                        mDao, mTask,
                        mTaskBak, true);

                setActionResult();

                Intent k;
                // When opened from a widget and the type changed from one without hierarchy to one
                // with it, the new project or checklist list is opened for this task id.
                if (getIntent().getBooleanExtra("WIDGET_CLICK", false)) {
                    if ((mTask.getType() != mTaskBak.getType())
                            && TaskType.hasHierarchyFeature(
                            mTask.getType())
                            && !TaskType.hasHierarchyFeature(
                            mTaskBak.getType())) {
                        // open appropriate list on widget click
                        if (mTask.getType() == TaskType.PROJECT.value()) {

                            k = new Intent(TaskDetail.this, TaskList.class);
                            k.putExtra("TASKLIST_TYPE",
                                  TaskListType.PROJECT.name());
                            k.putExtra("WIDGET_CLICK",
                                    getIntent().getBooleanExtra("WIDGET_CLICK", false));
                            k.putExtra(Task.Column.ID.name(), mTask.getId());
                            startActivity(k);

                        } else if (mTask.getType() == TaskType.CHECKLIST.value()) {

                            k = new Intent(TaskDetail.this, TaskList.class);
                            k.putExtra("TASKLIST_TYPE",
                                    TaskListType.CHECKLIST.name());
                            k.putExtra("WIDGET_CLICK",
                                    getIntent().getBooleanExtra("WIDGET_CLICK", false));
                            k.putExtra(Task.Column.ID.name(), mTask.getId());
                            startActivity(k);
                        }
                    }
                }

            } else {
                Logger.d(TAG, "exiting without executing any operation");
            }
            // Disabling first is required: the re-dispatched back press would otherwise come back
            // to this same callback and loop.
            this.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

	private View.OnClickListener onAdditionalNotePress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(TaskDetail.this,
					TaskNoteList.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra(Task.Column.ID.name(),
					mTask.getId());
			startActivityForResult(i, REQ_CODE_NOTES);
		}

	};

	private View.OnClickListener onParentPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Operations and their labels are filled in parallel, so the clicked index selects the
			// matching operation. With a parent there are 4 entries, without one 2 (move to
			// project, move to checklist).
			final List<TaskMoveOption> operations = new ArrayList<>();
			List<String> moveModeStrList = new ArrayList<>();

			if (mTask.getParent() > 0) {
				operations.add(TaskMoveOption.SWITCH_TO_CHECKLIST);
				moveModeStrList.add(getString(getResources().getIdentifier(TaskMoveOption.SWITCH_TO_CHECKLIST.resId(),
                        "string",getPackageName())));

				operations.add(TaskMoveOption.MOVE_OUT);
				moveModeStrList.add(String.format(getString(R.string.menu_move_out), getString(R.string.CHECKLIST)));
			}

			operations.add(TaskMoveOption.MOVE_TO_PROJECT);
			moveModeStrList.add(getString(R.string.menu_move_to_project));
			operations.add(TaskMoveOption.MOVE_TO_CHECKLIST);
			moveModeStrList.add(getString(R.string.menu_move_to_checklist));

			ArrayAdapter<String> adb = new ArrayAdapter<>(TaskDetail.this,
					R.layout.operation_list_item_1, moveModeStrList);

			AlertDialog dlg = new AlertDialog.Builder(TaskDetail.this)
					.setTitle(R.string.menu_move_title).setCancelable(true)
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, (dialog, which) -> dialog.cancel()).setAdapter(adb, (dialog, which) -> {
						// Opens the parent checklist and finishes with RESULT_CANCELED and the
						// parent id under SWITCH_TO_CHECKLIST. finish() skips the back callback,
						// so pending edits are not saved.
						if (operations.get(which) == TaskMoveOption.SWITCH_TO_CHECKLIST) {

							Intent i = new Intent(TaskDetail.this, TaskList.class);
							i.putExtra("TASKLIST_TYPE",
									TaskListType.CHECKLIST.name());
                            i.putExtra("WIDGET_CLICK",
                                    getIntent().getBooleanExtra("WIDGET_CLICK", false));
							i.putExtra(Task.Column.ID.name(),
									mTask.getParent());
							startActivity(i);

							mIntent.putExtra(TaskMoveOption.SWITCH_TO_CHECKLIST
									.name(), mTask.getParent());
							setResult(RESULT_CANCELED, IntentUtility.getTrustedIntent(mIntent, TaskDetail.this));
							finish();

						} else if (operations.get(which) == TaskMoveOption.MOVE_OUT) {

							// Moving out makes this a plain top-level task, and a repeat tied to
							// the parent is reset to no repeat.
							mTask.setParent(0);
							mTask.setType(TaskType.TASK.value());
							if (Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.WITHPARENT) {
								mTask.setRepeat_new(Repeat.Norepeat.name());
							}
							// mChanged must be set before the back dispatch so the callback
							// persists the move. The task is then reopened in TaskDetailExt by the
							// same id.
							mChanged = true;

							getOnBackPressedDispatcher().onBackPressed();

							Intent k = new Intent(TaskDetail.this, TaskDetailExt.class);
							k.putExtra(Task.Column.ID.value(),
									mTask.getId());
							startActivity(k);

						} else if (operations.get(which) == TaskMoveOption.MOVE_TO_PROJECT) {

							List<Task> projects = mDao
									.findMoveIntoProjects(TaskType.PROJECT.value(), mTask);
							// Candidate projects are filtered through TaskManager with this task's
							// id before they are listed.
							final List<Task> entities = TaskManager
									.filterMoveIntoProjects(mDao,
											mTask.getId(), projects, false);

							ModelAdapter<Task> un = new ModelAdapter<>(
									TaskDetail.this, new ArrayList<>(), entities);

							new AlertDialog.Builder(TaskDetail.this)
									.setTitle(R.string.menu_move_to_project)
									.setIcon(R.drawable.icon_move)
									.setCancelable(true)
									.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close,
											(dialog1, which1) -> dialog1.cancel())
									.setAdapter(un, (dialog1, which1) -> {
                                        // Selecting a project saves the task as a plain task under
                                        // it through the back callback and reopens it in
                                        // TaskDetailExt.
                                        mTask.setParent(entities.get(which1).getId());
                                        mTask.setType(TaskType.TASK.value());
                                        mChanged = true;

                                        getOnBackPressedDispatcher().onBackPressed();

                                        Intent k1 = new Intent(TaskDetail.this, TaskDetailExt.class);
                                        k1.putExtra(Task.Column.ID.value(), mTask.getId());
                                        startActivity(k1);
                                    }).create().show();

						} else if (operations.get(which) == TaskMoveOption.MOVE_TO_CHECKLIST) {

							List<Task> projects = mDao.findMoveIntoProjects(
									TaskType.CHECKLIST.value(), mTask);

							ModelAdapter<Task> un = new ModelAdapter<>(
                                        TaskDetail.this, new ArrayList<>(), projects);

							new AlertDialog.Builder(TaskDetail.this)
									.setTitle(R.string.menu_move_to_checklist)
									.setIcon(R.drawable.icon_move)
									.setCancelable(true)
									.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, (dialog1, which1) -> dialog1.cancel())
									.setAdapter(un, (dialog1, which1) -> {
                                        // Moving to a checklist only updates the parent and the
                                        // screen; it is saved later, on back.
                                        mTask.setParent(projects.get(which1).getId());
                                        parentLookup();
                                        changed();
                                    }).create().show();

						}

					}).create();

			dlg.setIcon(R.drawable.icon_move);
			dlg.show();

		}

	};

	private View.OnClickListener onCompletedPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A press on an open task completes it now; a press on a completed task passes 0 to
			// reopen it.
			long completeTime = 0;
            if (mTask.getCompleted() == 0) {
                completeTime = Calendar.getInstance().getTimeInMillis();
            }

            // Completion is refused when the hierarchy still contains incomplete items.
            if (mTask.getCompleted() == 0
					&& mDao.hasHierarchyWithoutCompleted(mTask.getId())) {
                GuiHelper.createDialogCompleteNotAllowed(TaskDetail.this)
                        .show();
                return;
            }

            if (mTask.getCompleted() == 0) {
                // With children, the cascade dialog takes over and returns early, so mTask's
                // completed field is not touched here.
                mTask.setChildren(mDao.getChildrenCounter(mTask.getId()));
				if (mTask.getChildren() > 0) {
					GuiHelper.createDialogCompleteOnCascade(TaskDetail.this, null, mDao, mTask).show();
					return;
				}
				// Completion and reopening act through TaskManager right away and do not set
				// mChanged, so they do not depend on the back-press save.
				TaskManager.completeOnCascade(TaskDetail.this, mDao, new TaskNoteDAOImpl(TaskDetail.this), mTask);
			} else {
				TaskManager.toggleComplete(TaskDetail.this, mDao, new TaskNoteDAOImpl(v.getContext()), mTask, completeTime);
			}

			// The local copy is then aligned with the new state and the screen redrawn.
			mTask.setCompleted(completeTime);
			toggled(mTask.getId(), mTask.getCompleted());
		}

	};


	private void setTaskNoteCounters() {
		
		if (!mUseAdditionalNotes) {
			return;
		}

		// Starts at 0 so an unsaved task shows no badge without a database query.
		Integer[] counters = { 0 };

		if (mTask.getId() > 0) {
			// A short-lived note DAO is opened for the count and destroyed right after.
			TaskNoteDAOImpl d = new TaskNoteDAOImpl(this);
			counters = d.getCounters(getString(R.string.Database_tasknote_counter),
					new String[] { Long.toString(mTask.getId()) });
			d.destroy();
		}

		// A null result or a count of 0 hides the badge.
		if (counters != null && counters[0] > 0) {

			mAdditionalNoteCounter.setText(Integer.toString(counters[0]));
			mAdditionalNoteCounter.setVisibility(View.VISIBLE);
		} else {
			mAdditionalNoteCounter.setVisibility(View.GONE);
		}

	}

    private void renderCompletedDate() {
        TextView c = (TextView) findViewById(R.id.completed);
        if (mTask.getCompleted() > 0) {
            c.setVisibility(View.VISIBLE);

            c.setText(GuiHelper.formatDateOrNone(this, mTask.getCompleted(), mDateShortPattern) + " @ "
                    + GuiHelper.formatTimeOrNone(this, mTask.getCompleted(), true, mTimePattern));

        } else {
            // INVISIBLE instead of GONE keeps the row's space in the layout.
            c.setVisibility(View.INVISIBLE);
        }
    }


    private void setAnimations() {
        // Opening the drawer starts the auto-collapse timer and closing it stops the timer; the
        // drawer is opened at start when the caller asked for the navigation bar.
        if (mNavigationToolbar) {

            mTaskFooterSwitcher.setOnDrawerOpenListener(() -> collapseWithDelay());

            mTaskFooterSwitcher.setOnDrawerCloseListener(TaskDetail.this::killCollapseThread);

            if (mShowNavBar) {
                mTaskFooterSwitcher.toggle();
            }

            mTaskFooterSwitcher.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
                @Override
                public void onScrollStarted() {
                    mTaskFooterSwitcher.startAnimation(mAnimationUp);
                }

                @Override
                public void onScrollEnded() {
                }
            });

            mTaskFooterSwitcher.setVisibility(View.VISIBLE);
        } else {
            mTaskFooterSwitcher.setVisibility(View.GONE);
        }

    }

	private void collapseWithDelay() {
		// Runs only with a positive delay and an open drawer; any earlier timer is interrupted
		// first so only one remains.
		if (mNavBarDelay > 0 && mTaskFooterSwitcher.isOpened()) {

			killCollapseThread();

			Runnable collapseRunnable = () -> {
                try {
                    // Delay is in seconds: 3 gives a 3000 ms sleep on the background thread.
                    Thread.sleep(mNavBarDelay*1000);
                } catch (InterruptedException e) {
                }
                // The drawer is toggled on the main thread through the Handler, and only if it is
                // still open, since the user may have closed it during the sleep.
                mThreadHandler.post(() -> {
                    if (mTaskFooterSwitcher.isOpened()) {
                        mTaskFooterSwitcher.animateToggle();
                    }
                });
            };

			mCollapseThread = new Thread(collapseRunnable);
			mCollapseThread.start();
		}
		
	}
	
	/**
	 * Interrupting wakes the sleeping thread early; a finished or never-started thread is left
	 * alone.
	 */
	private void killCollapseThread() {
		if (mCollapseThread != null && mCollapseThread.isAlive()) {
			mCollapseThread.interrupt();
		}
	}


    /**
     * Handles the four navigation buttons. The clicked id is stored on mIntent as "nav_goto" and
     * returned with RESULT_OK before the back dispatch, which saves pending edits; any other id
     * throws.
     */
    public void navigationClickHandler(View v) {
		switch (v.getId()) {
		case R.id.navFirstTask:
		case R.id.navPrevTask:
		case R.id.navNextTask:
		case R.id.navLastTask:

			// Stored on mIntent itself, so the value stays in the result even when the back
			// callback's setActionResult resets the result from the same intent.
			mIntent.putExtra("nav_goto", v.getId());
			setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
			getOnBackPressedDispatcher().onBackPressed();
			break;
		default:
			throw new IllegalStateException();
		}

	}

	/**
	 * Picks the detail or list confirmation preference; when confirmation is on, dialog 1000 is
	 * shown, otherwise the task is cascade-deleted and the activity finishes without the back
	 * callback.
	 */
	private void handleDelete(boolean fromDetail) {
        String key;
        boolean defVal;
        if (fromDetail) {
            key = getString(R.string.key_pref_confirm_delete_from_detail);
            defVal = Boolean.parseBoolean(
                    getString(R.string.def_pref_confirm_delete_from_detail));
        } else {
            key = getString(R.string.key_pref_confirm_delete_from_list);
            defVal = Boolean.parseBoolean(
                    getString(R.string.def_pref_confirm_delete_from_list));
        }
		boolean confirmDelete = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(key, defVal);
		if (confirmDelete) {
			showDialog(1000);
        } else {
            TaskManager.deleteOnCascade(this, mDao, mTask);
            finish();
		}
	}

}
