/*
 * Binds one task's data into a list row holder. Display settings come from shared preferences, and
 * every folder, context and goal is cached by id, so rows can show names and colours without a
 * query. The constructor loads settings and caches and picks theme-dependent badges.
 * bindTaskOverview then fills each row view, delegating due date, type, priority, folder/context
 * and counter work to the bind helpers. Project and checklist counters and breadcrumbs need
 * database reads, so with autoSlowBind they are only marked on the holder. A static slowBind pass
 * fills them later, walking the visible rows while the global slowBindEnabled flag is on.
 */
package com.dg.gtd.android.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.adapter.AbstractListCursorAdapter;
import com.dg.gtd.android.adapter.TaskListAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.TagHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractTaskListAdapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches and configuration are filled only by loadPreferences, so changes to folders, contexts,
 * goals or settings appear in rows only after it is called again.
 */
public class TaskOverviewHelper {   
    
	static final String TAG = TaskOverviewHelper.class.getSimpleName();
    
    /**
     * Enables slow binding of counters and breadcrumbs for the visible items.
     */
    private static boolean slowBindEnabled;
    
    /**
     * Folder badge colour used when the folder's own colour is turned off in settings or the
     * folder id is not in the cache.
     */
    public static final int DEF_COLOR_FOLDER = Color.rgb(102, 153, 204);
    /**
     * Context counterpart of DEF_COLOR_FOLDER, used under the same two conditions.
     */
    private static final int DEF_COLOR_CONTEXT = Color.rgb(102, 153, 0);
    
    /**
     * Reused for every immediate counter computation in bindTaskOverview; init() runs before each
     * use so counts from a previous row do not carry over.
     */
    private TaskManager.SlowCounter mSlowCounter = new TaskManager.SlowCounter();
    
    /**
     * Id-keyed caches filled by loadReferenceData and read during binding. An id missing here
     * gives no title and the default colour for folders and contexts, and a hidden goal.
     */
    private Map<Long, Folder> mFolderMap = new HashMap<Long, Folder>();
    private Map<Long, GtdContext> mContextMap = new HashMap<Long, GtdContext>();
    private Map<Long, Goal> mGoalMap = new HashMap<Long, Goal>();
    
    /* Configuration */
    private Context mContext;
    /**
     * Either a 24-hour pattern or a 12-hour pattern with AM/PM for android.text.format.DateFormat,
     * chosen from the time-format setting.
     */
    private String timePattern;
    /**
     * User-chosen pattern used for every due date text.
     */
    private String datePattern; // short format
    
    /**
     * When showFolderTag is on, tasks with a folder show a folder badge; useDefaultFolderColor
     * replaces the folder's own colour with DEF_COLOR_FOLDER. The context pair below works the
     * same way.
     */
    private boolean showFolderTag;
    private boolean useDefaultFolderColor;
    private boolean showContextTag;
    private boolean useDefaultContextColor;
    /**
     * showSubtask hides no view here; it only decides whether a root project shows its
     * project-wide due date or its own.
     */
    private boolean showSubtask;
    private boolean showBreadcrumb;
    private boolean showTags;
    private boolean showStatus;
    private boolean showGoal;
    private boolean showDuration;
    /**
     * Adds the time under the date for tasks with a due time, even outside the active alarm list.
     */
    private boolean forceShowDueTime;
    /* Configuration End */
    
    /* DAO */
    private TaskDAOImpl mDao;
    
    /* Task List Type */
    private TaskListType mTaskListType;
    
    /**
     * Shared, unmutated badges chosen by theme in the constructor. The first backs the tag layout
     * when no folder badge is shown; the second backs the counter layout when nothing is overdue.
     */
    GradientDrawable mDrawFolderGoneBadge;
	GradientDrawable mDrawOverdueGoneBadge;
    
    /**
     * loadPreferences uses only the context passed in, so it can run before mDao and mTaskListType
     * are set.
     */
    public TaskOverviewHelper(Context ctx, TaskDAOImpl dao, TaskListType listType) {
        this.mContext = ctx;
            
        loadPreferences(ctx);
        
        mDao = dao;
        mTaskListType = listType;
        
    	// The theme is checked once here, so after a theme switch these two badges keep the old
    	// variant while per-row drawables, which check the theme on each bind, follow the new one.
    	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
    		mDrawFolderGoneBadge = (GradientDrawable) ctx.getResources().getDrawable(R.drawable.tag_folder_gone_dark);
    	else
    		mDrawFolderGoneBadge = (GradientDrawable) ctx.getResources().getDrawable(R.drawable.tag_folder_gone);

       	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
   			mDrawOverdueGoneBadge = (GradientDrawable) ctx.getResources().getDrawable(R.drawable.tag_overdue_gone_dark);
    	else
    		mDrawOverdueGoneBadge = (GradientDrawable) ctx.getResources().getDrawable(R.drawable.tag_overdue_gone);
    }
    
