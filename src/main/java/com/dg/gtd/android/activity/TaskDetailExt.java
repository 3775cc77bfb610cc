/*
 * Extends the task detail screen with a two-page ViewPager. Page 0 holds type, status, due date
 * and time, reminder, repeat, priority, parent, folder, context, tags and goal; page 1 holds start
 * date and time, duration and hide-until. TaskPagerAdapter inflates each page and runs view
 * lookup, further settings, binding and listener setup for that page, and the no-argument
 * overrides repeat this for both pages only once onCreateComplete is set. Edits come in through
 * click listeners, AlertDialogs, managed dialogs and activity results keyed by request codes, and
 * each path writes into mTask (mostly through mTaskManager) and then calls changed(). Repeat
 * editing works on two scratch strings that the wheel dialogs rewrite before the chosen rule is
 * written to the task.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.common.helper.EveryWHelper;
import com.dg.common.helper.EveryXTHelper;
import com.dg.common.helper.LastDayOfEveryMonthHelper;
import com.dg.common.helper.OnTheXDHelper;
import com.dg.common.helper.OnTheXDHelperFactory;
import com.dg.common.helper.OnTheXDMHelper;
import com.dg.gtd.android.activity.helper.ContactHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.helper.DialogCallbackBean;
import com.dg.gtd.android.helper.DialogCallbackIF;
import com.dg.gtd.android.helper.DurationBean;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.HideUntilBean;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.ModelCheckItemSet;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.AdvancedRepeat;
import com.dg.gtd.common.model.enums.DueDateModifier;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.RepeatFrom;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskMoveOption;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONStringer;

/**
 * The Class TaskDetailExt.
 */
public class TaskDetailExt extends TaskDetail implements View.OnClickListener, OnCompleteCascade, DialogCallbackIF {

	private static final String TAG = TaskDetailExt.class.getSimpleName();

	/**
	 * View options related to the task.
	 */
	private TextView mStartDate;
	/**
	 * Page-1 views, assigned in setLocalViewAttribute(1); they stay null until the pager has
	 * inflated that page.
	 */
	private TextView mStartTime;
	private TextView mDuration;
	private TextView mHideUntil;
	
	/**
	 * Page-0 views, assigned in setLocalViewAttribute(0) and filled in bindView(0).
	 */
	private TextView mType;
	private TextView mStatus;
	private TextView mDueDate;
	private TextView mDueTime;
	
	/**
	 * Their text is built in bindView(0): the reminder shows either an absolute date and time or a
	 * named relative option, and the repeat shows either a resource label or a label built by a
	 * repeat helper.
	 */
	private TextView mRemind;
	private TextView mRepeat;

	/**
	 * The five priority buttons act as one group; setLayoutDetails(0) enables all of them and then
	 * disables the one matching the task priority so it reads as selected.
	 */
	private View mBtnPrioTop;
	private View mBtnPrioHigh;
	private View mBtnPrioMed;
	private View mBtnPrioLow;
	private View mBtnPrioNone;

	/**
	 * Used to compute the every-x-time event repeating.
	 */
	private EveryXTHelper mEveryXTHelper;
	/**
	 * Used to compute the repeat every-day-of-week event repeating.
	 */
	private EveryWHelper mEveryWHelper;
	/**
	 * Used to compute the repeat every-xD-of-[(x)M | each month] event repeating.
	 */
	private OnTheXDHelper mOnTheXDHelper;
	/**
	 * Used to compute the repeat last-day-of-every-xM event repeating.
	 */
	private LastDayOfEveryMonthHelper mLastDayOfEveryMonthHelper;
	/**
	 * English (Locale.US) weekday names in the order set by the first-day-of-week preference.
	 * Index i matches displayed row or wheel position i, so listeners turn a position back into
	 * the internal day name written into the repeat string. Filled in manageOnTheXDM and
	 * manageEveryW before their dialogs open.
	 */
	private String[] mInternalWeekdays;
	private String[] mInternalMonths;
	
	/*
	 * This variable keeps track of repeat settings in the dialog.
	 * This field is assigned to mTask.mRepeat_new when the modal dialog is closed by pressing the 'positive' button.
	 */
	private String mRepeatTmp1;
	/**
	 * Working copy edited by the wheel listeners while an advanced-repeat dialog is open. It is
	 * copied into mRepeatTmp1 and the task only when OK is pressed, so Cancel discards every wheel
	 * move.
	 */
	private String mRepeatTmp2;

    /*
	 * To keep track of the reminder date/time in dialog.
	 */
	private Task mTempRemindDateTask = new Task();

    /*
     * Passed to the hide-until dialog
     */
	private boolean mHideUntilDue = true;