    /**
     * Reads every display setting from a named preferences file, then reloads the reference
     * caches. Reloading overwrites cached entries by id but never removes any.
     */
    public void loadPreferences(Context ctx) {
        
        SharedPreferences pref = ctx.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
        
        // When the setting is unset, the default string resource is parsed. Boolean.parseBoolean
        // gives true only for "true" ignoring case, which selects "kk:mm"; anything else gives
        // "hh:mm aa".
        timePattern = pref.getBoolean(ctx.getString(R.string.key_pref_time_format), Boolean.parseBoolean(ctx.getString(R.string.def_use_24h_format))) ? "kk:mm" : "hh:mm aa";
        
        // short date format 
        //
        datePattern = pref.getString(ctx.getString(R.string.key_pref_short_date_format), ctx.getString(R.string.def_short_date_format));
        
        showFolderTag = pref.getBoolean(ctx.getString(R.string.key_pref_show_list_label), Boolean.parseBoolean(ctx.getString(R.string.def_show_list_label)));
        useDefaultFolderColor = pref.getBoolean(ctx.getString(R.string.key_pref_use_default_list_color), Boolean.parseBoolean(ctx.getString(R.string.def_use_default_list_color)));
        
        showContextTag = pref.getBoolean(ctx.getString(R.string.key_pref_show_context_label), Boolean.parseBoolean(ctx.getString(R.string.def_show_context_label)));
        useDefaultContextColor = pref.getBoolean(ctx.getString(R.string.key_pref_use_default_context_color), Boolean.parseBoolean(ctx.getString(R.string.def_use_default_context_color)));
        
        // Stored as a hide flag and therefore negated, so an unset preference means subtasks are
        // shown.
        showSubtask = !pref.getBoolean(ctx.getString(R.string.key_pref_hide_subtask), false);
        showBreadcrumb = pref.getBoolean(ctx.getString(R.string.key_pref_show_breadcrumb), Boolean.parseBoolean(ctx.getString(R.string.def_pref_show_breadcrumb)));
        
        showTags = pref.getBoolean(ctx.getString(R.string.key_pref_show_tags), true); // DEFAULT = Show Tag
        showStatus = pref.getBoolean(ctx.getString(R.string.key_pref_show_status), Boolean.valueOf(ctx.getString(R.string.def_pref_show_status)));
        showGoal = pref.getBoolean(ctx.getString(R.string.key_pref_show_goal), Boolean.valueOf(ctx.getString(R.string.def_pref_show_goal)));
        showDuration = pref.getBoolean(ctx.getString(R.string.key_pref_task_list_show_duration), Boolean.valueOf(ctx.getString(R.string.def_pref_task_list_show_duration)));
        forceShowDueTime = pref.getBoolean(ctx.getString(R.string.key_pref_task_list_force_show_time), Boolean.valueOf(ctx.getString(R.string.def_pref_task_list_force_show_time)));
        
        loadReferenceData(ctx);
    }

    /**
     * Each DAO is destroyed right after its findAll and before the results are copied, so no DAO
     * stays open while rows are bound.
     */
    private void loadReferenceData(Context ctx) {
        
        FolderDAOImpl folderDao = new FolderDAOImpl(ctx);
        List<Folder> fList = folderDao.findAll();
        folderDao.destroy();
        
        for (Folder f : fList) {
            // A later item with the same id replaces the earlier one.
            mFolderMap.put(f.getId(), f);
        }
        
        ContextDAOImpl contextDao = new ContextDAOImpl(ctx);
        List<GtdContext> cList = contextDao.findAll();
        contextDao.destroy();
        
        for (GtdContext c : cList) {
            mContextMap.put(c.getId(), c);
        }

        GoalDAOImpl goalDao = new GoalDAOImpl(ctx);
        List<Goal> gList = goalDao.findAll();
        goalDao.destroy();
        
        for (Goal g : gList) {
            mGoalMap.put(g.getId(), g);
        }
    }
    
    /**
     * Holders are recycled, so most optional views are set VISIBLE or GONE on every path to avoid
     * leftover state from a previous row. Rows with isChild true skip the breadcrumb, the type
     * icons and the next-action title colour.
     */
    public void bindTaskOverview(AbstractTaskListAdapter.ViewHolder viewHolder, Task t, boolean isChild, boolean autoSlowBind) {
        
        if (!isChild) {
            /* is Breadcrumb visible? */
            if (showBreadcrumb && t.getParent() > 0 && t.getType() != TaskType.CHECKLISTITEM.value()) {
                viewHolder.breadcrumbContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.breadcrumbContainer.setVisibility(View.GONE);
            }
        }
        
        /* Set title */
        //
        t.getTitle().startsWith("ton11 asdf asdf");
        viewHolder.title.setText(t.getTitle());
        
        // Three colour cases. Root next actions take the status colour for the theme. Child
        // projects and checklists keep whatever colour the view already had. Everything else gets
        // plain white or black.
        if (!isChild && t.getStatus() == Status.NextAction.value()) {
        	// This is a NEXT ACTION task, change the font color
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		viewHolder.title.setTextColor(Color.parseColor(mContext.getString(R.color.status_next_action_dark)));
        	else
        		viewHolder.title.setTextColor(Color.parseColor(mContext.getString(R.color.status_next_action)));

        } else if (isChild && (t.getType() == TaskType.PROJECT.value() || t.getType() == TaskType.CHECKLIST.value())) {
        	// This is a first level project/checklist: keep its current color
        } else {
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		viewHolder.title.setTextColor(Color.WHITE);
        	else
        		viewHolder.title.setTextColor(Color.BLACK);
        }
        
        /* Set note */
        //
        if (t.getNote().length() > 0) {
            // Only a partial note is rendered, converted from HTML by GuiHelper.
            viewHolder.note.setText(GuiHelper.fromHtml(mContext, GuiHelper.getPartialNote(t.getNote()), false));
            
            viewHolder.note.setVisibility(View.VISIBLE);
            viewHolder.note_icon.setVisibility(View.VISIBLE);
        } else { 
            viewHolder.note.setVisibility(View.GONE);
            viewHolder.note_icon.setVisibility(View.GONE);
        }
            
        /* Set Duration */
        //
        if (showDuration) {
	        // A duration of 0 or less hides the view even when durations are enabled.
	        if (t.getDuration() > 0) {
	            viewHolder.duration.setText(GuiHelper.renderDurationAbbrev(mContext, t.getDuration(), "", false));
	            
	            viewHolder.duration.setVisibility(View.VISIBLE);
	        } else { 
	            viewHolder.duration.setVisibility(View.GONE);
	        }
        } else {
            viewHolder.duration.setVisibility(View.GONE);
        }
        
        /* Set tags */
        //
        if (showTags) {
	        if (t.getTag().length() > 0) {
	            viewHolder.tagsText.setText(TagHelper.parseTag(mContext, t.getTag()));
	            
	            viewHolder.tags.setVisibility(View.VISIBLE);
	        } else {
	            viewHolder.tags.setVisibility(View.GONE);
	        }
        } else {
            viewHolder.tags.setVisibility(View.GONE);
        }
        	
        
        /* Set Status */
        //
        if (showStatus) {
	        if (t.getStatus() != Status.None.value()) {
	            // The label is looked up by resource name, so each Status constant needs a string
	            // resource with exactly its name. getIdentifier returns 0 when no such resource
	            // exists.
	            viewHolder.status.setText(mContext.getResources().getIdentifier(Status.getStatus(t.getStatus()).name(), "string", mContext.getPackageName()));
	            
	            viewHolder.status_layout.setVisibility(View.VISIBLE);
	        } else {
	            viewHolder.status_layout.setVisibility(View.GONE);
	        }
        } else {
            viewHolder.status_layout.setVisibility(View.GONE);
        }
        
        /* Set Goal */
        //
        if (showGoal) {
	        // If the goal id is not in mGoalMap, goal_layout is hidden.
	        if (t.getGoal() > 0) {
	            // Goal titles come only from the cache; an unknown id hides the layout.
	            Goal g = mGoalMap.get(t.getGoal());
	            if (g != null) {
    	            viewHolder.goal.setText(g.getTitle());
    	            
    	            viewHolder.goal_layout.setVisibility(View.VISIBLE);
	            } else {
	                viewHolder.goal_layout.setVisibility(View.GONE);
	            }
	        } else {
	            viewHolder.goal_layout.setVisibility(View.GONE);
	        }        
        } else {
            viewHolder.goal_layout.setVisibility(View.GONE);
        }
        
        /* STAR icon */
        if (t.isStarred()) {
            viewHolder.star_icon.setVisibility(View.VISIBLE);
        } else { 
            viewHolder.star_icon.setVisibility(View.GONE);
        }
        
        /* Alarm icon */
        if (t.getAlarm() > 0) {
            // Any positive alarm timestamp shows the icon, whether it is past or future.
            viewHolder.alarm_icon.setVisibility(View.VISIBLE);
        } else { 
            viewHolder.alarm_icon.setVisibility(View.GONE);
        }
        
        /* Repeat icon */
        if (TaskManager.isRecurrentEvent(t)) {
            viewHolder.repeat_icon.setVisibility(View.VISIBLE);
        } else { 
            viewHolder.repeat_icon.setVisibility(View.GONE);
        }
        
        /* Set Due Date */
        //
        if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
            // Show alarm date
            bindDueDate(viewHolder, t.getAlarm(), true, t.getFloatingEvent());            
        } else if (isChild && t.getType() == TaskType.PROJECT.value()) { 
            // Child projects always show the project-wide due date together with its time flag.
            bindDueDate(viewHolder, t.getDueDateProject(), t.isDueTimeSet(), t.getFloatingEvent());
        } else if (t.getType() == TaskType.PROJECT.value()) {
            // This is a root level project
            //
            if (showSubtask && mTaskListType != TaskListType.PROJECTS) {
                // Show the project due date
                bindDueDate(viewHolder, t.getDueDateProject(), t.isDueTimeSet(), t.getFloatingEvent());
            } else {
                // Root project in the projects list, or with subtasks hidden, shows its own date
                // without time. The floating marker survives only if that date equals the
                // project-wide one: own 5 and project 5 keeps the flag, own 5 and project 3 drops
                // it.
                int flt = (t.getDueDate() == t.getDueDateProject()) ? t.getFloatingEvent() : 0;
                bindDueDate(viewHolder, t.getDueDate(), false, flt);
            }
        } else {
            // Any other task
            //
            bindDueDate(viewHolder, t.getDueDate(), t.isDueTimeSet(), t.getFloatingEvent());
        }
            