    /*
     * Receives the hide-until date picked in CalendarActivity
     */
    final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a RESULT_OK result stores a date; on cancel the task keeps the GivenDate
                // mode that onHidePress already set, with its previous hide-until value.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Calendar tempDate = Calendar.getInstance();
                    // The picker returns epoch milliseconds under KEY_CURR_DATE; a missing extra
                    // gives 0.
                    tempDate.setTimeInMillis(result.getData().getLongExtra("KEY_CURR_DATE", 0L));
                    // setHideUntil returns a boolean and changed() runs only when it returns true.
                    if (mTaskManager.setHideUntil(mTask, tempDate))
                        changed();
                }
            });

	/*
	 * Holds the number of views in ViewPager
	 */
	private static final int PAGER_VIEWS_COUNT = 2;
	/**
	 * Both are created in setDetailsContentView; attaching the adapter is what starts page
	 * inflation and per-page setup.
	 */
	private TaskPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private PagerTitleStrip mPagerTitleStrip;
	/**
	 * Stays false until page 1 has been instantiated, so calls to the no-argument setup methods
	 * made earlier do nothing instead of looking up views that are not inflated yet.
	 */
	private boolean onCreateComplete = Boolean.FALSE;

	/**
	 * Page change listener of the ViewPager; paging needs no action.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Do nothing
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing
		}

		@Override
		public void onPageSelected(int position) {
			// Do nothing
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate");

		// Shows the slide-to-view-more hint, passing the preference key under which that hint is
		// tracked.
		GuiHelper.slideToViewMore(this, getString(R.string.key_help_slide_to_view_more_task_details));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setDetailsContentView() {
		ViewGroup layoutRoot = findViewById(R.id.main);
		// Inflates the pager layout straight into R.id.main; attachToRoot is true, so the pager is
		// found with findViewById on the next lines.
		LayoutInflater.from(this).inflate(R.layout.task_detail_2, layoutRoot, true);
		
		mPagerAdapter = new TaskPagerAdapter();
		mViewPager = findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		// No view setup happens here; each page is set up when the adapter inflates it.
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setLocalViewAttribute() {
		// Refreshes page 0 and then page 1, and only after both pages exist.
		if (onCreateComplete) {
			setLocalViewAttribute(0);
			setLocalViewAttribute(1);
		}
	}

	/**
	 * Sets the local view attributes.
	 * 
	 * @param pageId
	 *            the page id
	 */
	protected void setLocalViewAttribute(int pageId) {

		// Page 0 runs the superclass lookup first, then its own views. Any other page id throws
		// IllegalStateException, so a new page needs a case here and in setListeners.
		switch (pageId) {
		case 0:
			super.setLocalViewAttribute();
			mType = findViewById(R.id.type_text);
			mStatus = findViewById(R.id.status_text);			
			mDueDate = findViewById(R.id.duedate);			
			mDueTime = findViewById(R.id.duetime);	
			mRemind = findViewById(R.id.reminder);			
			mRepeat = findViewById(R.id.repeat);		
			
			mBtnPrioTop = findViewById(R.id.btn_prio_top);
			mBtnPrioHigh = findViewById(R.id.btn_prio_high);
			mBtnPrioMed = findViewById(R.id.btn_prio_med);
			mBtnPrioLow = findViewById(R.id.btn_prio_low);
			mBtnPrioNone = findViewById(R.id.btn_prio_none);

			break;
		case 1:
			// These four views live only in the page-1 layout, so they can be found only after
			// that page is inflated.
			mStartDate = findViewById(R.id.startdate);			
			mStartTime = findViewById(R.id.starttime);	
			mDuration = findViewById(R.id.duration);	
			mHideUntil = findViewById(R.id.hideUntil);			
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void furtherSettings() {
		// Same guard as setLocalViewAttribute: nothing runs until both pages are built.
		if (onCreateComplete) {
			furtherSettings(0);
			furtherSettings(1);
		}
	}

	/**
	 * Further settings.
	 * 
	 * @param pageId
	 *            the page id
	 */
	protected void furtherSettings(int pageId) {
		// Set layout
		setLayoutDetails(pageId);

		// Page 0 fills the folder, context, tag and goal name labels and then runs the superclass
		// settings; page 1 needs only the layout pass above. Unknown ids are ignored here rather
		// than rejected.
		switch (pageId) {
		case 0:
			// Set folder, context, tag and goal names
			folderLookup();
			contextLookup();
			tagLookup();
			goalLookup();

			super.furtherSettings();

			break;
		case 1:
			// Do nothing
			break;
		default:
			// Do nothing
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Task getTaskTemplate() {
		// Builds the defaults for a new task. An auto reminder is applied unless the screen was
		// opened from the inbox with the inbox auto-reminder preference off. Inbox tasks then
		// return early, while other tasks take folder, context, status, tags and goal from intent
		// extras and filter preferences, with optional inheritance from a parent task.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Task task = super.getTaskTemplate();

		// Preference values are stored as strings; the default "-1" is parsed to -1 and compared
		// with Reminder.None.value() below. A non-numeric value throws NumberFormatException.
		int autoReminder = Integer.parseInt(preferences.getString(this.getString(R.string.key_pref_auto_reminder), "-1"));
		boolean isAutoReminderInInbox = preferences.getBoolean(this.getString(R.string.key_pref_auto_reminder_inbox), false);
		// The list type arrives as an enum name; TaskListType.valueOf throws
		// IllegalArgumentException for a name it does not know.
		String type = mIntent.getStringExtra(TaskListType.class.getSimpleName());
		
		if ((type == null) 																			// detail mode
				|| (type != null && TaskListType.valueOf(type) != TaskListType.INBOX)				// not inbox mode
				|| (type != null && TaskListType.valueOf(type) == TaskListType.INBOX && isAutoReminderInInbox)	// inbox mode and setting on
				) {		// Enable auto reminder
			
			// The due date is set to the current hour with minutes, seconds and milliseconds
			// zeroed, then passed through DateHelper.rollDate. The reminder stores the preference
			// value as a relative code, and bindView shows codes up to Reminder.ThirtyDays.value()
			// by name.
			if(autoReminder > Reminder.None.value()) {			
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);				
				DateHelper.rollDate(calendar);				
				
				task.setDueDate(calendar.getTimeInMillis());
				task.setDueTimeSet(Boolean.TRUE);
				task.setReminder(autoReminder);				
			}
		}

		// Inbox tasks get no filter defaults
		if (type != null && TaskListType.valueOf(type) == TaskListType.INBOX) {
			return task;
		}
		
		long context = 0;
		int status = -1;
		long folder = 0;
		long goal = 0;
		String tem = "";
		
		// Status and context come from the first id in the stored filter preferences, while folder
		// and goal come from intent extras and default to 0 when absent.
		status = (int) TaskManager.getFirstIdFromFilter(this, 0, R.string.key_pref_filter_on_status);
		folder = mIntent.getLongExtra(Task.Column.FOLDER.value(), 0);
		context = TaskManager.getFirstIdFromFilter(this, 0, R.string.key_pref_filter_on_contexts);
		goal = mIntent.getLongExtra(Task.Column.GOAL.value(), 0);
		tem = preferences.getString(this.getString(R.string.key_pref_filter_on_tags), "");
		// A tag filter holding only id 0 wrapped in the delimiter is treated as no filter and
		// cleared, so the tag inheritance check below can apply.
		if (tem.equals("|\u00ac0|\u00ac")) {
			tem = "";
		}

		// With a parent task, folder, context and tags are inherited only when they are still 0 or
		// empty and the matching preference is on. Goal is inherited whenever its preference is
		// on, replacing any goal from the intent. For example, folder extra 0, inheritance on and
		// parent folder 12 give folder 12, while folder extra 5 stays 5.
		if (mParentTask != null) {

			if (folder == 0
					&& preferences.getBoolean(this.getString(R.string.key_pref_inherit_folder), Boolean.valueOf(this.getString(R.string.def_pref_inherit_folder)))) {
				folder = mParentTask.getFolder();
			}
			if (context == 0
					&& preferences.getBoolean(this.getString(R.string.key_pref_inherit_context), Boolean.valueOf(this.getString(R.string.def_pref_inherit_context)))) {
				context = mParentTask.getContext();
			}
			if (tem.length() == 0
					&& preferences.getBoolean(this.getString(R.string.key_pref_inherit_tags), Boolean.valueOf(this.getString(R.string.def_pref_inherit_tags)))) {
				tem = mParentTask.getTag();
			}
			if (preferences.getBoolean(this.getString(R.string.key_pref_inherit_goal), Boolean.valueOf(this.getString(R.string.def_pref_inherit_goal)))) {
				goal = mParentTask.getGoal();	
			}
		}

		task.setFolder(folder);
		task.setContext(context);
		task.setStatus(status);
		task.setTag(tem);
		task.setGoal(goal);
		
		// The default hide-until option is an index stored as an int preference; 0 is used when it
		// is unset.
		int idx = preferences.getInt(getString(R.string.key_pref_task_default_hide_until), 0);
		task.setHide(idx);

		return task;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addTaskFromHeaderButtons() {
		// Passes -1 as the current type so the type list has nothing preselected; the choice comes
		// back with request code 120.
		invokeTaskTypeList(-1);		
	}

	/**
	 * Folder lookup.
	 */
	private void folderLookup() {
		Folder folderPrj = null;
		long folderId = mTask.getFolder();
		// Get the folder
		if (folderId > 0) {
			FolderDAOImpl folderDao = new FolderDAOImpl(this);
			folderPrj = folderDao.findById(folderId);
			folderDao.destroy();
		}
		// A folder id that no longer matches a row also gives null here and shows none.
		if (folderPrj != null) {
			TextView folder = findViewById(R.id.folder);
			folder.setText(folderPrj.getTitle());
		} else {
			TextView folder = findViewById(R.id.folder);
			folder.setText(getString(R.string.none));
		}
	}

	/**
	 * Goal Lookup.
	 */
	private void goalLookup() {
		Goal goal = null;
		long goalId = mTask.getGoal();
		// Get the goal
		if (goalId > 0) {
			GoalDAOImpl goalDao = new GoalDAOImpl(this);
			goal = goalDao.findById(goalId);
			goalDao.destroy();
		}
		if (goal != null) {
			TextView goalView = findViewById(R.id.goal);
			goalView.setText(goal.getTitle());
		} else {
			TextView goalView = findViewById(R.id.goal);
			goalView.setText(getString(R.string.none));
		}
	}
	
	/**
	 * Context lookup.
	 */
	private void contextLookup() {
		GtdContext context = null;
		long contextId = mTask.getContext();
		// Get the context
		if (contextId > 0) {
			ContextDAOImpl contextDao = new ContextDAOImpl(this);
			context = contextDao.findById(contextId);
			contextDao.destroy();
		}
		if (context != null) {
			TextView contextView = findViewById(R.id.context);
			contextView.setText(context.getTitle());
		} else {
			TextView contextView = findViewById(R.id.context);
			contextView.setText(getString(R.string.none));
		}
	}

	/**
	 * Tag lookup.
	 */
	private void tagLookup() {
		if (mTask.getTag().length() > 0) {
			TagDAOImpl tagDao = new TagDAOImpl(this);
			StringBuilder sb = new StringBuilder();
			StringTokenizer tokenizer = new StringTokenizer(mTask.getTag(), "|\u00ac");
			Tag tag;
			while (tokenizer.hasMoreElements()) {
				tag = tagDao.findById(Long.parseLong((String) tokenizer.nextElement()));
				// Ids with no matching tag are left out of the label.
				if (tag != null) {
					sb.append(tag.getTitle());
					if (tokenizer.hasMoreElements()) {
						sb.append(", ");
					}
				}
			}
			tagDao.destroy();

			TextView tagView = findViewById(R.id.tags);
			tagView.setText(sb.toString());
		} else {
			TextView tagView = findViewById(R.id.tags);
			tagView.setText(getString(R.string.none));
		}
	}

	/**
	 * Gets the folder check item set.
	 * 
	 * @param all
	 *            the all
	 * 
	 * @return the folder check item set
	 */
	private ModelCheckItemSet getFolderItemSet(boolean all) {

		// Passing true lists hidden folders too (findAll); false lists only visible ones. The list
		// returned by the DAO is then modified in place, so it has to be modifiable.
		List<Folder> folders;
		FolderDAOImpl folderDao = new FolderDAOImpl(this);
		if (all) {
			folders = folderDao.findAll();
		} else {
			folders = folderDao.findAllVisible();
		}
		folderDao.destroy();

		Folder folder = new Folder();
		folder.setTitle(this.getString(R.string.none_explicit));
		// The placeholder at position 0 lets the user clear the folder; its id is whatever a new
		// Folder carries.
		folders.add(0, folder);

		List<String> items = new ArrayList<>();
		List<Long> itemsPos = new ArrayList<>();

		for (Folder folder_ : folders) {
			items.add(folder_.getTitle());
			itemsPos.add(Long.valueOf(folder_.getId()));
		}

		// The task folder id is boxed to Long for indexOf. The result is -1 when the folder is not
		// listed, for example a hidden folder while hidden ones are filtered out, and then no row
		// is preselected.
		int index = itemsPos.indexOf(mTask.getFolder());
		return new ModelCheckItemSet(items, index, itemsPos);
	}

	/**
	 * Gets the context check item set.
	 * 
	 * @return the context check item set
	 */
	private ModelCheckItemSet getContextCheckItemSet() {
		GtdContext context;
		List<String> items = new ArrayList<>();
		List<Long> itemsPos = new ArrayList<>();
		List<GtdContext> contexts;

		ContextDAOImpl contextDao = new ContextDAOImpl(this);
		contexts = contextDao.findAll();
		contextDao.destroy();

		// Unlike folders and goals, the none entry here has an explicit id 0, and context i from
		// the DAO sits at position i + 1.
		items.add(this.getString(R.string.none_explicit));
		itemsPos.add(0, (long) 0);

		for (int i = 0; i < contexts.size(); i++) {
			context = contexts.get(i);
			items.add(context.getTitle());
			itemsPos.add(i + 1, context.getId());
		}

		int index = itemsPos.indexOf(mTask.getContext());
		return new ModelCheckItemSet(items, index, itemsPos);
	}

	/**
	 * Gets the goal check item set.
	 *
	 * @param all the all
	 * @return the goal check item set
	 */
	private ModelCheckItemSet getGoalItemSet(boolean all) {
		List<Goal> goals;
		GoalDAOImpl goalDao = new GoalDAOImpl(this);
		if (all) {
			goals = goalDao.findAll();
		} else {
			goals = goalDao.findAllVisible();
		}
		goalDao.destroy();

		Goal goal = new Goal();
		goal.setTitle(this.getString(R.string.none_explicit));
		goals.add(0, goal);

		List<String> items = new ArrayList<>();
		List<Long> itemsPos = new ArrayList<>();

		for (Goal goal_ : goals) {
			items.add(goal_.getTitle());
			itemsPos.add(Long.valueOf(goal_.getId()));
		}

		int index = itemsPos.indexOf(mTask.getGoal());
		return new ModelCheckItemSet(items, index, itemsPos);
	}
	
	/**
	 * Gets the tag check item set.
	 * 
	 * @return the tag check item set
	 */
	private ModelCheckItemSet getTagCheckItemSet() {
		Tag tag;
		List<String> items = new ArrayList<>();
		List<Long> itemsPos = new ArrayList<>();
		List<Tag> tags;

		TagDAOImpl tagDao = new TagDAOImpl(this);
		tags = tagDao.findAll();
		tagDao.destroy();

		for (int i = 0; i < tags.size(); i++) {
			tag = tags.get(i);
			items.add(tag.getTitle());
			itemsPos.add(i, tag.getId());
		}

		// Parallel to items: entry i is true when tag i is in the task's tag string. Ids that
		// match no tag give index -1 and are skipped.
		boolean[] selectedItems = new boolean[items.size()];
		if (mTask.getTag().length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(mTask.getTag(), "|\u00ac");
			int index;
			while (tokenizer.hasMoreElements()) {
				index = itemsPos.indexOf(Long.valueOf((String) tokenizer.nextElement()));
				if (index > -1) {
					selectedItems[index] = true;
				}
			}
		}
		return new ModelCheckItemSet(items, selectedItems, itemsPos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void bindView() {
		// Binds both pages only after both exist, page 0 first.
		if (onCreateComplete) {
			bindView(0);
			bindView(1);
		}
	}

	/**
	 * Bind view.
	 * 
	 * @param pageId
	 *            the page id
	 */
	protected void bindView(int pageId) {

		// Labels are looked up as string resources named after the enum constant or its resId
		// string. A string resource must exist under each such name, because getIdentifier returns
		// 0 for a missing one and setText(0) then throws.
		switch (pageId) {
		case 0:
			super.bindView();

			/*
			 * Build type
			 */
			mType.setText(getResources().getIdentifier(TaskType.getTaskType(mTask.getType()).resId(), "string", getPackageName()));
			// Status 0 is shown as none instead of being looked up by name.
			mStatus.setText(mTask.getStatus() == 0 ? R.string.none : getResources().getIdentifier(Status.getStatus(mTask.getStatus()).name(), "string", getPackageName()));

			mDueDate.setText(GuiHelper.formatDateOrNone(this, mTask.getDueDate(), mDateLongPattern));			
			mDueTime.setText(GuiHelper.formatTimeOrNone(this, mTask.getDueDate(), mTask.isDueTimeSet(), mTimePattern));

			// Reminder values above Reminder.ThirtyDays.value() are absolute epoch milliseconds
			// and are shown as date @ time. Negative values mean none, and the rest are relative
			// codes shown by their Reminder name.
			if(mTask.getReminder() > Reminder.ThirtyDays.value()) {		
				mRemind.setText(GuiHelper.formatDateOrNone(this, mTask.getReminder(), mDateShortPattern)+ " @ " + GuiHelper.formatTimeOrNone(this, mTask.getReminder(), true, mTimePattern));				
			} else {
				mRemind.setText((mTask.getReminder() < 0l) ? R.string.none : getResources().getIdentifier(Reminder.getReminder(mTask.getReminder()).name(), "string", getPackageName()));				
			}

			/*
			 * Build repeat
			 */
			if(Repeat.getRepeat(mTask.getRepeat_new()).ordinal() < Repeat.EveryXT.ordinal() 
					|| Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.WITHPARENT) {
				mRepeat.setText(TaskManager.isRecurrentEvent(mTask) ? getResources().getIdentifier(Repeat.getRepeat(mTask.getRepeat_new()).name(), "string", getPackageName()) : R.string.none);
			} else if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.EveryXT) {
				mRepeat.setText(GuiHelper.getLabel(this, new EveryXTHelper(mTask.getRepeat_new())));				
			} else if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.OnTheXD) {				
				OnTheXDHelper onTheXDHelper = OnTheXDHelperFactory.getInstance(mTask.getRepeat_new());
				mRepeat.setText(GuiHelper.getLabel(this, onTheXDHelper));
			} else if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.EveryW) {
				mRepeat.setText(GuiHelper.getLabel(this, new EveryWHelper(mTask.getRepeat_new())));
			} else if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.LastDayOfEveryXM) {
				mRepeat.setText(GuiHelper.getLabel(this, new LastDayOfEveryMonthHelper(mTask.getRepeat_new())));
			}

			break;
		case 1:			
			mStartDate.setText(GuiHelper.formatDateOrNone(this, mTask.getStartDate(), mDateLongPattern));			
			mStartTime.setText(GuiHelper.formatTimeOrNone(this, mTask.getStartDate(), mTask.isStartTimeSet(), mTimePattern));

			mDuration.setText(GuiHelper.renderDuration(this, mTask.getDuration(), " ", false));

			// Only the GivenDate mode has a concrete date to show; every other mode shows the
			// HideUntil option name.
			if(mTask.getHide() == HideUntil.GivenDate.value()) {
				mHideUntil.setText(GuiHelper.formatDateOrNone(this, mTask.getHideUntil(), mDateLongPattern));	
			} else {
				mHideUntil.setText(getResources().getIdentifier(HideUntil.getHideUntil(mTask.getHide()).name(), "string", getPackageName()));	
			}

			break;
		default:
			// Do nothing
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setLayoutDetails() {
		if (onCreateComplete) {
			setLayoutDetails(0);
			setLayoutDetails(1);
		}
	}

	/**
	 * Sets the layout details.
	 * 
	 * @param pageId
	 *            the page id
	 */
	protected void setLayoutDetails(int pageId) {

		switch (pageId) {
		case 0:
			// Runs the superclass layout pass before the page-0 specifics below.
			super.setLayoutDetails();

			// Additional notes divider
			if (mTask.getId() > 0l && mUseAdditionalNotes) {
				findViewById(R.id.divider_additional_notes).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.divider_additional_notes).setVisibility(View.GONE);
			}

			// Need to overwrite children counter
			if (mTask.getId() > 0) {
				mTask.setChildren(mDao.getAllChildrenCounter(mTask.getId()));
			}
			
			// Manage the type header
			if (mTask.getChildren() > 0) {
				View esploso = findViewById(R.id.btn_type);
				if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
					((TextView) esploso.findViewById(R.id.type_label)).setTextColor(getResources().getColor(R.color.disabled_dark));
					((TextView) esploso.findViewById(R.id.type_text)).setTextColor(getResources().getColor(R.color.disabled_dark));	
				} else {
					((TextView) esploso.findViewById(R.id.type_label)).setTextColor(getResources().getColor(com.dg.cloud.dropbox.R.color.disabled));
					((TextView) esploso.findViewById(R.id.type_text)).setTextColor(getResources().getColor(com.dg.cloud.dropbox.R.color.disabled));
				}			
			}

			// Due date
			if (mTask.getDueDate() > 0) {
				findViewById(R.id.btn_del_duedate).setVisibility(View.VISIBLE);		
			} else {
				findViewById(R.id.btn_del_duedate).setVisibility(View.GONE);
			}
			// Due time
			if (mTask.isDueTimeSet()) {
				findViewById(R.id.btn_del_duetime).setVisibility(View.VISIBLE);
			} else {			
				findViewById(R.id.btn_del_duetime).setVisibility(View.GONE);
			}	
			// Floating event flag
			if (mTask.getFloatingEvent() > 0) {
				findViewById(R.id.floatingFlag).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.floatingFlag).setVisibility(View.GONE);
			}
			// Remind
			if (mTask.getReminder() != Reminder.None.value()) {
				findViewById(R.id.btn_del_reminder).setVisibility(View.VISIBLE);		
			} else {
				findViewById(R.id.btn_del_reminder).setVisibility(View.GONE);
			}
			// Repeat
			if (TaskManager.isRecurrentEvent(mTask)) {
				findViewById(R.id.btn_del_repeat).setVisibility(View.VISIBLE);	
			} else {
				findViewById(R.id.btn_del_repeat).setVisibility(View.GONE);
			}

			// Manage the GROUP BUTTON: 1) decorating, 2) enabling/disabling.
			decorateGroupBtn(mBtnPrioNone, false);
			decorateGroupBtn(mBtnPrioLow, false);
			decorateGroupBtn(mBtnPrioMed, false);
			decorateGroupBtn(mBtnPrioHigh, false);			
			decorateGroupBtn(mBtnPrioTop, false);
			int btnSelected = mTask.getPriority();
			if (btnSelected == -1) {
				decorateGroupBtn(mBtnPrioNone, true);
			} else if (btnSelected == 0) {
				decorateGroupBtn(mBtnPrioLow, true);
			} else if (btnSelected == 1) {
				decorateGroupBtn(mBtnPrioMed, true);
			} else if (btnSelected == 2) {
				decorateGroupBtn(mBtnPrioHigh, true);
			} else if (btnSelected == 3) {
				decorateGroupBtn(mBtnPrioTop, true);
			}

			break;
		case 1:
			// Start date
			if (mTask.getStartDate() > 0) {
				findViewById(R.id.btn_del_startdate).setVisibility(View.VISIBLE);		
			} else {
				findViewById(R.id.btn_del_startdate).setVisibility(View.GONE);
			}
			// Start time
			if (mTask.isStartTimeSet()) {
				findViewById(R.id.btn_del_starttime).setVisibility(View.VISIBLE);		
			} else {
				findViewById(R.id.btn_del_starttime).setVisibility(View.GONE);
			}		

			// Duration
			if (mTask.getDuration() > 0) {
				findViewById(R.id.btn_del_duration).setVisibility(View.VISIBLE);		
			} else {
				findViewById(R.id.btn_del_duration).setVisibility(View.GONE);
			}
			break;
		default:
			// Do nothing
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setListeners() {
		// Registers listeners on both pages once both are inflated.
		if (onCreateComplete) {
			setListeners(0);
			setListeners(1);
		}
	}

	/**
	 * Sets the listeners.
	 * 
	 * @param pageId
	 *            the page id
	 */
	protected void setListeners(int pageId) {

		switch (pageId) {
		case 0:
			// Buttons registered with this are handled by the activity's onClick, and the ids they
			// carry are the ones manageOnClick branches on; dialogs and menus use the dedicated
			// listener fields.
			super.setListeners();

			findViewById(R.id.btn_type).setOnClickListener(onTypePress);			
			findViewById(R.id.btn_status).setOnClickListener(onStatusPress);			
			findViewById(R.id.btn_duedate).setOnClickListener(this);
			// The long press toggles the floating due date; onDueDateLongPress returns true, so a
			// long press does not also open the calendar.
			findViewById(R.id.btn_duedate).setOnLongClickListener(onDueDateLongPress);
			findViewById(R.id.btn_duetime).setOnClickListener(this);	
			
			findViewById(R.id.btn_reminder).setOnClickListener(onRemindPress);
			findViewById(R.id.btn_repeat).setOnClickListener(onRepeatPress);
			
			findViewById(R.id.btn_del_duedate).setOnClickListener(this);
			findViewById(R.id.btn_del_duetime).setOnClickListener(this);
			findViewById(R.id.btn_del_reminder).setOnClickListener(this);
			findViewById(R.id.btn_del_repeat).setOnClickListener(this);
			
			findViewById(R.id.btn_prio_top).setOnClickListener(onPriorityPress);
			findViewById(R.id.btn_prio_high).setOnClickListener(onPriorityPress);
			findViewById(R.id.btn_prio_med).setOnClickListener(onPriorityPress);
			findViewById(R.id.btn_prio_low).setOnClickListener(onPriorityPress);
			findViewById(R.id.btn_prio_none).setOnClickListener(onPriorityPress);
			
			findViewById(R.id.btn_parent).setOnClickListener(onParentPress);
			findViewById(R.id.btn_folder).setOnClickListener(onFolderPress);			
			findViewById(R.id.btn_context).setOnClickListener(onContextPress);
			findViewById(R.id.btn_tags).setOnClickListener(onTagPress);
			findViewById(R.id.btn_goal).setOnClickListener(onGoalPress);			
			break;
		case 1:			
			findViewById(R.id.btn_startdate).setOnClickListener(this);
			findViewById(R.id.btn_starttime).setOnClickListener(this);	
	
			findViewById(R.id.btn_del_startdate).setOnClickListener(this);
			findViewById(R.id.btn_del_starttime).setOnClickListener(this);			
			
			findViewById(R.id.btn_duration).setOnClickListener(this);
			findViewById(R.id.btn_del_duration).setOnClickListener(this);
			
			findViewById(R.id.btn_hideUntil).setOnClickListener(onHidePress);
			break;
		default:
			// Same rule as setLocalViewAttribute: only pages 0 and 1 are known.
			throw new IllegalStateException();
		}
	}

	/**
	 * Move to another parent.
	 */
	private View.OnClickListener onParentPress = new View.OnClickListener() {

		// Builds the move menu as two parallel lists so the clicked index maps back to an option.
		// A task with a parent gets switch-to-project and move-out first; every task gets
		// move-to-project; only plain TASK types get move-to-checklist. A child TASK therefore
		// sees four entries, and a top-level project sees one.
		public void onClick(View v) {
			// Menu
			List<TaskMoveOption> options = new ArrayList<>();
			List<String> items = new ArrayList<>();
			if (mTask.getParent() > 0l) {
				options.add(TaskMoveOption.SWITCH_TO_PROJECT);
				items.add(getString(getResources().getIdentifier(TaskMoveOption.SWITCH_TO_PROJECT.resId(), "string", getPackageName())));
				options.add(TaskMoveOption.MOVE_OUT);
				// The move-out label gets the project word inserted through String.format.
				items.add(String.format(getString(R.string.menu_move_out), getString(R.string.PROJECT)));

			}
			options.add(TaskMoveOption.MOVE_TO_PROJECT);
			items.add(getString(R.string.menu_move_to_project));

			if(TaskType.getTaskType(mTask.getType()) == TaskType.TASK) {
				options.add(TaskMoveOption.MOVE_TO_CHECKLIST);
				items.add(getString(R.string.menu_move_to_checklist));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailExt.this);
			builder.setTitle(R.string.menu_move_title).setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
						dialog.cancel();
					}
				})
				.setAdapter(new ArrayAdapter<>(TaskDetailExt.this, android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Switch to the parent project, move out of it, or move into a project / checklist
						if (options.get(item) == TaskMoveOption.SWITCH_TO_PROJECT) {							
							Intent intent = new Intent(TaskDetailExt.this, TaskList.class);
							intent.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
							intent.putExtra("WIDGET_CLICK", getIntent().getBooleanExtra("WIDGET_CLICK", Boolean.FALSE));
							intent.putExtra(Task.Column.ID.name(), mTask.getParent());
							startActivity(intent);
							mIntent.putExtra(TaskMoveOption.SWITCH_TO_PROJECT.name(), mTask.getParent());
							setResult(RESULT_CANCELED, IntentUtility.getTrustedIntent(mIntent, TaskDetailExt.this));
							finish();
						} else if (options.get(item) == TaskMoveOption.MOVE_OUT) {							
							// Moving out clears the parent. A WITHPARENT repeat is reset because
							// that option needs a parent, and buildRepeatOptionsAdapter hides it
							// for top-level tasks.
							mTask.setParent(0l);
							// Reset the repeat option
							if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.WITHPARENT) {
								mTask.setRepeat_new(Repeat.Norepeat.name());
							}							
							parentLookup();
							changed();
						} else if (options.get(item) == TaskMoveOption.MOVE_TO_PROJECT) {
							//Build the list of valid containers
							List<Task> parentList = mDao.findMoveIntoProjects(TaskType.PROJECT.value(), mTask);
							final List<Task> finalList = TaskManager.filterMoveIntoProjects(mDao, mTask.getId(), parentList, false);							
							// The empty id list means no entry is preselected.
							ModelAdapter adapter = new ModelAdapter<>(TaskDetailExt.this, new ArrayList<Long>(), finalList);
							new AlertDialog.Builder(TaskDetailExt.this)									
							.setTitle(R.string.menu_move_to_project)
							.setIcon(R.drawable.icon_move)
							.setCancelable(true)
							.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
									dialog.cancel();
								}
							}).setAdapter(adapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mTask.setParent(finalList.get(item).getId());
									parentLookup();
									changed();
								}
							}).create().show();
						} else if (options.get(item) == TaskMoveOption.MOVE_TO_CHECKLIST) {
							final List<Task> parentList = mDao.findMoveIntoProjects(TaskType.CHECKLIST.value(), mTask);							
							ModelAdapter adapter = new ModelAdapter<>(TaskDetailExt.this, new ArrayList<Long>(), parentList);
							new AlertDialog.Builder(TaskDetailExt.this)									
							.setTitle(R.string.menu_move_to_checklist)
							.setIcon(R.drawable.icon_move)
							.setCancelable(true)
							.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
									dialog.cancel();
								}
							}).setAdapter(adapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									long checkListId = parentList.get(item).getId();

									// Replaces mTask with its converted checklist-item form and
									// marks it changed before the back press, so the back handling
									// works on the converted task. A plain TaskDetail screen then
									// opens for the same id.
									mTask = TaskManager.convertFromTaskToItem(mTask, checkListId);									
									mChanged = true;
									getOnBackPressedDispatcher().onBackPressed();
									
									Intent intent = new Intent(TaskDetailExt.this, TaskDetail.class);
									intent.putExtra(Task.Column.ID.value(), mTask.getId());	
									startActivity(intent);								
								}
							}).create().show();
						}
					}
				});
			AlertDialog moveDialog = builder.create();
			moveDialog.setIcon(R.drawable.icon_move);
			moveDialog.show();
		}
	};

	/**
	 * Change task Type.
	 */
	private View.OnClickListener onTypePress = new View.OnClickListener() {

		public void onClick(View v) {

			// An unsaved task (id 0) can always change type. A saved task re-counts its children
			// in the database and can change only with none; otherwise a warning shows the child
			// count.
			if (mTask.getId() == 0) {
				invokeTaskTypeList(mTask.getType());				
			} else {
				mTask.setChildren(mDao.getAllChildrenCounter(mTask.getId()));
				if(mTask.getChildren() == 0) {
					invokeTaskTypeList(mTask.getType());					
				} else {
					new AlertDialog.Builder(TaskDetailExt.this).setTitle(R.string.msg_not_allowed)
						.setMessage(String.format(getString(R.string.msg_type_change_not_allowed), Integer.toString(mTask.getChildren())))
						.setIcon(R.drawable.ic_warning)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
								dialog.dismiss();
							}
						}).create().show();
				}
			}
		}
	};

	/**
	 * Change task Status.
	 */
	private View.OnClickListener onStatusPress = new View.OnClickListener() {

		public void onClick(View v) {

			// The adapter lists Status constants with the current one marked. The clicked index is
			// read as Status.values()[item], so the adapter rows must follow enum order.
			EnumAdapter adapter = new EnumAdapter<>(TaskDetailExt.this, Status.getStatus(mTask.getStatus()), Status.class, null);
			new AlertDialog.Builder(TaskDetailExt.this)									
			.setTitle(R.string.status)
			.setIcon(R.drawable.status_dialog)
			.setCancelable(true)	
			.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
					dialog.cancel();
				}
			}).setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {						
					if (mTaskManager.setStatus(mTask, Status.values()[item].value())) {
						changed();						
					}
				}
			}).create().show();
		}
	};	

	/**
	 * Sets the priority.
	 */
	private View.OnClickListener onPriorityPress = new View.OnClickListener() {

		public void onClick(View v) {
			// Maps each button id to its Priority value. An unknown id leaves the priority
			// unchanged, yet changed() still runs.
			switch (v.getId()) {
			case R.id.btn_prio_top:
				mTask.setPriority(Priority.TOP.value());
				break;
			case R.id.btn_prio_high:
				mTask.setPriority(Priority.HIGH.value());
				break;
			case R.id.btn_prio_med:
				mTask.setPriority(Priority.MED.value());
				break;
			case R.id.btn_prio_low:
				mTask.setPriority(Priority.LOW.value());
				break;
			case R.id.btn_prio_none:
				mTask.setPriority(Priority.None.value());
				break;
			default:
				// Do nothing
				break;
			}					

			changed();
		}
	};

	/**
	 * Sets the folder.
	 */
	private View.OnClickListener onFolderPress = new View.OnClickListener() {

		public void onClick(View v) {
			// The view tag stores the show-hidden toggle for this button and is absent on the
			// first press. The neutral button flips the tag and calls this listener again, so the
			// dialog reopens with a list built for the other mode and a label naming the opposite
			// action.
			boolean tempBool = false;
			if (v.getTag() != null) {
				tempBool = (Boolean) v.getTag();
			}
			final boolean showHidden = tempBool;
			final View v_ = v;

			final ModelCheckItemSet folderItemSet = getFolderItemSet(showHidden);

			AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailExt.this, GuiHelper.getDialogTheme(TaskDetailExt.this));
			builder.setTitle(R.string.folders)
				.setIcon(R.drawable.office_folders)
				.setCancelable(true)
				.setSingleChoiceItems(folderItemSet.getItems(), folderItemSet.getCheckedItem(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {						
						// The row index maps to a folder id through the parallel id list; labels
						// and changed() update only when the manager reports a change, and the
						// dialog closes in either case.
						if (mTaskManager.setFolder(mTask, (Long) folderItemSet.getItemsPosition().get(item))) {
							folderLookup();
							changed();
						}
						dialog.dismiss();
					}
				}).setNeutralButton(showHidden ? R.string.btn_filter_hidden : R.string.btn_show_hidden, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
						dialog.cancel();
						v_.setTag(Boolean.valueOf(!showHidden));
						onFolderPress.onClick(v_);
					}
				}).setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
						// Do nothing
					}
				});
			builder.create().show();

		}
	};

	/**
	 * Sets the goal.
	 */
	private View.OnClickListener onGoalPress = new View.OnClickListener() {

		public void onClick(View v) {
			// Same show-hidden toggle as the folder dialog, stored in the goal button's own tag.
			boolean tempBool = false;
			if (v.getTag() != null) {
				tempBool = (Boolean) v.getTag();
			}
			final boolean showHidden = tempBool;
			final View v_ = v;

			final ModelCheckItemSet goalItemSet = getGoalItemSet(showHidden);

			AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailExt.this, GuiHelper.getDialogTheme(TaskDetailExt.this));
			builder.setTitle(R.string.goals)
				.setIcon(R.drawable.target)
				.setCancelable(true)
				.setSingleChoiceItems(goalItemSet.getItems(), goalItemSet.getCheckedItem(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {						
						if (mTaskManager.setGoal(mTask, (Long) goalItemSet.getItemsPosition().get(item))) {
							goalLookup();
							changed();
						}
						dialog.dismiss();
					}
				}).setNeutralButton(showHidden ? R.string.btn_filter_hidden : R.string.btn_show_hidden, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
						dialog.cancel();
						v_.setTag(Boolean.valueOf(!showHidden));
						onGoalPress.onClick(v_);
					}
				}).setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
						// Do nothing
					}
				});
			builder.create().show();

		}
	};

	/**
	 * Sets the context.
	 */
	private View.OnClickListener onContextPress = new View.OnClickListener() {

		public void onClick(View v) {		
			// Discards any cached managed dialog for this id before showDialog asks onCreateDialog
			// again, so the context list is rebuilt from the database.
			removeDialog(Task.Column.CONTEXT.code());
			showDialog(Task.Column.CONTEXT.code());
		}
	};

	/**
	 * Sets the tag.
	 */
	private View.OnClickListener onTagPress = new View.OnClickListener() {

		public void onClick(View v) {
			// onCreateDialog shows the tag dialog itself and returns null, so the framework caches
			// nothing and every showDialog builds a fresh list.
			showDialog(Task.Column.TAG.code());		
		}
	};

	/*
	 * REMINDER
	 */
	/**
	 * On remind press.
	 */
	private View.OnClickListener onRemindPress = new View.OnClickListener() {

		public void onClick(View v) {

			// The adapter lists Reminder constants with the current one marked, and the index is
			// read as Reminder.values()[item], so rows must follow enum order.
			EnumAdapter adapter = new EnumAdapter<>(TaskDetailExt.this, Reminder.getReminder(mTask.getReminder()), Reminder.class, null);
			new AlertDialog.Builder(TaskDetailExt.this)		
			.setTitle(R.string.remind_dialog_title)
			.setIcon(R.drawable.alarmclock)
			.setCancelable(true)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// The Time option needs an absolute date and time. The starting date (the
					// current reminder, or today when it is not set) goes into
					// mTempRemindDateTask, and the calendar result under code 504 then leads to
					// time dialog 505, which writes the final milliseconds into mTask.
					if (Reminder.values()[item].value() == Reminder.Time.value()) {	
						mTempRemindDateTask.setReminder(GuiHelper.getDateOrToday(mTask.getReminder()));
						
						Intent intent = new Intent(TaskDetailExt.this, CalendarActivity.class);			
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				
						intent.putExtra("KEY_CURR_DATE", mTempRemindDateTask.getReminder());
						intent.putExtra("KEY_TITLE", getText(R.string.remind));
						// Reminder date request
						startActivityForResult(intent, 504);
					} else {
						// Other options store their relative code through the manager.
						if(mTaskManager.setReminder(mTask, Reminder.values()[item].value()))					
							changed();
					}
				}
			}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
					dialog.cancel();
				}
			})
			.create()
			.show();
		}
	};	

	/*
	 * REPEAT
	 */
	/**
	 * On repeat press.
	 */
	private View.OnClickListener onRepeatPress = new View.OnClickListener() {

		public void onClick(View v) {
			
			// Snapshot of the current rule. The option labels and the advanced editors start from
			// it, and it is updated only when an editor applies a new rule.
			mRepeatTmp1 = mTask.getRepeat_new();	
			
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailExt.this)
				.setTitle(R.string.repeat)
				.setIcon(R.drawable.redo)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
						dialog.dismiss();
					}
				});	
			
			LayoutInflater inflater = LayoutInflater.from(TaskDetailExt.this);
			final View layout = inflater.inflate(R.layout.repeat_dialog, (ViewGroup) findViewById(R.id.layout_root));

			/*
			 * Build repeat from radiogroup widget
			 */
			RadioGroup radiogroup = (RadioGroup) layout.findViewById(R.id.rdbGp);
			radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(@SuppressWarnings("unused") RadioGroup group, int checkedId) {
					// The repeat origin is written to the task immediately and mChanged is set
					// directly, without changed(), so the labels are not rebound here.
					mChanged = true;

					if(checkedId == R.id.repeatFromDuedate) mTask.setRepeat_from(RepeatFrom.Duedate.value());
					else mTask.setRepeat_from(RepeatFrom.Completion.value());
				}
			});

			// A repeat_from of 0 checks the due-date button, anything else checks completion. The
			// listener is already attached, so this initial check also runs it and sets mChanged.
			if(mTask.getRepeat_from() == 0) {
				RadioButton repeatFromDueDateRadioBtn = radiogroup.findViewById(R.id.repeatFromDuedate);
				repeatFromDueDateRadioBtn.setChecked(true);
			} else {
				RadioButton repeatFromCompletionRadioBtn = radiogroup.findViewById(R.id.repeatFromCompletion);
				repeatFromCompletionRadioBtn.setChecked(true);
			}

			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();

			// Rows follow Repeat.values() order, and the adapter reports the current rule as its
			// selection.
			final StringAdapter adapter = buildRepeatOptionsAdapter();

			final ListView repeatListView = layout.findViewById(R.id.list);
			repeatListView.setAdapter(adapter);

			// Set default selection
			repeatListView.setSelection(adapter.getSelection());

			repeatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(@SuppressWarnings("unused") AdapterView<?> a, @SuppressWarnings("unused") View v, int position, @SuppressWarnings("unused") long id) {

					// List positions are compared with Repeat values directly, so rows must line
					// up with the enum order built in buildRepeatOptionsAdapter. Simple options
					// and WITHPARENT apply at once and close the dialog; advanced ones open an
					// editor over it.
					if(position < Repeat.EveryXT.value() || position == Repeat.WITHPARENT.value()) {
						if(mTaskManager.setRepeat(mTask, position)) {					
							changed();
						}
						alertDialog.dismiss();
					} else {
						manageAdvancedRepeating(alertDialog, repeatListView, position);
					}					
				}
			});

			alertDialog.show();			
		}
	};

	/**
	 * Builds the string array repeat options.
	 */
	@SuppressWarnings("synthetic-access")
	private StringAdapter buildRepeatOptionsAdapter() {

		// Adds one label per Repeat constant in enum order and leaves out WITHPARENT for tasks
		// without a parent. Simple options use a string resource named like the constant. Advanced
		// ones are labelled by a helper parsed from mRepeatTmp1, so the row shows the current
		// custom rule. The helper fields are nulled after use and hold state only while an editor
		// is open.
		int selectedPosition = -1;
		List<String> adapterList = new ArrayList<>();		

		Repeat allRepeatOptions[] = Repeat.values();	

		for (int i = 0; i < allRepeatOptions.length; i++) {			
			if(allRepeatOptions[i] == Repeat.WITHPARENT && mTask.getParent() == 0) continue;

			if(allRepeatOptions[i].ordinal() < Repeat.EveryXT.ordinal() || allRepeatOptions[i] == Repeat.WITHPARENT) {					
				adapterList.add(getString(getResources().getIdentifier(allRepeatOptions[i].name(), "string", getPackageName())));		
			} else if(allRepeatOptions[i] == Repeat.EveryXT) {				
				mEveryXTHelper = new EveryXTHelper(mRepeatTmp1);
				adapterList.add(GuiHelper.getLabel(this, mEveryXTHelper));
				mEveryXTHelper = null;
			} else if(allRepeatOptions[i] == Repeat.OnTheXD) {				
				mOnTheXDHelper = OnTheXDHelperFactory.getInstance(mRepeatTmp1);
				adapterList.add(GuiHelper.getLabel(this, mOnTheXDHelper));
				mOnTheXDHelper = null;
			} else if(allRepeatOptions[i] == Repeat.EveryW) {					
				mEveryWHelper = new EveryWHelper(mRepeatTmp1);
				adapterList.add(GuiHelper.getLabel(this, mEveryWHelper));
				mEveryWHelper = null;
			} else if(allRepeatOptions[i] == Repeat.LastDayOfEveryXM) {
				adapterList.add(GuiHelper.getLabel(this, new LastDayOfEveryMonthHelper(mRepeatTmp1)));
			}
			
			// selectedPosition is the enum index of the current rule, or -1 when none matches.
			if(allRepeatOptions[i] == Repeat.getRepeat(mRepeatTmp1)) {
				selectedPosition = i;
			}
		}
		
		return new StringAdapter(this, selectedPosition, adapterList.toArray(new String[0]));
	}

	private void manageAdvancedRepeating(AlertDialog alertDialog, ListView repeatListView, int position) {
		// Every editor starts from the current rule; only OK copies the edited mRepeatTmp2 back.
		mRepeatTmp2 = mRepeatTmp1;
		
		if(position == Repeat.EveryXT.value()) {
			manageEveryXT(repeatListView, position);
		} else if(position == Repeat.OnTheXD.value()) {
			manageOnTheXDM(repeatListView, position);
		} else if(position == Repeat.EveryW.value()) {
			manageEveryW(repeatListView, position);
		} else if(position == Repeat.LastDayOfEveryXM.value()) {
			// The last-day rule has no editor; it is applied at once and the repeat dialog closes.
			manageLastDayOfEveryMonth(repeatListView, position);
			alertDialog.dismiss();
		}		
	}

	/**
	 * The implementation of wheel changed listener
	 */
	OnWheelChangedListener format1WheelListener = new OnWheelChangedListener() {
		// Each move re-parses mRepeatTmp2 into the helper, then rebuilds the rule text as literal,
		// count and unit.
		public void onChanged(WheelView wheel, @SuppressWarnings("unused") int oldValue, int newValue) {
			mEveryXTHelper.setValue(mRepeatTmp2);

			StringBuilder sb = new StringBuilder();
			// Wheel1 lists counts 1 to 365, so index newValue means count newValue + 1. Moving it
			// to index 2 writes count 3 with the current unit, and the "s" suffix is added because
			// the count is above 1.
			if (wheel.getId() == R.id.wheel1) {

				sb.append(mEveryXTHelper.getLiteral()).append(" ");
				sb.append(newValue + 1).append(" ");
				sb.append(AdvancedRepeat.UnitOfTime.getUnitOfTime(mEveryXTHelper.getUnitOfTime()));
				if (newValue > 0) {
					sb.append("s");
				}

			} else if (wheel.getId() == R.id.wheel2) {				
				sb.append(mEveryXTHelper.getLiteral()).append(" ");			
				sb.append(mEveryXTHelper.getX()).append(" ");			
				sb.append(AdvancedRepeat.UnitOfTime.values()[newValue]);
				if (mEveryXTHelper.getX() > 1) {
					sb.append("s");
				}
			}
			
			mRepeatTmp2 = sb.toString();
		}
	};

	/**
	 * The implementation of wheel changed listener
	 */
	OnWheelChangedListener format3WheelListener = new OnWheelChangedListener() {
		// Re-parses mRepeatTmp2, applies the change from whichever wheel moved and regenerates the
		// rule with rebuildValue. Wheel1 picks the ordinal by enum index. Wheel2 maps the
		// displayed weekday row to its English name through mInternalWeekdays.
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			mOnTheXDHelper.setValue(mRepeatTmp2);

			if (wheel.getId() == R.id.wheel1) {
				mOnTheXDHelper.setOrdinal(AdvancedRepeat.Ordinal.values()[newValue].name());				
			} else if (wheel.getId() == R.id.wheel2) {
				mOnTheXDHelper.setDay(AdvancedRepeat.Days.getDays(mInternalWeekdays[newValue]).name());
			} else if (wheel.getId() == R.id.wheel3) {
				// Handles OnTheXDM -> OnTheXD conversion.
				if(newValue == 0) {
					OnTheXDHelper tmpHelper = new OnTheXDHelper("");
					tmpHelper.setOrdinal(mOnTheXDHelper.getOrdinal());
					tmpHelper.setDay(mOnTheXDHelper.getDay());
					mOnTheXDHelper = tmpHelper;					
				// Handles OnTheXD -> OnTheXDM conversion.
				} else if(oldValue == 0) {
					OnTheXDMHelper tmpHelper = new OnTheXDMHelper("");
					tmpHelper.setOrdinal(mOnTheXDHelper.getOrdinal());
					tmpHelper.setDay(mOnTheXDHelper.getDay());
					mOnTheXDHelper = tmpHelper;
				}
				mOnTheXDHelper.setMonths(Integer.toString(newValue+1));				
			}

			mRepeatTmp2 = mOnTheXDHelper.rebuildValue();
		}
	};

	//Hide
	private View.OnClickListener onHidePress = new View.OnClickListener() {

		public void onClick(View v) {
			// Works out whether the dialog's top radio option applies to the task's current hide
			// mode, and passes that together with the mode to the shared dialog.
			mHideUntilDue = isHideUntilDuedateRadioBtn(mTask.getHide());
			
			// Adapter related
			HideUntilBean params = new HideUntilBean();
			params.hideCode = mTask.getHide();
			params.hideUntilDue = mHideUntilDue; 			
			GuiHelper.createDialogHideUntil(TaskDetailExt.this, params, true, new AdapterView.OnItemClickListener () {
				public void onItemClick(@SuppressWarnings("unused") AdapterView<?> parent, View view, @SuppressWarnings("unused") int position, @SuppressWarnings("unused") long id) {
					
					// Each row's view tag holds a HideUntil constant name; any other tag makes
					// valueOf throw.
					HideUntil hideUntil = HideUntil.valueOf((String) view.getTag());
					
					int hideUntilIndex = hideUntil.value();
					// GivenDate stores the mode first, then asks CalendarActivity for the date,
					// starting from the current hide-until date or today. changed() runs later, in
					// the mStartForResult callback, when a date comes back.
					if(hideUntilIndex == HideUntil.GivenDate.value()) {
						mTaskManager.setHideUntil(mTask, hideUntilIndex);
						
						Intent intent = new Intent(TaskDetailExt.this, CalendarActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("KEY_CURR_DATE", GuiHelper.getDateOrToday(mTask.getHideUntil()));
						intent.putExtra("KEY_TITLE", getText(R.string.hideUntil));
                        mStartForResult.launch(intent);
					} else {
						if (mTaskManager.setHideUntil(mTask, hideUntilIndex)) {					
							changed();
						}
					}
				}
			});
		}
	};

	/**
	 * Evaluates if the radio button on top of "Hide until" list has to be shown:
	 * true when the task's hideUntil state is DontHide or is not part of the filtered hideUntil list.
	 * 
	 * @param hideCode the current hideUntil state of the task
	 * @return true, if the current hideUntil state has to be shown
	 */
	public static boolean isHideUntilDuedateRadioBtn(int hideCode) {

		// Returns true when the task does not hide or its hide option is missing from the filtered
		// list the dialog offers. A DontHide task, for example, returns true.
		HideUntil[] hideUntilList = GuiHelper.getHideUntilFilter(true, true);
		HideUntil taskHideUntil = HideUntil.getHideUntil(hideCode);
		
		return taskHideUntil == HideUntil.DontHide || !Arrays.asList(hideUntilList).contains(taskHideUntil);			
	}


	/**
	 * Shows the every-X-time repeat dialog.
	 * 
	 * @param repeatListView the list of repeat options
	 * @param position the position
	 */
	private void manageEveryXT(ListView repeatListView, int position) {
		// A task that does not already repeat every X time starts from "Every 1 day" with a
		// cleared helper; otherwise the helper parses the existing rule.
		if (Repeat.EveryXT != Repeat.getRepeat(mRepeatTmp2)) {
			mRepeatTmp2 = "Every 1 day";
			mEveryXTHelper = new EveryXTHelper(mRepeatTmp2);
			mEveryXTHelper.clear();
		} else {
			mEveryXTHelper = new EveryXTHelper(mRepeatTmp2);
		}		

		AdvancedRepeat.UnitOfTime unitOfTime = AdvancedRepeat.UnitOfTime.getUnitOfTime(mRepeatTmp2);
		Resources resource = getResources();
		// The unit labels are pluralised for the count at the moment the dialog opens and are not
		// rebuilt when the count wheel moves.
		String[] days = { 
				resource.getQuantityString(R.plurals.days, mEveryXTHelper.getX()), 
				resource.getQuantityString(R.plurals.weeks, mEveryXTHelper.getX()), 
				resource.getQuantityString(R.plurals.months, mEveryXTHelper.getX()), 
				resource.getQuantityString(R.plurals.years, mEveryXTHelper.getX()), 
		};

		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.wheel_repeating_format, null);

		WheelView wheel1 = v.findViewById(R.id.wheel1);
		wheel1.setViewAdapter(new NumericWheelAdapter(this, 1, 365));
		wheel1.setCyclic(true);
		// The wheel shows counts from 1, so a count of X sits at index X - 1; the wheel is cyclic,
		// so 365 wraps to 1.
		wheel1.setCurrentItem(mEveryXTHelper.getX() - 1);
		wheel1.addChangingListener(format1WheelListener);

		WheelView wheel2 = v.findViewById(R.id.wheel2);
		wheel2.setViewAdapter(new ArrayWheelAdapter<>(this, days));
		wheel2.setCurrentItem(unitOfTime.ordinal());
		wheel2.addChangingListener(format1WheelListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(String.format(getString(R.string.EveryXT), "X", "T"))
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {					
					// OK commits the working rule to mRepeatTmp1 and the task, clears the helper
					// and rebuilds the repeat list so its row shows the new label. Cancel only
					// clears the helper, leaving mRepeatTmp1 unchanged.
					mRepeatTmp1 = mRepeatTmp2;
					if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
						changed();
					}				
					
					mEveryXTHelper = null;
					
					StringAdapter adapter = buildRepeatOptionsAdapter();
					repeatListView.setAdapter(adapter);
					repeatListView.setSelection(adapter.getSelection());
					dialog.dismiss();
				}
			})
			.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
					mEveryXTHelper = null;
					dialog.dismiss();
				}
			});
		builder.setView(v);
		builder.create().show();
	}

	/**
	 * Shows the on-the-X-day-of-every-M-months repeat dialog.
	 * 
	 * @param repeatListView the list of repeat options
	 * @param position the position
	 */
	private void manageOnTheXDM(ListView repeatListView, int position) {
		// Both branches build the helper from mRepeatTmp1. When the task has no on-the-X-day rule,
		// mRepeatTmp2 gets the default text and the helper is cleared; the first wheel move then
		// re-parses that default text through format3WheelListener.
		if (Repeat.OnTheXD != Repeat.getRepeat(mRepeatTmp2)) {
			mRepeatTmp2 = "The 1st Mon of each month";
			mOnTheXDHelper = OnTheXDHelperFactory.getInstance(mRepeatTmp1);			
			mOnTheXDHelper.clear();
		} else {
			mOnTheXDHelper = OnTheXDHelperFactory.getInstance(mRepeatTmp1);
		}
		
		Resources resource = getResources();
		String[] days = {
				resource.getString(R.string.first),
				resource.getString(R.string.second),
				resource.getString(R.string.third),
				resource.getString(R.string.fourth),
				resource.getString(R.string.fifth),
				resource.getString(R.string.last)
		};		
		
		//First Day Of Week
		SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);    
		// Read from the named preference file with default "2", which equals Calendar.MONDAY, so a
		// Monday-first week is the default; the value must parse as an int.
		String firstDayOfWeek = prefs.getString(this.getString(R.string.key_pref_first_day_of_week), "2");		
		
		// The English names map positions to internal day names, while shortDays gives the same
		// order in the device locale for display. The initial weekday index comes from the
		// helper's day.
		mInternalWeekdays = DateHelper.getWeekDays(Integer.parseInt(firstDayOfWeek) == Calendar.MONDAY, Locale.US, true);
		mInternalMonths = DateHelper.getMonths(Locale.US, true);		
		int initialWheelPosition = DateHelper.getOrdinalDayOfWeek(Integer.parseInt(firstDayOfWeek) == Calendar.MONDAY, mOnTheXDHelper.getDay());		
		String[] shortDays = DateHelper.getWeekDays(Integer.parseInt(firstDayOfWeek) == Calendar.MONDAY, this.getResources().getConfiguration().locale, true);
		// The months wheel starts at 1, so a rule every 3 months starts at index 2; getMonths must
		// return a numeric string.
		int initialWheelPosition3 = Integer.parseInt(mOnTheXDHelper.getMonths()) - 1;

		LayoutInflater inflater = LayoutInflater.from(TaskDetailExt.this);
		View v = inflater.inflate(R.layout.wheel_xdm_repeating_format, null);		

		WheelView wheel1 = v.findViewById(R.id.wheel1);
		wheel1.setViewAdapter(new ArrayWheelAdapter<>(TaskDetailExt.this, days));
		wheel1.setCurrentItem(AdvancedRepeat.Ordinal.getOrdinal(mOnTheXDHelper.getOrdinal()).ordinal());
		wheel1.addChangingListener(format3WheelListener);

		WheelView wheel2 = v.findViewById(R.id.wheel2);
		wheel2.setViewAdapter(new ArrayWheelAdapter<>(TaskDetailExt.this, shortDays));
		wheel2.setCurrentItem(initialWheelPosition);
		wheel2.addChangingListener(format3WheelListener);

		WheelView wheel3 = v.findViewById(R.id.wheel3);
		// Intervals from 1 to 48 months; index 0 means each month, as handled in
		// format3WheelListener.
		wheel3.setViewAdapter(new NumericWheelAdapter(TaskDetailExt.this, 1, 48));
		wheel3.setCurrentItem(initialWheelPosition3);
		wheel3.addChangingListener(format3WheelListener);	

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(String.format(getString(R.string.OnTheXDM), "X", "D", "M"))
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
					// Same commit steps as the every-X-time dialog: copy, apply, clear the helper,
					// refresh the list.
					mRepeatTmp1 = mRepeatTmp2;
					if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
						changed();
					}
					
					mOnTheXDHelper = null;
					
					StringAdapter adapter = buildRepeatOptionsAdapter();
					repeatListView.setAdapter(adapter);
					repeatListView.setSelection(adapter.getSelection());
					dialog.dismiss();
				}
			})
			.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
					mOnTheXDHelper = null;
					dialog.dismiss();
				}
			});
		builder.setView(v);
		builder.create().show();
	}

	/**
	 * Shows the every-weekday repeat dialog.
	 * 
	 * @param repeatListView
	 *            the list of repeat options
	 * @param position
	 *            the position
	 */
	@SuppressWarnings({ "boxing", "null" })
	private void manageEveryW(ListView repeatListView, int position) {
		// A task without a weekday rule starts from "Every Mon" with a cleared helper.
		if (Repeat.EveryW != Repeat.getRepeat(mRepeatTmp2)) {
			mRepeatTmp2 = "Every Mon";					
			mEveryWHelper = new EveryWHelper(mRepeatTmp2);
			mEveryWHelper.clear();
		} else {
			mEveryWHelper = new EveryWHelper(mRepeatTmp2);
		}
		
		// First Day Of Week
		SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
		String firstDayOfWeek = prefs.getString(this.getString(R.string.key_pref_first_day_of_week), "2");
		// Domain
		final List<Tag> entities = new ArrayList<>();
		// Selected by user
		final List<Long> ids = new ArrayList<>();
		mInternalWeekdays = DateHelper.getWeekDays(Integer.parseInt(firstDayOfWeek) == Calendar.MONDAY, Locale.US, true);
		String[] shortWeekDays = DateHelper.getWeekDays(Integer.parseInt(firstDayOfWeek) == Calendar.MONDAY, this.getResources().getConfiguration().locale, false);
				
		for (int i = 0; i < shortWeekDays.length; i++) {
			Tag tag = new Tag();		
			tag.setId(i);
			// Capitalises the first letter and lowercases the rest; an empty weekday name would
			// make substring throw.
			tag.setTitle(shortWeekDays[i].substring(0, 1).toUpperCase() + shortWeekDays[i].substring(1).toLowerCase());

			if(mEveryWHelper.isSet() && mEveryWHelper.getValue().contains(mInternalWeekdays[i])) ids.add((long) i);
			entities.add(tag);				
		}
		
		final ModelAdapter adapter = new ModelAdapter<>(this, ids, entities);
		adapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		String title = String.format(getString(R.string.EveryW), "W");				
		
		// Select none replaces the rule with Norepeat and refreshes the repeat list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setNeutralButton(R.string.btn_select_none, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
				mRepeatTmp1 = Repeat.Norepeat.name();
				if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
					changed();
				}				
				
				StringAdapter adapter = buildRepeatOptionsAdapter();
				repeatListView.setAdapter(adapter);
				repeatListView.setSelection(adapter.getSelection());			
				dialog.cancel();
			}
		}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
				
				// On Close, a selection that DateHelper recognises as exactly the business days or
				// the weekend is replaced by the named BusinessDay or Weekend option; any other
				// selection keeps the rule already applied per tap.
				if(DateHelper.isBusinessDay(mEveryWHelper)) {
					mRepeatTmp1 = Repeat.BusinessDay.name();
					if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
						changed();
					}				
				} else if(DateHelper.isWeekend(mEveryWHelper)) {
					mRepeatTmp1 = Repeat.Weekend.name();
					if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
						changed();
					}					
				}
				
				StringAdapter adapter = buildRepeatOptionsAdapter();
				repeatListView.setAdapter(adapter);
				repeatListView.setSelection(adapter.getSelection());				
				dialog.cancel();				
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);		
		final View view = inflater.inflate(R.layout.repeat_dialog, (ViewGroup) findViewById(R.id.layout_root));
		// Remove the masterheader
		view.findViewById(R.id.dialog_header).setVisibility(View.GONE);	     
		builder.setView(view);
		
		final Dialog repeatDialog = builder.create();
		ListView listBody = view.findViewById(R.id.list);	
		listBody.setAdapter(adapter);
		
		listBody.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(@SuppressWarnings("unused") AdapterView<?> a, View v, int position, @SuppressWarnings("unused") long id) {
				
				// Tapping toggles the day: remove returns false when the id was not selected, and
				// then it is added.
				if (!ids.remove(Long.valueOf(entities.get(position).getId()))) {
					ids.add(Long.valueOf(entities.get(position).getId()));
				}	
				
				// Rebuilds the rule from the selected rows in list order, for example rows 0 and 2
				// give "Every " plus name 0, ", " and name 2. The rule goes to the task on every
				// tap, not only on Close.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < entities.size(); i++) {
					if (ids.contains(entities.get(i).getId())) {
						if(sb.length() == 0) {
							sb.append("Every ").append(mInternalWeekdays[i]);
						} else {
							sb.append(", ").append(mInternalWeekdays[i]);
						}
					}
				}
				
				mRepeatTmp2 = sb.toString();
				mRepeatTmp1 = mRepeatTmp2;
				mEveryWHelper = new EveryWHelper(mRepeatTmp2);	
				
				if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
					changed();
				}				
				
				((ModelAdapter) adapter).notifyDataSetChanged();
			}
		});
		
		repeatDialog.show();	
	}

	/**
	 * <b>LastDayOfEveryMonth</b>.
	 */
	private void manageLastDayOfEveryMonth(@SuppressWarnings("unused") ListView list, @SuppressWarnings("unused") int position) {
		// A task without this rule gets the default text with a cleared helper; the rule is then
		// applied to the task immediately.
		if (Repeat.LastDayOfEveryXM != Repeat.getRepeat(mRepeatTmp2)) {
			mRepeatTmp2 = "Last day of every month";					
			mLastDayOfEveryMonthHelper = new LastDayOfEveryMonthHelper(mRepeatTmp2);
			mLastDayOfEveryMonthHelper.clear();
		} else {
			mLastDayOfEveryMonthHelper = new LastDayOfEveryMonthHelper(mRepeatTmp2);
		}			
		
		mRepeatTmp1 = mRepeatTmp2;
		mLastDayOfEveryMonthHelper = new LastDayOfEveryMonthHelper(mRepeatTmp2);
		if(mTaskManager.setRepeat(mTask, mRepeatTmp1)) {					
			changed();
		}
	}
	
	/**
	 * Query dialog for date / time and sets the new Values.
	 * 
	 * @param id
	 *            the id
	 * 
	 * @return the dialog
	 */
	@Override
	@SuppressWarnings({ "boxing", "unused" })
	protected Dialog onCreateDialog(int id, Bundle args) {

		// The superclass dialog wins when it returns one. Ids here are column codes plus 503
		// (hide-until date), 504 (reminder date) and 505 (reminder time), which share numbers with
		// the calendar request codes used for the fallback in onActivityResult.
		Dialog dialog = super.onCreateDialog(id, args);
		if (dialog != null) {
			return dialog;
		}

		if (id == Task.Column.START_DATE.code()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getStartDate()));
			return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == Task.Column.START_TIME_SET.code()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getStartDate()));
			// With no start time set, the picker opens at the current hour with minute 0, adjusted
			// by DateHelper.rollDate.
			if (!mTask.isStartTimeSet()) {
				Calendar cal = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, 0);
				DateHelper.rollDate(c);
			}
			return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), h24);
		} else if (id == Task.Column.DUE_DATE.code()) {
			Calendar c = Calendar.getInstance();
			// A due date picker for a task with a start date but no due date opens on the start
			// date.
			if (mTask.getStartDate() > 0 && mTask.getDueDate() == 0) {
				c.setTimeInMillis(mTask.getStartDate());
			} else {
				c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getDueDate()));
			}
			return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == Task.Column.DUE_TIME_SET.code()) {
			Calendar c = Calendar.getInstance();
			if (mTask.getStartDate() > 0 && mTask.getDueDate() == 0) {
				c.setTimeInMillis(mTask.getStartDate());
			} else {
				c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getDueDate()));
			}
			// With no due time, the hour comes from the start time when one is set and otherwise
			// from now, with minutes zeroed and then rolled.
			if (!mTask.isDueTimeSet()) {	
				Calendar cal = Calendar.getInstance();
				if(mTask.isStartTimeSet()) cal.setTimeInMillis(mTask.getStartDate());
				c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, 0);
				DateHelper.rollDate(c);
			}
			return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), h24);
		} else if (id == Task.Column.REMINDER.code()) {			
			//Do nothing
		} else if (id == 503) {
			// Hide-until date picker
			Calendar c = Calendar.getInstance();			
			// Uses the stored hide-until milliseconds as they are; 0 gives the epoch date.
			c.setTimeInMillis(mTask.getHideUntil());				
			return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == 504) {
			// Reminder date picker
			Calendar c = Calendar.getInstance();
			// Shows the date held in the temporary reminder task, not the task's own reminder
			// value.
			c.setTimeInMillis(mTempRemindDateTask.getReminder());
			return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == 505) {
			// Reminder time picker
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTempRemindDateTask.getReminder());
			return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), h24);
		} else if (id == Task.Column.TAG.code()) {
			final ModelCheckItemSet tagCheckItemSet = getTagCheckItemSet(); 		
			AlertDialog.Builder builder = new AlertDialog.Builder(this, GuiHelper.getDialogTheme(this))
				.setTitle(R.string.tags)
				.setIcon(R.drawable.tag_any)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < tagCheckItemSet.getItems().length; i++) {
							if (tagCheckItemSet.getCheckedItems()[i]) {
								sb.append("|\u00ac").append((Object) tagCheckItemSet.getItemsPosition().get(i)).append("|\u00ac");
							}
						}

						mTaskManager.setTag(mTask, sb.toString());
						tagLookup();
						changed();
					}
				})
				.setMultiChoiceItems(tagCheckItemSet.getItems(), tagCheckItemSet.getCheckedItems(), new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int whichButton, boolean isChecked) {
						// Writes into the set's own array so the cancel listener sees the latest
						// checks.
						tagCheckItemSet.getCheckedItems()[whichButton] = isChecked;
					}
				}).setNegativeButton(R.string.btn_edit, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
						Intent intent = new Intent(TaskDetailExt.this, TagList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("flag_edit", Boolean.TRUE);
						// Request 220 reopens this dialog when the tag list returns, so newly
						// created tags appear.
						startActivityForResult(intent, 220);
					}
				}).setNeutralButton(R.string.btn_select_none, new DialogInterface.OnClickListener() {
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {					
							// A neutral button dismisses without cancelling, so only this empty
							// tag string is saved.
							mTaskManager.setTag(mTask, "");
							tagLookup();
							changed();
						}
				}).setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {	
						dialog.cancel();	
					}
				});	
			builder.create().show();

		} else if (id == Task.Column.CONTEXT.code()) {
			final ModelCheckItemSet tagCheckItemSet = getContextCheckItemSet(); 		
			AlertDialog.Builder builder = new AlertDialog.Builder(this, GuiHelper.getDialogTheme(this))
				.setTitle(R.string.contexts)
				.setIcon(R.drawable.context_all)
				.setSingleChoiceItems(tagCheckItemSet.getItems(), tagCheckItemSet.getCheckedItem(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {						
						if (mTaskManager.setContext(mTask, (Long) tagCheckItemSet.getItemsPosition().get(item))) {
							contextLookup();
							changed();
						}						
						dialog.dismiss();
					}
				}).setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
						//Do nothing
					}
				}).setNegativeButton(R.string.btn_edit, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
						Intent intent = new Intent(TaskDetailExt.this, GtdContextList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("flag_edit", Boolean.TRUE);
						// Request 210 reopens the context dialog after editing contexts.
						startActivityForResult(intent, 210);
					}
				});
			builder.create().show();

		} else if (id == Task.Column.DURATION.code()) {
			DurationBean params = new DurationBean();
			params.duration = mTask.getDuration();
			// The duration dialog uses modality 1; its OK reaches onClickDialogPositiveButton.
			GuiHelper.createDialogDuration(TaskDetailExt.this, 1, params); 
		}
		return null;
	}

	/**
	 * Prepare dialog.
	 * 
	 * @param id
	 *            the id
	 * @param dialog
	 *            the dialog
	 */
	@Override
	@SuppressWarnings("unused")
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Managed date and time dialogs are created once per id and reused, so each opening resets
		// the pickers here with the same seeding rules as onCreateDialog.
		super.onPrepareDialog(id, dialog, args);

		if (id == Task.Column.START_DATE.code()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getStartDate()));
			((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == Task.Column.START_TIME_SET.code()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getStartDate()));
			if (!mTask.isStartTimeSet()) {
				Calendar cal = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, 0);
				DateHelper.rollDate(c);
			}
			((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		} else if (id == Task.Column.DUE_DATE.code()) {
			Calendar c = Calendar.getInstance();
			if (mTask.getStartDate() > 0 && mTask.getDueDate() == 0) {
				c.setTimeInMillis(mTask.getStartDate());
			} else {
				c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getDueDate()));
			}
			((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == Task.Column.DUE_TIME_SET.code()) {
			Calendar c = Calendar.getInstance();
			if (mTask.getStartDate() > 0 && mTask.getDueDate() == 0) {
				c.setTimeInMillis(mTask.getStartDate());
			} else {
				c.setTimeInMillis(GuiHelper.getDateOrToday(mTask.getDueDate()));
			}
			if (!mTask.isDueTimeSet()) {	
				Calendar cal = Calendar.getInstance();
				if(mTask.isStartTimeSet()) cal.setTimeInMillis(mTask.getStartDate());
				c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, 0);
				DateHelper.rollDate(c);
			}
			((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		} else if (id == 505) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTempRemindDateTask.getReminder());
			// While the task reminder is still a relative code (up to ThirtyDays), the time starts
			// at the current hour with minute 0, rolled; an absolute reminder keeps its own time.
			if (mTask.getReminder() <= Reminder.ThirtyDays.value()) {	
				c.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, 0);
				DateHelper.rollDate(c);
			}
			((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));	
		} else if (id == 503) {
			Calendar c = Calendar.getInstance();			
			c.setTimeInMillis(mTask.getHideUntil());				
			((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (id == 504) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTempRemindDateTask.getReminder());
			((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(@SuppressWarnings("unused") DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// The chosen date at midnight, with seconds and milliseconds zeroed, is routed by the
			// id of the dialog being shown.
			Calendar c = Calendar.getInstance();							
			c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);		
			c.set(Calendar.MILLISECOND, 0);

			if (mDialogId == Task.Column.START_DATE.code()) {				
				if (mTaskManager.setStartDate(mTask, c)) {
					changed();
				}
			} else if (mDialogId == Task.Column.DUE_DATE.code()) {								
				if (mTaskManager.setDueDate(mTask, c)) {
					changed();
				}
			} else if (mDialogId == 503) {			
				if (mTaskManager.setHideUntil(mTask, c)) {					
					changed();
				}
			} else if (mDialogId == 504) {
				// Reminder date chosen, ask for the time
				mTaskManager.setRemindDate(mTempRemindDateTask, c);				
				showDialog(505);					
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(@SuppressWarnings("unused") TimePicker view, int hourOfDay, int minute) {

			Calendar c = Calendar.getInstance();
			if (mDialogId == Task.Column.START_TIME_SET.code()) {
				// Setting a start time without a start date uses today as the date.
				if(mTask.getStartDate() == 0) mTask.setStartDate(GuiHelper.getToday());
				
				c.setTimeInMillis(mTask.getStartDate());
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				mTask.setStartDate(c.getTimeInMillis());
				mTask.setStartTimeSet(true);
			} else if (mDialogId == Task.Column.DUE_TIME_SET.code()) {
				boolean isNewDue = false;
				c = Calendar.getInstance();
				
				// A due time without a due date takes the start date when it is later than now,
				// otherwise today. If that new due moment is already past it moves one day ahead:
				// at 18:00, picking 09:00 gives 09:00 tomorrow.
				if(mTask.getDueDate() == 0) {
					if(mTask.getStartDate() > c.getTimeInMillis()) mTask.setDueDate(mTask.getStartDate());
					else mTask.setDueDate(GuiHelper.getToday());
								
					isNewDue = true;
				}
				c.setTimeInMillis(mTask.getDueDate());
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				if(isNewDue && c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) c.add(Calendar.DAY_OF_YEAR, 1);			
				mTask.setDueDate(c.getTimeInMillis());
				mTask.setDueTimeSet(true);
			} else if (mDialogId == 505) {
				c = Calendar.getInstance();
				c.setTimeInMillis(mTempRemindDateTask.getReminder());				
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);	
				// Combines the staged date with the picked time into an absolute reminder, stored
				// in milliseconds above ThirtyDays.value().
				mTask.setReminder(c.getTimeInMillis());				
			} 
			// Runs for every time dialog, whichever branch matched.
			changed();	
		}		
	};

	/**
	 * Toggles the floating due date.
	 */
	private View.OnLongClickListener onDueDateLongPress = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			// A floating event needs a due date, so today is set first when none exists. The
			// toggle also switches the due date modifier between OptionallyOn and DueBy.
			if(mTask.getDueDate() == 0) mTaskManager.setDueDate(mTask, DateHelper.getToday());
			
			if(mTask.getFloatingEvent() == 0) {
				mTask.setFloatingEvent(1);
				// Set also the description
				mTask.setDueDateModifier(DueDateModifier.OptionallyOn.value);
				Toast.makeText(TaskDetailExt.this, R.string.msg_floating_enabled, Toast.LENGTH_SHORT).show();
			} else {
				mTask.setFloatingEvent(0);
				// Set also the description
				mTask.setDueDateModifier(DueDateModifier.DueBy.value);
				Toast.makeText(TaskDetailExt.this, R.string.msg_floating_disabled, Toast.LENGTH_SHORT).show();
			}
			changed();
			// Returning true consumes the long press, so no click follows.
			return true;
		}
	};

	/**
	 * Invoke task type list.
	 * 
	 * @param taskTypeId
	 *            the task type id
	 */
	private void invokeTaskTypeList(int taskTypeId) {

		Intent intent = new Intent(this, TaskTypeList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(Task.Column.TYPE.name(), taskTypeId);	
		// The result arrives in onActivityResult under 120, with the chosen type in the TYPE
		// extra.
		startActivityForResult(intent, 120);
	}
	
	/**
	 * Invoke task title.
	 */
	private void invokeTaskTitleEditor() {

		Intent intent = new Intent(this, TextArea.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("VALUE_KEY", mTask.getTitle());			
		intent.putExtra("TITLE_KEY", R.string.title_title);
		intent.putExtra("ENTITY_TYPE", "task");
		// The title column code doubles as the request code.
		startActivityForResult(intent, Task.Column.TITLE.code()); 
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);		
		
		// Results other than RESULT_OK end in this branch and return early. A KEY_STOCK_CALENDAR
		// flag means the calendar screen asked for the built-in pickers, so the matching managed
		// dialog is shown instead.
		if (resCode != Activity.RESULT_OK) {
			if (data != null && data.getBooleanExtra("KEY_STOCK_CALENDAR", false)) {
				// Fall back to the stock date pickers
				if(reqCode == 502) {
					showDialog(Task.Column.START_DATE.code());
				} else if(reqCode == 501) {
					showDialog(Task.Column.DUE_DATE.code());
				} else if(reqCode == 503) {
					showDialog(503);
				} else if(reqCode == 504) {
					showDialog(504);
				}				
			} else if (reqCode == 120) {
				// Cancelling the type choice for an unsaved task leaves the screen, so a new task
				// never stays without a type.
				if (mTask.getId() == 0) {
					getOnBackPressedDispatcher().onBackPressed();
				}
			} else if(reqCode == 160) {
				// When contact picking is cancelled, an unsaved task is abandoned. For a saved
				// task that moved between contact types, the verb at the start of the title is
				// swapped: a CALL title becoming EMAIL has its call verb replaced by the email
				// verb. replaceAll reads the old verb as a regular expression.
				if (mTask.getId() == 0) {
					finish();
				} else {
					// Change the first words -> (call, email or sms task type)
					if( TaskType.isKnownContact(mTaskBak.getType()) 
							&& mTaskBak.getType() != mTask.getType()
							) {
						String previousType = "";
						if(mTaskBak.getType() == TaskType.CALL.value()) previousType = getString(R.string.task_operation_call);
						else if(mTaskBak.getType() == TaskType.EMAIL.value()) previousType = getString(R.string.task_operation_email);
						else if(mTaskBak.getType() == TaskType.SMS.value()) previousType = getString(R.string.task_operation_sms);
						
						String currentType = "";
						if(mTask.getType() == TaskType.CALL.value()) currentType = getString(R.string.task_operation_call);
						else if(mTask.getType() == TaskType.EMAIL.value()) currentType = getString(R.string.task_operation_email);
						else if(mTask.getType() == TaskType.SMS.value()) currentType = getString(R.string.task_operation_sms);
						
						if(!"".equals(currentType)) {							
							if("".equals(previousType)) mTask.setTitle(currentType);
							else mTask.setTitle(mTask.getTitle().replaceAll(previousType, currentType));
							
							bindView();
						}						
					}					
				}
			} else {
				// Other cancelled requests close the screen when it was opened in immediate mode.
				if(mIntent.getBooleanExtra("flag_immediate", Boolean.FALSE)) {
					getOnBackPressedDispatcher().onBackPressed();
				}
			}
			return;
		} else if (reqCode == 120) {
			int taskType = data.getIntExtra(Task.Column.TYPE.name(), 0);
			if (mTaskManager.setType(mTask, taskType))
				changed();

			// If the type has been created but neither title or content are
			// added -> jump to title
			if (mTask.getId() == 0 && mTask.getTitle().length() == 0 && !TaskType.isContact(mTask.getType())) {
				invokeTaskTitleEditor();			
			} 

			if(TaskType.isContact(mTask.getType()) && TaskType.isKnownContact(mTask.getType())) {			
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 160);
			}
		} else if (reqCode == 160) {
			Uri contactData = data.getData();
			// Takes the display name and contact id from the picked contact. The title becomes the
			// type verb plus the name, and metainf becomes {"DGT_META":{"_id":id}}.
			Cursor contact = managedQuery(contactData, null, null, null, null);

			if (contact.moveToFirst()) {
				changed();

				String contactTitle = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
				if (mTask.getType() == TaskType.CALL.value()) {
					mTask.setTitle(getString(R.string.task_operation_call) + " " + contactTitle);
				} else if (mTask.getType() == TaskType.EMAIL.value()) {
					mTask.setTitle(getString(R.string.task_operation_email) + " " + contactTitle);
				} else if (mTask.getType() == TaskType.SMS.value()) {
					mTask.setTitle(getString(R.string.task_operation_sms) + " " + contactTitle);
				}			

				try {
					mTask.setMetainf("");									

					JSONStringer jStr = new JSONStringer();
					String contactId = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					if (contactId != null) {
						jStr.object().key("DGT_META")
							.object().key("_id").value(contactId)
							.endObject().endObject();										
						mTask.setMetainf(jStr.toString());
					}	
				} catch (Exception je) {
					new AlertDialog.Builder(this).setTitle(R.string.msg_error).setIcon(R.drawable.ic_warning).setMessage(je.getMessage()).create().show();
				}
				bindView();
			}
		} else if (reqCode == 161) {
			// A return-call result stores the number in metainf as {"DGT_META":{"number":...}} and
			// the name in the title.
			String callNumber = data.getStringExtra("number");
			String contactTitle = data.getStringExtra("name");
			
			mTask.setTitle(getString(R.string.task_type_return_call) + " " + contactTitle);			

			try {
				mTask.setMetainf("");				
				JSONStringer jStr = new JSONStringer();
				jStr.object().key("DGT_META")
					.object().key("number").value(callNumber)
					.endObject().endObject();									
				mTask.setMetainf(jStr.toString());									
			} catch (Exception je) {
				new AlertDialog.Builder(this).setTitle(R.string.msg_error).setIcon(R.drawable.ic_warning).setMessage(je.getMessage()).create().show();
			}
			bindView();		
		} else if (reqCode == 502) {
			Calendar c = Calendar.getInstance();
			// Calendar results carry epoch milliseconds in KEY_CURR_DATE; in immediate mode the
			// screen closes right after the date is set.
			c.setTimeInMillis(data.getLongExtra("KEY_CURR_DATE", 0));				
			if (mTaskManager.setStartDate(mTask, c))
				changed();						
			if(mIntent.getBooleanExtra("flag_immediate", Boolean.FALSE))
				getOnBackPressedDispatcher().onBackPressed();
		} else if(reqCode == 501) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(data.getLongExtra("KEY_CURR_DATE", 0));	
			if (mTaskManager.setDueDate(mTask, c))
				changed();	
			if(mIntent.getBooleanExtra("flag_immediate", Boolean.FALSE))
				getOnBackPressedDispatcher().onBackPressed();
		} else if(reqCode == 504) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(data.getLongExtra("KEY_CURR_DATE", 0));	
			// Stages the chosen reminder date and opens the time dialog to finish it.
			mTaskManager.setRemindDate(mTempRemindDateTask, c);
			showDialog(505);
		} else if(reqCode == 220) {
			showDialog(Task.Column.TAG.code());
		} else if(reqCode == 210) {
			showDialog(Task.Column.CONTEXT.code());
		} else if(reqCode == 230) {
			showDialog(Task.Column.GOAL.code());
		} 
	}

	/**
	 * Handles the clicks on the detail views.
	 * 
	 * @param resId the res id
	 */
	@Override
	protected void manageOnClick(int resId) {
		// Runs the superclass handling first, then the page-specific ids below.
		super.manageOnClick(resId);

		if (resId == R.id.task_icon) {
			// Pick contact
			if(TaskType.isKnownContact(mTask.getType()) ) {			
				// Known contact types try to open the linked contact; if that throws for any
				// reason, the contacts picker opens so a contact can be picked again.
				try {					
					ContactHelper.invokeContact(this, mTask);
				} catch (Exception e) {					
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
					startActivityForResult(intent, 160);
				}
			} else if(mTask.getType() == TaskType.RETURN_CALL.value()) {
				// Call failures for return-call tasks are swallowed and nothing is shown.
				try {
					ContactHelper.startCall(this, mTask);
				} catch(Exception e) {
					// Ignored
				}
			}
		} else if (resId == R.id.btn_startdate) {
			Intent intent = new Intent(this, CalendarActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				
			intent.putExtra("KEY_CURR_DATE", mTask.getStartDate());
			intent.putExtra("KEY_TITLE", getText(R.string.startdate));
			startActivityForResult(intent, 502);
		} else if (resId == R.id.btn_starttime) {
			showDialog(Task.Column.START_TIME_SET.code());
		} else if (resId == R.id.btn_duration) {
			showDialog(Task.Column.DURATION.code());			
		} else if (resId == R.id.btn_duedate) {
			Intent intent = new Intent(this, CalendarActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);					
			long dueDate = mTask.getDueDate();
			// The calendar opens on the start date when a start date exists but no due date.
			if (mTask.getStartDate() > 0 && mTask.getDueDate() == 0) {
				dueDate = mTask.getStartDate();
			}
			intent.putExtra("KEY_CURR_DATE", dueDate);
			intent.putExtra("KEY_TITLE", getText(R.string.duedate));
			startActivityForResult(intent, 501);
		} else if (resId == R.id.btn_duetime) {			
			showDialog(Task.Column.DUE_TIME_SET.code());
		} else if (resId == R.id.btn_reminder) {
			// Reuses the press listeners; they do not read their view argument, so null is passed.
			onRemindPress.onClick(null);						
		} else if (resId == R.id.btn_repeat) {
			onRepeatPress.onClick(null); 
		} else if (resId == R.id.btn_del_startdate) {
			Calendar c = Calendar.getInstance();
			// Epoch 0 clears the start date through the manager; the start-time delete button is
			// hidden too because a time needs a date.
			c.setTimeInMillis(0);
			mTaskManager.setStartDate(mTask, c);

			findViewById(R.id.btn_del_startdate).setVisibility(View.GONE);
			findViewById(R.id.btn_del_starttime).setVisibility(View.GONE);
			changed();
		} else if (resId == R.id.btn_del_starttime) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTask.getStartDate());
			// Removing the time keeps the date at midnight and clears the time flag.
			c.set(Calendar.HOUR_OF_DAY, 0);			
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			mTask.setStartDate(c.getTimeInMillis());
			mTask.setStartTimeSet(false);

			findViewById(R.id.btn_del_starttime).setVisibility(View.GONE);
			changed();
		} else if (resId == R.id.btn_del_duedate) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(0);
			mTaskManager.setDueDate(mTask, c);

			findViewById(R.id.btn_del_duedate).setVisibility(View.GONE);
			findViewById(R.id.btn_del_duetime).setVisibility(View.GONE);
			// A relative reminder (a code up to ThirtyDays) depends on the due date, so its delete
			// button is hidden along with the due date ones; an absolute reminder keeps its
			// button.
			if(mTask.getReminder() <= Reminder.ThirtyDays.value()) {
				findViewById(R.id.btn_del_reminder).setVisibility(View.GONE);	
			}
			changed();
		} else if (resId == R.id.btn_del_duetime) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTask.getDueDate());
			c.set(Calendar.HOUR_OF_DAY, 0);			
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			mTask.setDueDate(c.getTimeInMillis());
			mTask.setDueTimeSet(false);

			findViewById(R.id.btn_del_duetime).setVisibility(View.GONE);
			// Clearing the due time also resets a relative reminder to None, while an absolute
			// reminder stays.
			if(mTask.getReminder() <= Reminder.ThirtyDays.value()) {
				mTask.setReminder(Reminder.None.value());
				findViewById(R.id.btn_del_reminder).setVisibility(View.GONE);
			}
			changed();
		} else if (resId == R.id.btn_del_reminder) {
			mTask.setReminder(Reminder.None.value());

			findViewById(R.id.btn_del_reminder).setVisibility(View.GONE);
			changed();
		} else if (resId == R.id.btn_del_repeat) {
			// Stored as the Norepeat name, the same form buildRepeatOptionsAdapter reads back.
			mTask.setRepeat_new(Repeat.Norepeat.name());

			findViewById(R.id.btn_del_repeat).setVisibility(View.GONE);
			changed();
		} else if (resId == R.id.btn_del_duration) {
			mTaskManager.setDuration(mTask, 0);			
			findViewById(R.id.btn_del_duration).setVisibility(View.GONE);
			changed();
		}
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setTaskIcon() {
		// Return-call tasks reuse the call icon; a type with no branch leaves the current icon
		// unchanged.
		if (mTask.getType() == TaskType.TASK.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);
			taskIcon.setImageResource(R.drawable.task_type_normal);
		} else if (mTask.getType() == TaskType.PROJECT.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);		
			taskIcon.setImageResource(R.drawable.task_type_project);
		} else if (mTask.getType() == TaskType.CHECKLIST.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);
			taskIcon.setImageResource(R.drawable.task_type_checklist);
		} else if (mTask.getType() == TaskType.CALL.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);	
			taskIcon.setImageResource(R.drawable.task_type_call);
		} else if (mTask.getType() == TaskType.RETURN_CALL.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);	
			taskIcon.setImageResource(R.drawable.task_type_call);
		} else if (mTask.getType() == TaskType.EMAIL.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);	
			taskIcon.setImageResource(R.drawable.task_type_email);
		} else if (mTask.getType() == TaskType.SMS.value()) {
			ImageView taskIcon = findViewById(R.id.task_icon);	
			taskIcon.setImageResource(R.drawable.task_type_sms);
		}			
	}

	/**
	 * Helper method for the decoration of the buttons.
	 * 
	 * @param viewButton
	 *            the view button
	 * @param selected
	 *            the selected
	 */
	private void decorateGroupBtn(View viewButton, boolean selected) {
		// A disabled button shows as the selected one. In the dark theme its text is white, while
		// enabled buttons get grey text; other themes change only the enabled state.
		if (selected) {			
			viewButton.setEnabled(false);
			if(GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
				TextView text = viewButton.findViewById(androidx.loader.R.id.text);
				text.setTextColor(Color.WHITE);
			}
		} else {
			viewButton.setEnabled(true);
			if(GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
				TextView text = viewButton.findViewById(androidx.loader.R.id.text);
				text.setTextColor(Color.parseColor("#9d9d9d"));
			}
		}
	}

	/**
	 * Sets the action result.
	 */
	@Override
	protected void setActionResult() {
		// Flags a switch from a type without hierarchy to one with it, before the superclass
		// builds the result intent from mIntent.
		if(mTaskBak.getType() != mTask.getType() && TaskType.hasHierarchyFeature(mTask.getType()) && ! TaskType.hasHierarchyFeature(mTaskBak.getType())) {
			mIntent.putExtra("flag_toggled_to_parent_task_type", true);
		}
		super.setActionResult();		
	}	

	/**
	 * Handles the positive button of the duration dialog.
	 * 
	 * @param modality
	 *            the dialog modality
	 * @param bean
	 *            the dialog values
	 */
	@Override
	public void onClickDialogPositiveButton(int modality, DialogCallbackBean bean) {
		// Modality 1 is the duration dialog opened from onCreateDialog. The duration is stored in
		// minutes: 1 day, 2 hours and 30 minutes give 1440 + 120 + 30 = 1590.
		if(modality == 1) {
			DurationBean params = (DurationBean) bean;
			// Duration in minutes
			if(mTaskManager.setDuration(mTask, (params.days * 1440) + (params.hours * 60) + params.minutes)) {				
				changed();				
			}
		}
	}
	
	/**
	 * Handles the paging between view.
	 * 
	 */
	private class TaskPagerAdapter extends PagerAdapter {

		/**
		 * {@inheritDoc}
		 */
		public CharSequence getPageTitle(int position) {
			// Fixed page titles for a title strip; positions other than 0 and 1 get "n/a".
			switch (position) {
			case 0:
				return "Page 1";
			case 1:
				return "Page 2";
			default:
				return "n/a";
			}
		}

		/**
		 * This method should create the page for the given position passed to it as an argument.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			// Maps the position to its layout. Position 2 has a layout, but getCount returns 2, so
			// the pager asks only for 0 and 1, and the per-page switches would also need a case
			// for a third page.
			int pageFile = 0;

			switch (position) {
			case 0:
				pageFile = R.layout.task_detail_21;
				break;
			case 1:
				pageFile = R.layout.task_detail_22;
				break;
			case 2:
				pageFile = R.layout.task_properties;
				break;
			default:
				throw new IllegalStateException();
			}

			LayoutInflater mLayoutInflater = LayoutInflater.from(TaskDetailExt.this);
			View layout = mLayoutInflater.inflate(pageFile, container, false);
			// The adapter adds the page itself, and destroyItem removes it again.
			container.addView(layout);

			// Set before page 1's setup runs, so the no-argument overrides work from then on; page
			// 0 is inflated first and set up on its own.
			if (position == 1) {
				onCreateComplete = Boolean.TRUE;
			}
			// Per-page setup order: find views, layout and labels, bind values, attach listeners,
			// so each step uses fields the previous one set.
			setLocalViewAttribute(position);
			furtherSettings(position);
			bindView(position);
			setListeners(position);

			return layout;
		}

		/**
		 * Remove a page for the given position. The adapter is responsible for removing the view from its'
		 * container, although it only must ensure this is done by the time it returns from finishUpdate(android.view.ViewGroup).
		 */
		public void destroyItem(ViewGroup container, @SuppressWarnings("unused") int position, Object view) {
			container.removeView((View) view);
		}

		/**
		 * Return the current number of views available in the adapter.
		 */
		public int getCount() {
			return PAGER_VIEWS_COUNT;
		}

		/**
		 * Determines whether a page View is associated with a specific key object. This method is required for a
		 * PagerAdapter to function properly.
		 */
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == ((View) o);
		} 
	}
}