        // Type and subtask icons are bound only for root rows.
        if (!isChild) {
        	// Change the Icon of the item
        	//
        	bindType(viewHolder, t);
        }
            
        /* Set priority */
        //
        bindPriority(viewHolder, t.getPriority());
            
        // Folder - Context block
        //
        bindFolderContext(viewHolder, t.getFolder(), t.getContext());
        
        /*
       	 * Activate child/sub-tasks counter only for projects and checklists
       	 */
        if (t.getType() == TaskType.PROJECT.value() || t.getType() == TaskType.CHECKLIST.value()) {
        	
       		// Deferred mode stores the task id as the spinner's tag. slowBind looks for this tag,
       		// computes the counts and then clears it, so each row is counted once.
       		if (autoSlowBind) {
            	// Counters are loaded later by slowBind
            	viewHolder.loadingCounters.setTag(t.getId());

    			/* SET COUNTERS */
            	viewHolder.loadingCounters.setVisibility(View.VISIBLE);
            	viewHolder.counterLayout.setVisibility(View.GONE);
       		} else {
       			// Bind project counter ASAP
       			mSlowCounter.init();
       			
       			// Counts are computed on the calling thread. The current time and
       			// DateHelper.getToday() serve as reference points.
       			TaskManager.slowBind(mDao, mSlowCounter, t.getId(), Calendar.getInstance().getTimeInMillis(), DateHelper.getToday().getTimeInMillis(), true);
       			
       			bindCounters(viewHolder, mSlowCounter.counter, mSlowCounter.overdueCounter);
            }
                
        } else {
            // Hide COUNTERS
            viewHolder.loadingCounters.setVisibility(View.GONE);
            viewHolder.counterLayout.setVisibility(View.GONE);

            // Clearing the tag keeps a later slowBind pass from computing counters for a
            // non-project row that reuses this holder.
            viewHolder.loadingCounters.setTag(null);
        }
        
        /* Set Breadcrumb */
        //
        if (!isChild) {
        	// The breadcrumb loads now only in immediate mode. In deferred mode it is reset to
        	// empty and left for slowBind to fill.
        	if (!autoSlowBind && t.getParent() > 0) {
        		TaskManager.slowBind(mDao, viewHolder.breadcrumb, t.getParent());
        	} else {
        		viewHolder.breadcrumb.setText(""); // viewHolder are recycled, make sure breadcrumb is reset
        	}
        }
    } 
    
    /**
     * Binds the due date view of the holder with the {@code timestamp} passed in input: sets text and color.
     * 
     * @param viewHolder holder whose due date view is bound
     * @param timestamp timestamp to be formatted.
     * @param dueTimeSet when {@code true}, time may be included in the output text. 
     * @param floatingEvent when greater than 0, the floating indicator is shown
     */
    public void bindDueDate(AbstractTaskListAdapter.ViewHolder viewHolder, long timestamp, boolean dueTimeSet, int floatingEvent) {
        
        // Hidden first, so every path, including a zero timestamp, starts with no floating marker.
        viewHolder.floating.setVisibility(View.GONE);
        
        // A timestamp of 0 means the task has no date, so the view is hidden.
        if (timestamp == 0) {
            viewHolder.due_date.setVisibility(View.GONE);
        } else {
            /* In the "Active Alarm" view let's show also the TIME */
            if (mTaskListType == TaskListType.ACTIVE_ALARMS || (dueTimeSet && forceShowDueTime)) {
                // Two lines: the date, then the time.
                viewHolder.due_date.setText(DateFormat.format(datePattern, timestamp) + "\n" + DateFormat.format(timePattern, timestamp));
            } else {
                CharSequence displayDate = DateFormat.format(datePattern, timestamp);
                viewHolder.due_date.setText(displayDate);
            }

            // The timestamp is truncated to the start of its local day so it can be compared with
            // today in whole days.
            Calendar dDate = Calendar.getInstance();
            dDate.setTimeInMillis(timestamp);
            dDate.set(Calendar.HOUR_OF_DAY, 0);
            dDate.set(Calendar.MINUTE, 0);
            dDate.set(Calendar.SECOND, 0);
            dDate.set(Calendar.MILLISECOND, 0);
                        
            long ts = dDate.getTimeInMillis();
            long today = DateHelper.getToday().getTimeInMillis();
            // Day difference traced: a due time of tomorrow 15:00 truncates to one day after
            // today, so 86400000 / 86400000.0 = 1 and the text is blue. Due today gives 0 and
            // orange; yesterday gives -1 and red.
            double datediff = (ts - today) / 86400000.0;
            
            if (datediff > 1) {
                viewHolder.due_date.setTextColor(0xff7f7f7f); // Light Gray Text
            } else if (datediff == 1) {
            	viewHolder.due_date.setTextColor(0xff3366ff); // Blue Text
            } else if (datediff == 0) {
            	viewHolder.due_date.setTextColor(0xffff6600); // Orange Text
        
                // For today the date text is replaced: by the time alone when a due time is set,
                // otherwise by the "today" string.
                if (dueTimeSet)
                    viewHolder.due_date.setText(DateFormat.format(timePattern, timestamp));
                else
                    viewHolder.due_date.setText(R.string.today);
            } else if (datediff < 0) {
            	// Any past day is red.
            	viewHolder.due_date.setTextColor(Color.RED);
            }
            
            // A timestamp not at the start of its day that has already passed turns red even on
            // today's date. For example, due today at 09:00 viewed at 10:00 is first set orange,
            // then red here.
            if (timestamp != ts && timestamp < Calendar.getInstance().getTimeInMillis()) {
            	viewHolder.due_date.setTextColor(Color.RED);
            }

            viewHolder.due_date.setVisibility(View.VISIBLE);
            
            // The floating marker is shown only for dated tasks, since the zero-timestamp path
            // never reaches here.
            if (floatingEvent > 0)
                viewHolder.floating.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the task type and subtask icons of the holder, based on the task type.
     * 
     * @param holder
     * @param t task used to take data from
     */
    private void bindType(AbstractTaskListAdapter.ViewHolder holder, Task t) {
        // One icon per type, with a white variant for the dark theme. CALL and RETURN_CALL share
        // the phone icon, and any other type hides the icon.
        if (t.getType() == TaskType.PROJECT.value()) {
        	
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		holder.task_type.setImageResource(R.drawable.task_type_project_small_white);
        	else
        		holder.task_type.setImageResource(R.drawable.task_type_project_small);

        	holder.task_type.setVisibility(View.VISIBLE);
        } else if (t.getType() == TaskType.CHECKLIST.value()) {
           	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		holder.task_type.setImageResource(R.drawable.task_type_checklist_small_white);
        	else
        		holder.task_type.setImageResource(R.drawable.task_type_checklist_small);
        	holder.task_type.setVisibility(View.VISIBLE);
        } else if (t.getType() == TaskType.CALL.value() || t.getType() == TaskType.RETURN_CALL.value()) {
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		holder.task_type.setImageResource(R.drawable.task_type_phone_small_white);
        	else
        		holder.task_type.setImageResource(R.drawable.task_type_phone_small);
            
            holder.task_type.setVisibility(View.VISIBLE);
        } else if (t.getType() == TaskType.EMAIL.value()) {
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		holder.task_type.setImageResource(R.drawable.task_type_email_small_white);
        	else
        		holder.task_type.setImageResource(R.drawable.task_type_email_small);
        	holder.task_type.setVisibility(View.VISIBLE);
        } else if (t.getType() == TaskType.SMS.value()) {
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
        		holder.task_type.setImageResource(R.drawable.task_type_sms_small_white);
        	else
        		holder.task_type.setImageResource(R.drawable.task_type_sms_small);
        	holder.task_type.setVisibility(View.VISIBLE);
        } else {
            // Ordinary task - hide the icon
            holder.task_type.setVisibility(View.GONE);
        }

        /* Display the CHILD icon only when asked to */
        //
        if (TaskListType.isChildIconNeeded(mTaskListType) && t.getParent() > 0) {
            /* Show subtask type, if available */
            if (t.getType() == TaskType.CHECKLISTITEM.value()) {
            	
               	// Checklist items get their own subtask icon; any other child gets the generic
               	// child icon.
               	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
               		holder.subtask.setImageResource(R.drawable.task_type_checklist_item_small_white);
            	else
            		holder.subtask.setImageResource(R.drawable.task_type_checklist_item_small);
            } else {
            	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar)
            		holder.subtask.setImageResource(R.drawable.task_type_child_small_white);
            	else
            		holder.subtask.setImageResource(R.drawable.task_type_child_small);
            }

            holder.subtask.setVisibility(View.VISIBLE);
        } else {
            holder.subtask.setVisibility(View.GONE);
        }    
    }  
    
    /**
     * The side setting is read from the default preferences on every call, unlike the settings
     * loaded once in loadPreferences.
     */
    private void bindPriority(AbstractTaskListAdapter.ViewHolder viewHolder, int intPriority) {
        /* Display the PRIORITY icon on the configured side */
        //
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        String position = pref.getString(mContext.getString(R.string.key_pref_priority_layout_position), "left");
        
        // Only the unused side is hidden here; the used side gets its visibility from the switch
        // below. Any value other than "right" counts as left.
        if (position.equals("right")) {
        	viewHolder.priorityLeft.setVisibility(View.GONE);
        } else {
        	viewHolder.priorityRight.setVisibility(View.GONE);
        }
        
        ImageView p = viewHolder.priorityLeft;
        if (position.equals("right")) {
            p = viewHolder.priorityRight;
        }
        
       	// -1 keeps the space with INVISIBLE, and 0 to 3 map low to top colours. Other values match
       	// no case and leave the view as it was.
       	switch (intPriority) {
    		case -1:
    			p.setVisibility(View.INVISIBLE);
    		break;
    	
    		case 0:
    			p.setImageResource(R.color.prio_low);
    			p.setVisibility(View.VISIBLE);
    		break;
    		
    		case 1:
    			p.setImageResource(R.color.prio_med);
    			p.setVisibility(View.VISIBLE);
    		break;
    		
    		case 2:
    			p.setImageResource(R.color.prio_high);
    			p.setVisibility(View.VISIBLE);
    		break;
    		
    		case 3:
    			p.setImageResource(R.color.prio_top);
    			p.setVisibility(View.VISIBLE);
    		break;
       	}
    }
	
	/**
	 * The tag layout holds both badges and is hidden when neither id is set or both badges are
	 * turned off. A shown folder badge puts its coloured drawable behind the layout; otherwise the
	 * shared folder-gone badge is used. The context badge always draws its own background.
	 */
	private void bindFolderContext(AbstractTaskListAdapter.ViewHolder viewHolder, long folderId, long contextId) {
        if (folderId == 0 && contextId == 0) {
            viewHolder.tagLayout.setVisibility(View.GONE);
            return;
        }
        
        if (!showFolderTag && !showContextTag) {
            viewHolder.tagLayout.setVisibility(View.GONE);
            return;
        }
            
        if (folderId > 0 && showFolderTag) {
            /* Set LIST data */
            //
            Folder f = mFolderMap.get(folderId);
            // The layout is shown even if the folder is not cached; the badge then keeps its
            // previous text with the default colour.
            viewHolder.tagLayout.setVisibility(View.VISIBLE);
            
            if (f != null) {
                 viewHolder.folderTag.setText(f.getTitle());
            }

            // mutate() gives this row its own drawable state, so setColor does not recolour other
            // views using the same resource.
            GradientDrawable drawableLib;

            if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
            	// Get the dark theme drawable
            	drawableLib = (GradientDrawable) viewHolder.folderTag.getResources().getDrawable(
            		R.drawable.tag_folder_dark).mutate();
            } else {
            	// Get the light theme drawable
            	drawableLib = (GradientDrawable) viewHolder.folderTag.getResources().getDrawable(
            		R.drawable.tag_folder).mutate();
            }

            // Change the background color of the drawable
            if (useDefaultFolderColor || f == null) {
                // The default colour applies when the setting asks for it or the folder is missing
                // from the cache.
                drawableLib.setColor(DEF_COLOR_FOLDER);
            } else {
                drawableLib.setColor(f.getColor());
            }
            viewHolder.tagLayout.setBackgroundDrawable(drawableLib);
                
            viewHolder.folderTag.setVisibility(View.VISIBLE);
        } else {
        	viewHolder.tagLayout.setBackgroundDrawable(mDrawFolderGoneBadge);
            viewHolder.folderTag.setVisibility(View.GONE);
        }
            
        if (contextId > 0 && showContextTag) {
            viewHolder.tagLayout.setVisibility(View.VISIBLE);

            /* Set Context data */
            GtdContext c = mContextMap.get(contextId);

            if (c != null) {
                viewHolder.contextTag.setText(c.getTitle());
            }
			
            GradientDrawable drawableLib;

            if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
            	// Get the dark theme drawable
            	drawableLib = (GradientDrawable) viewHolder.contextTag.getResources().getDrawable(
            		R.drawable.tag_context_dark).mutate();
            } else {
            	// Get the light theme drawable
            	drawableLib = (GradientDrawable) viewHolder.contextTag.getResources().getDrawable(
            		R.drawable.tag_context).mutate();
            }

            // Change the background color of the drawable
            if (useDefaultContextColor || c == null) {
            	// The default colour applies when the setting asks for it or the context is
            	// missing from the cache.
            	drawableLib.setColor(DEF_COLOR_CONTEXT);
            } else {
            	drawableLib.setColor(c.getColor());
                
            }
            viewHolder.contextTag.setBackgroundDrawable(drawableLib);

            viewHolder.contextTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.contextTag.setVisibility(View.GONE);
            
            // Example: folder 0 and context 7 with context tags off hides the whole layout. Folder
            // 4 would keep it visible for the folder badge.
            if (folderId == 0)
                viewHolder.tagLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Always hides the loading spinner, then shows the counter layout only if at least one count
     * is non-zero. A positive overdue count picks the overdue background for the theme; otherwise
     * the shared no-overdue badge is used.
     */
    public void bindCounters(AbstractTaskListAdapter.ViewHolder viewHolder, int totalCount, int overdueCount) {
        viewHolder.loadingCounters.setVisibility(View.GONE);
        
        if (totalCount == 0 && overdueCount == 0) {
            viewHolder.counterLayout.setVisibility(View.GONE);
        } else {
            Drawable drawableLib;

            // Overdue counter
            
            if (overdueCount > 0) {
                viewHolder.overdueTaskCounter.setText(Integer.toString(overdueCount));
                /* Change background only if overdues are present */
                viewHolder.overdueTaskCounter.setVisibility(View.VISIBLE);
    			
            	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
            		// Get the dark theme drawable
            		drawableLib = viewHolder.counterLayout.getResources().getDrawable(
            				R.drawable.tag_counter_overdue_dark);

            		viewHolder.counterLayout.setBackgroundDrawable(drawableLib);
            	} else {
            		// Get the light theme drawable
            		drawableLib = viewHolder.counterLayout.getResources().getDrawable(
            				R.drawable.tag_counter_overdue);

            		viewHolder.counterLayout.setBackgroundDrawable(drawableLib);
            	}               
            } else {
            	viewHolder.counterLayout.setBackgroundDrawable(mDrawOverdueGoneBadge);
            	viewHolder.overdueTaskCounter.setVisibility(View.GONE);
            }
            
            // Total counter
            if (totalCount > 0) {
                viewHolder.taskCounter.setText(Integer.toString(totalCount).toString());
                viewHolder.taskCounter.setVisibility(View.VISIBLE);
            } else {
                viewHolder.taskCounter.setVisibility(View.GONE);
            }
            
            viewHolder.counterLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Legacy AbsListView based
     */
    @Deprecated
    public static void slowBind(AbsListView absList, TaskListAdapter taskAdapter, Cursor tasks,
        TaskDAOImpl dao, TaskManager.SlowCounter slowCounter, TaskOverviewHelper helper, boolean showBreadcrumb) {
        
        // One pair of reference times serves every visible row, so all counters in a pass agree.
        long now = Calendar.getInstance().getTimeInMillis();
        long today = DateHelper.getToday().getTimeInMillis();
        
        taskAdapter.mBusy = false;

        // Visible child i corresponds to cursor row first + i, so the cursor moves to first and
        // advances once per child.
        int first = absList.getFirstVisiblePosition();
        int cursorPosition = tasks.getPosition();
        
        /* Scan the cursor from the beginning of the listview */
        tasks.moveToPosition(first);
        
        /* For each visible element of the listview */
        int childCount = absList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AbstractTaskListAdapter.ViewHolder vh = (AbstractTaskListAdapter.ViewHolder) absList.getChildAt(i).getTag();
            
            if (vh.loadingCounters.getTag() != null) {
                slowCounter.init();
                TaskManager.slowBind(dao, slowCounter, (Long) vh.loadingCounters.getTag() , now, today, true);
                helper.bindCounters(vh, slowCounter.counter, slowCounter.overdueCounter);

                vh.loadingCounters.setTag(null);
            }
            
            // The breadcrumb parent is read from the cursor row, not the holder, which relies on
            // children and cursor rows staying aligned.
            long parent = tasks.getLong(tasks.getColumnIndex(Task.Column.PARENT.value()));
            
            if (showBreadcrumb && parent > 0) {
                TaskManager.slowBind(dao, vh.breadcrumb, parent);
            }
            
            tasks.moveToNext();
        }
        
        // Restores the cursor's original position so the adapter's own reads are unaffected by
        // this pass.
        tasks.moveToPosition(cursorPosition);
    }
    
    /**
     * The layout manager must be a LinearLayoutManager or the cast fails. Both positions are -1
     * when nothing is laid out, which skips the pass.
     */
    public static void slowBind(RecyclerView recycleView, AbstractTaskListAdapter taskAdapter,
        TaskDAOImpl dao, TaskManager.SlowCounter slowCounter, TaskOverviewHelper helper, boolean showBreadcrumb) {
        long now = Calendar.getInstance().getTimeInMillis();
        long today = DateHelper.getToday().getTimeInMillis();

        taskAdapter.mBusy = false;

        LinearLayoutManager llm = (LinearLayoutManager) recycleView.getLayoutManager();
        int firstPosition = llm.findFirstVisibleItemPosition();
        int lastPosition = llm.findLastVisibleItemPosition();
        
        if (firstPosition > -1 && lastPosition > -1) {
        
            /* For each visible element of the list */
        	for(int i = firstPosition; i <= lastPosition; i++) {
        		// The flag is read for each row, so the pass binds nothing while it is off. Unlike
        		// the cursor-based variant, the parent comes from the holder's bound item.
        		if (slowBindEnabled) {
                	AbstractTaskListAdapter.ViewHolder vh = (AbstractTaskListAdapter.ViewHolder)
                		recycleView.findViewHolderForLayoutPosition(i);

            		if (vh.loadingCounters.getTag() != null) {
                        slowCounter.init();
                        TaskManager.slowBind(dao, slowCounter, (Long) vh.loadingCounters.getTag() , now, today, true);
                        helper.bindCounters(vh, slowCounter.counter, slowCounter.overdueCounter);

                        vh.loadingCounters.setTag(null);
                    }

            		long parent = vh.mItem.getParent();
                
            		if (showBreadcrumb && parent > 0) {
            			TaskManager.slowBind(dao, vh.breadcrumb, parent);
            		}

        		}
        	}
        }
    }
    
    /**
     * A static switch shared by all helper instances; the RecyclerView slowBind binds no row while
     * it is off.
     */
    public static void enableSlowBind() {
        slowBindEnabled = true;
    }
    
    public static void disableSlowBind() {
        slowBindEnabled = false;
    }

	public void bindTaskOverview(AbstractListCursorAdapter.ViewHolder viewHolder, Task t,
		boolean isChild, boolean autoSlowBind) {
		
	}
}
