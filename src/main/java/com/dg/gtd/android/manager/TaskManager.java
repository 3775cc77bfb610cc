/*
 * Edits, stores and restructures tasks. The instance setters change one field of a Task and report
 * whether it changed, sometimes adjusting related fields too. The static methods work on the
 * database through TaskDAOImpl. Cascading delete and complete walk a task's subtree recursively
 * inside one DAO transaction and cancel each collected alarm; afterwards they broadcast a widget
 * update and reschedule the next alarm. Completing a repeating task first clones it, with dates
 * shifted to the next occurrence, and moves its repeatable children under the clone. A project's
 * due date is kept at the earlier of its own date and its earliest child due date, and every
 * change is pushed up the chain of parents.
 */
package com.dg.gtd.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.Constants;
import com.dg.gtd.android.activity.TaskDetail;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.DueDateModifier;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

public class TaskManager {
	
	/**
	 * Log tag used by Log.d and Logger.d below.
	 */
	final static String TAG = "TaskManager";
	
	/**
	 * Leaves the task untouched and returns false when the value is equal, so callers can use the
	 * result as a dirty flag. The current title must not be null, since equals is called on it; a
	 * null argument simply counts as a change. The other equality setters below follow the same
	 * pattern.
	 */
	public boolean setTitle(Task task, String title){
        if (task.getTitle().equals(title)){ 
        	return false;
        }
        task.setTitle(title);
		return true;
	}
	
	public boolean setNote(Task task, String note){
        if (task.getNote().equals(note)){ 
        	return false;
        }
        task.setNote(note);
		return true;
	}

	
	public boolean setType(Task task, int type){
        if (task.getType() == type){ 
        	return false;
        }
        task.setType(type);
		return true;
	}
	
	public boolean setStatus(Task task, int status){
        if (task.getStatus() == status){ 
        	return false;
        }
        task.setStatus(status);
		return true;
	}
	
	/**
	 * Unlike the equality setters, this one always writes the value and only then reports whether
	 * it differed from the old one.
	 */
	public boolean setHideUntil(Task task, int hideUntil){
        boolean isChanged = task.getHide() != hideUntil;        
        task.setHide(hideUntil);
		return isChanged;
	}
	/**
	 * Recomputes hide-until through DateHelper only when hide, due date or start date differ from
	 * the earlier snapshot; otherwise the stored hide-until value is kept. shiftDates passes the
	 * original task as the snapshot, and persistTaskChange passes the backup.
	 */
	public static void setHideUntil(Task task, Task prevTask){
        if (task.getHide() != prevTask.getHide() || 
        		task.getDueDate() != prevTask.getDueDate() || 
        		task.getStartDate() != prevTask.getStartDate()){
        	DateHelper.setHideUntilDate(task);
        }
	}
	public boolean setHideUntil(Task task, Calendar hideUntil){
        boolean isChanged = task.getHideUntil() != hideUntil.getTimeInMillis();        
        task.setHideUntil(hideUntil.getTimeInMillis());
		return isChanged;
	}
	
	/**
	 * The change flag is computed from the caller's raw value, before the time of day is adjusted.
	 * The passed Calendar is modified in place. Example: the task starts at 09:30 with its start
	 * time set, and the user picks the 5th at 00:00, so the stored start becomes the 5th at 09:30.
	 */
	public boolean setStartDate(Task task, Calendar startDate){
        boolean isChanged = task.getStartDate() != startDate.getTimeInMillis();
        if (startDate.getTimeInMillis() > 0){
            if (task.isStartTimeSet()){
                Calendar old = Calendar.getInstance();
                old.setTimeInMillis(task.getStartDate());
                startDate.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
                startDate.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
            }            
        }else{
            // A zero or negative date means the start date was cleared, so the start-time flag no
            // longer applies.
            task.setStartTimeSet(false);
        }      
        task.setStartDate(startDate.getTimeInMillis());
		return isChanged;
	}
	/**
	 * Keeps the old hour and minute the same way setStartDate does. A cleared date (zero or
	 * negative) also resets the due-time flag and the floating flag, and sets the modifier back to
	 * DueBy.
	 */
	public boolean setDueDate(Task task, Calendar dueDate){
        boolean isChanged = task.getDueDate() != dueDate.getTimeInMillis();
        if (dueDate.getTimeInMillis() > 0){
            if (task.isDueTimeSet()){
            	Calendar old = Calendar.getInstance();
                old.setTimeInMillis(task.getDueDate());
                dueDate.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
                dueDate.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
            }
        }else{
        	task.setDueTimeSet(false);
        	task.setFloatingEvent(0);
        	task.setDueDateModifier(DueDateModifier.DueBy.value);
            //drop relative reminders when the due date is cleared
            if (task.getReminder() <= Reminder.ThirtyDays.value()) {
            	task.setReminder(Reminder.None.value());
            }
        }
        task.setDueDate(dueDate.getTimeInMillis());
		return isChanged;
	}
	
	/**
	 * The flag compares the reminder field with the new timestamp. A positive date takes its hour
	 * and minute from the task's current reminder value read as a timestamp.
	 */
	public boolean setRemindDate(Task task, Calendar remindDate){
        boolean isChanged = task.getReminder() != remindDate.getTimeInMillis();
        if (remindDate.getTimeInMillis() > 0){
            Calendar old = Calendar.getInstance();
            old.setTimeInMillis(task.getReminder());
            remindDate.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
            remindDate.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
        }
        task.setReminder(remindDate.getTimeInMillis());
		return isChanged;
	}

	/**
	 * Acts only when the value differs. If the task has no due date, one is derived from now plus
	 * the reminder delta; for an OnTheXD repeat it is moved on to the next occurrence of that
	 * moment. A task without a due time then gets the current hour with minute 0, passed through
	 * DateHelper.rollDate, and the due-time flag is switched on. Example: at 14:37 the due time
	 * becomes 14:00 before rolling.
	 */
	public boolean setReminder(Task task, int reminder){
		if (task.getReminder() != reminder){
			task.setReminder(reminder);
			if (task.getDueDate() == 0){
				if (Repeat.getRepeat(task.getRepeat_new()) == Repeat.OnTheXD){
					task.setDueDate(DateHelper.getNextOccurence(DateHelper.getNowWithDelta(reminder).getTimeInMillis(), task.getRepeat_new(), task.getRepeat_from()));
				}else{
					task.setDueDate(DateHelper.getNowWithDelta(reminder).getTimeInMillis());
				}
			}
	        Calendar dueDate = Calendar.getInstance();
	        dueDate.setTimeInMillis(GuiHelper.getDateOrToday(task.getDueDate()));            
	        if (!task.isDueTimeSet()){
	            dueDate.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	            dueDate.set(Calendar.MINUTE, 0);
	            DateHelper.rollDate(dueDate);
	            task.setDueDate(dueDate.getTimeInMillis());
	        	task.setDueTimeSet(true);
	        }
			return true;
		}
		return false;
	}
	
	/**
	 * Compares by enum name, so the int is first mapped through Repeat.getRepeat. A task that
	 * becomes recurrent with no reminder gets WhenTaskDue through setReminder, which can also fill
	 * in its due date and due time.
	 */
	public boolean setRepeat(Task task, int newvalue){
		if (!task.getRepeat_new().equals(Repeat.getRepeat(newvalue).name())){
			task.setRepeat_new(Repeat.getRepeat(newvalue).name());
			
			if (isRecurrentEvent(task) && task.getReminder() == Reminder.None.value()){
				setReminder(task, Reminder.WhenTaskDue.value());
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Same rule as the int overload, except that the name is stored exactly as given.
	 */
	public boolean setRepeat(Task task, String newvalue){
		if (!task.getRepeat_new().equals(newvalue)){
			task.setRepeat_new(newvalue);
			
			if (isRecurrentEvent(task) && task.getReminder() == Reminder.None.value()){
				setReminder(task, Reminder.WhenTaskDue.value());
			}
			return true;
		}
		return false;
	}	

	public boolean setFolder(Task task, long folder){
        if (task.getFolder() == folder){ 
        	return false;
        }
        task.setFolder(folder);
		return true;
	}
	public boolean setGoal(Task task, long goal){
        if (task.getGoal() == goal){ 
        	return false;
        }
        task.setGoal(goal);
		return true;
	}
	public boolean setContext(Task task, long context){
        if (task.getContext() == context){ 
        	return false;
        }
        task.setContext(context);
		return true;
	}
	public boolean setTag(Task task, String tags){
        if (task.getTag().equals(tags)){ 
        	return false;
        }
        task.setTag(tags);
		return true;
	}	
	
	public boolean setDuration(Task task, int duration){
        if (task.getDuration() == duration){ 
        	return false;
        }
        task.setDuration(duration);
		return true;
	}	
	
	//--------------------------------

	public static void deleteOnCascade(Context context, TaskDAOImpl taskDao, long[] ids){
		// Deletes every listed task with its whole subtree in one transaction. Ids with no
		// matching row are skipped. The widget broadcast and the alarm rescheduling run once,
		// after the transaction has ended, not once per id.
		Log.d(TAG, "entering deleteOnCascade");
		taskDao.beginTransaction();
		try{
			for (long id : ids){
				Task parent = taskDao.findById(id);
				if (parent != null){
					deleteOnCascadeImpl(context, taskDao, parent);
				}
			}
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
		
		IntentUtils.sendBroadcastWidgetUpdate(context);
		TaskAlarmManager.setNextAlarm(context);
		Log.d(TAG, "exiting deleteOnCascade");
	}

	/**
	 * Single-task form; the caller must already have loaded the parent.
	 */
	public static void deleteOnCascade(Context context, TaskDAOImpl taskDao, Task parent){
		taskDao.beginTransaction();
		try{
			deleteOnCascadeImpl(context, taskDao, parent);
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
		
		IntentUtils.sendBroadcastWidgetUpdate(context);
		TaskAlarmManager.setNextAlarm(context);
	}


	/**
	 * The caller owns the transaction. Subtasks are collected including completed ones, children
	 * are deleted before the parent, and the ancestor project's due date is then recomputed,
	 * because removing a child can change its earliest child date. The parent's alarm is always
	 * cancelled; a child's alarm is cancelled only if its alarm field was positive.
	 */
	private static void deleteOnCascadeImpl(Context context, TaskDAOImpl taskDao, Task parent){
		List<Long> alarms = new ArrayList<Long>();//keep list of all tasks alarms, used to remove them from alarm manger

		// 1) findAllSubTasks - recursive
		List<Task> children = new ArrayList<Task>();
		TaskManager.findAllSubTasksOnCascade(taskDao, parent.getId(), children, alarms, true);

		// 2) delete all tasks
		for (Task child : children){
			taskDao.delete(child);
		}

		// 3) delete parent
		taskDao.delete(parent);
		
		// 4) update parent due date when needed
		if (parent.getParent() > 0){
			TaskManager.updateParentDuedate(taskDao, parent.getParent());
		}
		
		// 5) remove alarm
		TaskAlarmManager.cancelAlarm(context, parent.getId());        
        for (Long alarmId : alarms){
        	TaskAlarmManager.cancelAlarm(context, alarmId);
		}	
	}
	
	/**
	 * A repeating task that does not follow its parent is first cloned as the next occurrence,
	 * inside the transaction; its repeatable children are moved onto the clone. Only open subtasks
	 * are then completed, so subtasks that were already completed keep their completion time. Each
	 * child gets its own current timestamp, and the parent's completion time is also written back
	 * to the passed object.
	 */
	public static void completeOnCascade(Context context, TaskDAOImpl taskDao, TaskNoteDAOImpl taskNoteDao, Task parent){		
		taskDao.beginTransaction();
		
		if (isRecurrentEvent(parent) && !isRecurrentWithParent(parent)){
			Task progenitor = cloneComplete(context, taskDao, taskNoteDao, parent);
			moveChildrenToClonedParent(taskDao, parent, progenitor);
		}
		
		try{
			// 1) findAllSubTasks - recursive
			List<Task> children = new ArrayList<Task>();
			List<Long> alarms = new ArrayList<Long>();
			TaskManager.findAllSubTasksOnCascade(taskDao, parent.getId(), children, alarms, false);

			// 2) complete all tasks
			for (Task child : children){
				taskDao.complete(child, Calendar.getInstance().getTimeInMillis());
			}

			// 3) complete parent
			parent.setCompleted(Calendar.getInstance().getTimeInMillis());
			taskDao.complete(parent, parent.getCompleted());

			// 4) update parent due date when needed
			if (parent.getParent() > 0){
				TaskManager.updateParentDuedate(taskDao, parent.getParent());
			}

			// 5) remove alarm            
			TaskAlarmManager.cancelAlarm(context, parent.getId());
			
			for (Long alarmId : alarms){
				TaskAlarmManager.cancelAlarm(context, alarmId);
			}
			
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
		
		IntentUtils.sendBroadcastWidgetUpdate(context);
		TaskAlarmManager.setNextAlarm(context);
	}

	/**
	 * Clears the identity fields, timestamps and alarm so that insert creates a new row. The note
	 * copy uses clonedParent.getId() after insert, so insert must store the new id on the object.
	 * Returns the inserted clone.
	 */
	private static Task cloneComplete(Context context, TaskDAOImpl taskDao, TaskNoteDAOImpl taskNoteDao, Task parent){
		Task clonedParent = taskDao.findById(parent.getId());
		clonedParent.setId(0);
		clonedParent.setUuid("");
		clonedParent.setExternalId(0);
		clonedParent.setCreated(0);
		clonedParent.setModified(0);
		clonedParent.setAlarm(0);	
		//system setting 
		if (ApplUtility.getPreferences(context).getBoolean(context.getString(R.string.key_pref_repeating_task_remove_next_action_status), Boolean.parseBoolean(context.getString(R.string.def_pref_repeating_task_remove_next_action_status)))){
			if (clonedParent.getStatus() == Status.NextAction.value()){
				clonedParent.setStatus(Status.None.value());
			}
		}
		
		shiftDates(clonedParent, parent, null);
		
		// The original becomes Norepeat, so isRecurrentEvent is false for it and completing it
		// again cannot produce a second clone.
		parent.setRepeat_new(Repeat.Norepeat.name());
		taskDao.update(parent);

		taskDao.insert(clonedParent);

		taskNoteDao.copy(parent.getId(), clonedParent.getId());

		return clonedParent;
	}


	
	/**
	 * newRepeat applies only when the original follows its parent (WITHPARENT), so such children
	 * take the parent's rule. Projects move their project due date. The start date is moved by the
	 * same number of days as the due date, which keeps the gap between them; for example, a due
	 * date moving from the 10th to the 17th moves the start date by the same shift. When there is
	 * no due date or the shift is zero, the start date gets its own next occurrence.
	 */
	private static void shiftDates(Task clonedParent, Task parent, String newRepeat){
        String repeat = parent.getRepeat_new();
        if (newRepeat != null && Repeat.getRepeat(parent.getRepeat_new()) == Repeat.WITHPARENT){
        	repeat = newRepeat;
        }
        
        @SuppressWarnings("unused")
		Repeat repeatType = Repeat.getRepeat(repeat);
		
        //due
        long newDate;
        int dateDiff = 0;
        if (parent.getType() == TaskType.PROJECT.value()){
            newDate = DateHelper.getNextOccurence(parent.getDueDateProject(), repeat, parent.getRepeat_from());
            clonedParent.setDueDateProject(newDate);
            if (parent.getDueDateProject() > 0){
                dateDiff = DateHelper.getDateDiffInDays(parent.getDueDateProject(), newDate);
            }
        }else{
            newDate = DateHelper.getNextOccurence(parent.getDueDate(), repeat, parent.getRepeat_from());            
            if (parent.getDueDate() > 0){
                dateDiff = DateHelper.getDateDiffInDays(parent.getDueDate(), newDate);
            }
        }
        clonedParent.setDueDate(newDate);
        
        //start
        if (parent.getStartDate() > 0){
        	if (dateDiff == 0){
        		clonedParent.setStartDate(DateHelper.getNextOccurence(parent.getStartDate(), repeat, parent.getRepeat_from()));
        	}else{
        		Calendar cal = Calendar.getInstance();
        		cal.setTimeInMillis(parent.getStartDate());
        		cal.add(Calendar.DAY_OF_YEAR, dateDiff);
                clonedParent.setStartDate(cal.getTimeInMillis());
        	}
        }
        
        //alarm
        if (clonedParent.isDueTimeSet() && clonedParent.getReminder() > Reminder.None.value()){
            if (clonedParent.getReminder() <= Reminder.ThirtyDays.value()){
                TaskAlarmManager.isAlarmManagementRequired(clonedParent, parent);
            }else{
            	clonedParent.setReminder(Reminder.None.value());
            }
        }
        
        //hide until
        setHideUntil(clonedParent, parent);
	}

	/**
	 * Turns the passed object into the copy, so the caller's Task ends up as the new row. The
	 * source id is saved first because setId(0) erases it. Each child of the source is re-parented
	 * to the new id and cloned recursively, without a broadcast, and notes are copied task by
	 * task. Only the outer call broadcasts, and only if asked.
	 */
	public static void cloneTask(Context context, TaskDAOImpl taskDao, TaskNoteDAOImpl taskNoteDao, Task parent, boolean broadcastWidgetEvent){
        long srcParentId = parent.getId();
        parent.setId(0);
        parent.setUuid("");
        parent.setExternalId(0);
        parent.setChildren(0);
        parent.setCreated(0);
        parent.setModified(0);
        taskDao.insert(parent);
		
		List<Task> children = taskDao.findByProject(srcParentId);		
		for (Task child : children) {
			child.setParent(parent.getId());
			cloneTask(context, taskDao, taskNoteDao, child, false);
		}

		taskNoteDao.copy(srcParentId, parent.getId());
		
		if (broadcastWidgetEvent){
			IntentUtils.sendBroadcastWidgetUpdate(context);
		}	
	}
	
	
	/**
	 * Recursively collects the subtasks of a task. Completed subtasks are only
	 * collected when getAllComplete is set; ids of subtasks with an alarm are
	 * added to ids when it is not null.
	 */
	private static void findAllSubTasksOnCascade(TaskDAOImpl taskDao, long parentId, List<Task> lstResult, List<Long> ids, boolean getAllComplete){
		List<Task> lstTasks = taskDao.findAllSubTasks(parentId);
		
		for (Task tsk : lstTasks){
			// The descent continues through completed subtasks even when they are not collected,
			// so open tasks below a completed one are still found.
			if (tsk.getCompleted() > 0){
				if (getAllComplete){
					lstResult.add(tsk);
				}
			}else{
				lstResult.add(tsk);			
			}
			
			if (tsk.getAlarm() > 0 && ids != null){
				ids.add(tsk.getId());
			}
			
			findAllSubTasksOnCascade(taskDao, tsk.getId(), lstResult, ids, getAllComplete);
		}
	}
	
	/**
	 * Removes every descendant of taskId from the candidate list, comparing by id; the task itself
	 * is not removed. Passing taskId 0 returns the input list itself, unfiltered.
	 */
	public static List<Task> filterMoveIntoProjects(TaskDAOImpl taskDao, long taskId, List<Task> lstToFilter, boolean getAllComplete){
		if (taskId == 0){
			return lstToFilter;
		}
		List<Task> lstAllSubTasks = new ArrayList<Task>();
		findAllSubTasksOnCascade(taskDao, taskId,  lstAllSubTasks, null, getAllComplete);
		

		List<Task> lstFiltered = new ArrayList<Task>();
		boolean filter = false;
		for (Task tskDest : lstToFilter) {
			filter = false;
			for (Task tskSub : lstAllSubTasks) {
				if (tskSub.getId() == tskDest.getId()){
					filter = true;
					break;
				}				
			}
			if (!filter){
				lstFiltered.add(tskDest);
			}
		}
		
		return lstFiltered;
	}	
	
	/**
	 * Recomputes all the listed parents in a single commit.
	 */
	public static void updateParentDuedateTransaction(TaskDAOImpl taskDao, List<Long> lstParentId){
		taskDao.beginTransaction();
		try{
			for (long parentId : lstParentId){
				updateParentDuedate(taskDao, parentId);
			}
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
	}
		
	public static void updateParentDuedateTransaction(TaskDAOImpl taskDao, long parentId){
		taskDao.beginTransaction();
		try{
				updateParentDuedate(taskDao, parentId);
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
	}
	
	/**
	 * Works only on projects. The project's own date wins when no child has a due date, or when it
	 * is nonzero and not later than the earliest child. Example: own date the 20th with children
	 * due the 15th and 25th gives the 15th; with only the 25th it gives the 20th; with own date 0
	 * and a child due the 25th it gives the 25th. The row is written only when the value changes.
	 * The walk up stops at the first ancestor that is missing or is not a project.
	 */
	private static void updateParentDuedate(TaskDAOImpl taskDao, long parentId){
		if (parentId != 0){			
			Task parent = taskDao.findById(parentId);
			if (parent != null && parent.getType() == TaskType.PROJECT.value()){
				long dueDate = getLowestChildrenDuedate(taskDao, parentId);
		        if (dueDate <= 0 || (dueDate >= parent.getDueDateProject() && parent.getDueDateProject() != 0)){
		            dueDate = parent.getDueDateProject();
		        }	        
		        if (parent.getDueDate() != dueDate){
		        	parent.setDueDate(dueDate);
		        	taskDao.update(parent, false);
		        }
		        
				if (parent.getParent() > 0){
					updateParentDuedate(taskDao, parent.getParent());
				}
			}
		}
	}
	
	/**
	 * Looks at direct children only, ignores zero or negative dates, and returns 0 when no child
	 * has a due date.
	 */
	public static long getLowestChildrenDuedate(TaskDAOImpl taskDao, long parentId){
		List<Task> children = taskDao.findByProject(parentId);		
		long dueDate = 0;		
	    for(Task task: children){
	        if (task.getDueDate() > 0) {        	        	
	        	if ((dueDate == 0) || (dueDate != 0 && task.getDueDate() < dueDate)){
	        		dueDate = task.getDueDate();	            
	        	}
	        }
	    }
	    
	    return dueDate;
	}	
	
	/**
	 * Mutable totals shared across the recursive slowBind calls; call init before reusing an
	 * instance.
	 */
	public static class SlowCounter{
		public int overdueCounter;
		public int counter;
		
		public void init(){
			overdueCounter = counter =0;
		}
	}
	
	/**
	 * Completed items are skipped, together with their subtrees, because they are never queued for
	 * descent. The count flag affects only the top level, since the recursive calls always pass
	 * true; overdue items are counted at every level. Items with a due time are compared with
	 * nowTime, and items without a time with nowSODM.
	 */
	public static void slowBind(TaskDAOImpl taskDao, SlowCounter counter, long taskId, long nowTime, long nowSODM, boolean count) {
		List<Long> countSub = new ArrayList<Long>();

		List<Task> lstTask = taskDao.findByProject(taskId);

		for (Task item : lstTask) {
			if (item.getCompleted() > 0) {
				continue;
			}

			if (count){
				counter.counter++;
			}

			if (item.getChildren() > 0){
				countSub.add(item.getId());
			}

			// Projects use their project date. For other items a negative due date becomes 0, so
			// it never counts as overdue.
			long date = (item.getType() == TaskType.PROJECT.value()) ? item.getDueDateProject() : (item.getDueDate() > 0) ? item.getDueDate() : 0; 
			if (date > 0){
				if (item.isDueTimeSet()) {
					if (date < nowTime) {          		            
						counter.overdueCounter++;
					}
				} else {
					if (date < nowSODM) {
						counter.overdueCounter++;
					}		            
				}
			}
		}

		//calc children
		for (Long item : countSub) {
			slowBind(taskDao, counter, item, nowTime, nowSODM, true);
		}
	}
	
	/**
	 * Example: a task C under B under A gives "A > B > C".
	 */
	public static void slowBind(TaskDAOImpl taskDao, TextView tv, long taskId){
		StringBuilder breadcrumb = new StringBuilder();
		buildBreadcrumb(taskDao, breadcrumb , taskId);
		tv.setText(breadcrumb.toString());
	}
	
	/**
	 * Each level prepends its separator and then its title, so the root ends up first. A missing
	 * row writes "n/a" and stops the walk; an id of zero or less adds nothing.
	 */
	public static void buildBreadcrumb(TaskDAOImpl taskDao, StringBuilder breadcrumb , long taskId){
		if (taskId > 0){
			if (breadcrumb.length() > 0){
				breadcrumb.insert(0, " > ");
			}				
			
			Task task = taskDao.findById(taskId);
			if (task == null){
				breadcrumb.insert(0, "n/a");
			}else{
				breadcrumb.insert(0, task.getTitle());
				if (task.getParent() > 0){
					buildBreadcrumb(taskDao, breadcrumb, task.getParent());
				}
			}
		}
	}
	
	/**
	 * A modificationTime of 0 skips the clone even for a repeating task. Unlike completeOnCascade,
	 * no children are moved to the clone and no transaction is opened. The alarm is always
	 * cancelled and the next one rescheduled.
	 */
	public static void toggleComplete(Context context, TaskDAOImpl taskDao, TaskNoteDAOImpl taskNoteDao, Task task, long modificationTime){
		if (isRecurrentEvent(task) && !task.getRepeat_new().equals(Repeat.WITHPARENT.name()) && modificationTime != 0){
			cloneComplete(context, taskDao, taskNoteDao, task);		
			taskDao.toggleCompleted(task, modificationTime);
		}else{
			taskDao.toggleCompleted(task, modificationTime);
		}
		
		TaskAlarmManager.cancelAlarm(context, task.getId());
		TaskAlarmManager.setNextAlarm(context);
		IntentUtils.sendBroadcastWidgetUpdate(context);
	}	
	
	/**
	 * A blank repeat value or Norepeat means the task does not recur; WITHPARENT counts as
	 * recurring. getRepeat_new must not be null.
	 */
	public static boolean isRecurrentEvent(Task task){
		return (task.getRepeat_new().trim().length() != 0 && !task.getRepeat_new().equals(Repeat.Norepeat.name())) ? true : false;			
	}

	
	public static boolean isRecurrentWithParent(Task task){
		return (task.getRepeat_new().equals(Repeat.WITHPARENT.name())) ? true : false;			
	}
	
	/**
	 * childRecrol is a second read of each candidate, which keeps the original dates for
	 * shiftDates while child is changed. Only recurrent children and checklist items move. Open
	 * ones are re-parented in place; completed ones are inserted as new open rows under the clone,
	 * and their own subtasks are handled recursively against the copy. parentToUpdate stays 0 for
	 * children that are skipped, which makes updateParentDuedate do nothing.
	 */
	private static void moveChildrenToClonedParent(TaskDAOImpl taskDao, Task parent, Task clonedParent) {
		List<Task> children = taskDao.findSubtasksToRepeat(parent.getId());
		long parentToUpdate;
		for (Task child : children) {
			Task childRecrol = taskDao.findById(child.getId());
			parentToUpdate = 0;
			if (isRecurrentEvent(child) || (child.getType() == TaskType.CHECKLISTITEM.value())){
				child.setParent(clonedParent.getId());
				child.setExternalParentId(0);
				shiftDates(child, childRecrol, clonedParent.getRepeat_new());
				parentToUpdate = child.getType() == TaskType.PROJECT.value() ? child.getId() : child.getParent();

				if (child.getCompleted() == 0){
					taskDao.update(child, true);
				} else {
					child.setId(0);
					child.setUuid("");
					child.setExternalId(0);
					child.setCompleted(0);
					child.setCreated(0);
					child.setModified(0);
					taskDao.insert(child);

					moveChildrenToClonedParent(taskDao, childRecrol, child);
				}
			}
			updateParentDuedate(taskDao, parentToUpdate);
		}
	}	

	/**
	 * Moves each overdue floating task to today's date and keeps its time of day; for example, a
	 * task due three days ago at 09:00 becomes today at 09:00. For a reminder r between None and
	 * ThirtyDays, the alarm becomes getDateWithDelta(due, -r). Only the due date, project due
	 * date, alarm and possibly modified columns are written. At the end the floating check intent
	 * is always set again.
	 */
	public static void updateFloatingTasks(Context context, boolean skipAlarmRestart){
		Logger.d(TAG, "updateFloatingTasks");
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		taskDao.beginTransaction();
		try{		
			Calendar now = Calendar.getInstance();
			Calendar date = Calendar.getInstance();
			List<Task> tasks = taskDao.findFloatingOverdue();
	    	for (Task item : tasks){
	    		if (item.getType() == TaskType.PROJECT.value()){
	    			item.setDueDate(item.getDueDateProject());
	    		}

	    		//move the due date to today, keeping its time of day
	        	date.setTimeInMillis(item.getDueDate());
	            date.set(Calendar.YEAR, now.get(Calendar.YEAR));
	            date.set(Calendar.MONTH, now.get(Calendar.MONTH));
	            date.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
	            item.setDueDate(date.getTimeInMillis());
	
		        if (item.getReminder() > Reminder.None.value() && item.getReminder() <= Reminder.ThirtyDays.value()){
		        	item.setAlarm(DateHelper.getDateWithDelta(item.getDueDate(), (int)item.getReminder() * -1).getTimeInMillis());
		        }

		        if (item.getType() == TaskType.PROJECT.value()){
		        	item.setDueDateProject(item.getDueDate());
		        }
	        	
	        	ContentValues cv = new ContentValues();
	        	cv.put(Task.Column.DUE_DATE.value(), item.getDueDate());
	        	cv.put(Task.Column.DUE_DATE_PROJECT.value(), item.getDueDateProject());
	        	cv.put(Task.Column.ALARM.value(), item.getAlarm());
	        	
	        	// With the Toodledo service, modified is set unless the provider option reads
	        	// exactly 1. Any other service always sets it.
	        	String service = ApplUtility.getPreferences(context).getString("CLOUDING_SERVICE", "");
	            if (DgtIntent.CloudingService.Toodledo.name().equals(service)){
		        	boolean update = false;
	        		Cursor cursor = null;
					try{
		            	cursor = context.getContentResolver().query(Constants.GENERIC_TOODLEDO_CONTENT_URI, new String[]{"pref_supportOptionallyOn"}, null, null, null);
		            	if (cursor != null && cursor.moveToFirst()){            		
		            		update = cursor.getInt(0) == 1 ? true : false;
		            	}
					} catch (Exception e) { 
						//option not readable, the task is marked as modified
				    }finally{
				    	if (cursor != null){
				        	try{cursor.close();}catch (Exception ex){}
				        }
				    }            		
		        	if (!update){
		        		cv.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
		        	}
	            }else{
	            	cv.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
	            }
	        	
	        	// Direct update keyed by id, so columns not in cv are left unchanged.
	        	DbAdapter.getInstance(context).getDb().update("task", cv, Task.Column.ID.value() + "=" + item.getId(), null);           	
	    	
	    	}
	    	
	    	// Root projects are recomputed only when something moved and alarms are not skipped.
	    	if (!tasks.isEmpty() && !skipAlarmRestart){
	    		List<Long> ids = taskDao.findProjectsInRoot();
	                for(long id: ids){
	                	TaskManager.updateParentDuedate(taskDao, id);
	                }
	    	}
	    	
			taskDao.setTransactionSuccessful();
		}finally{
			taskDao.endTransaction();
		}
		
		// Runs after the transaction has ended; the DAO is created here, so it is released here.
		taskDao.destroy();
        
        if (!skipAlarmRestart){
        	//refresh alarms
        	TaskAlarmManager.setNextAlarm(context);
        }
        
        IntentUtils.setFloatingCheckIntent(context);
	}
	
	//-------------
	
	public static long insert(Context context, TaskDAOImpl taskDao, Task task, boolean broadcastWidgetEvent){
		// Thin wrappers over the DAO; the widget broadcast is optional, and the DAO's id is
		// returned unchanged.
		long id = taskDao.insert(task);
		if (broadcastWidgetEvent){
			IntentUtils.sendBroadcastWidgetUpdate(context);
		}
		return id;
	}
	
	public static long update(Context context, TaskDAOImpl taskDao, Task task, boolean modified, boolean broadcastWidgetEvent){
		long id = taskDao.update(task, modified);
		if (broadcastWidgetEvent){
			IntentUtils.sendBroadcastWidgetUpdate(context);
		}
		return id;
	}
	
	public static long updateInsert(Context context, TaskDAOImpl taskDao, Task task, boolean broadcastWidgetEvent){
		long id = taskDao.updateInsert(task);
		if (broadcastWidgetEvent){
			IntentUtils.sendBroadcastWidgetUpdate(context);
		}
		return id;
	}	

	/**
	 * task_backup is the state before the edit, and the alarm decision is taken before the project
	 * adjustments below. For a project, the project date mirrors the date the user entered. If the
	 * project is saved and has active children, its effective due date becomes the earliest child
	 * date when that date is earlier or when the project has no date of its own.
	 */
	public static void persistTaskChange(Context context, TaskDAOImpl taskDao, Task task, Task task_backup, boolean broadcastWidgetEvent){
		boolean alarmManagementRequired = TaskAlarmManager.isAlarmManagementRequired(task, task_backup);
		 
		if (task.getType() == TaskType.PROJECT.value()) {
			task.setDueDateProject(task.getDueDate());

			//if task is Parent and it has children, then set minimal due date
			if (task.getId() > 0){
				task.setChildren(taskDao.getActiveChildrenCounter(task.getId()));
				if (task.getChildren() > 0){
		    		long minDueDate = TaskManager.getLowestChildrenDuedate(taskDao, task.getId());
		        	if (minDueDate > 0){			        			        	
		        		if (task.getDueDateProject() > 0){
		        			if (minDueDate < task.getDueDateProject()){
		        				task.setDueDate(minDueDate);
		        			}
		        		}else{
		        			task.setDueDate(minDueDate);
		        		}
		        	}
				}
			}
		}
		
		TaskManager.setHideUntil(task, task_backup);
		TaskManager.updateInsert(context, taskDao, task, broadcastWidgetEvent);
	    if (alarmManagementRequired) {
            TaskAlarmManager.cancelAlarm(context, task.getId());
	        TaskAlarmManager.setNextAlarm(context);
	    }

	    // With an unchanged parent, only the current parent is refreshed, and only if either due
	    // date changed. When the parent changed, the new parent and the old parent are both
	    // refreshed, each if its id is positive.
	    boolean taskParentUpdate = !((task.getDueDate() == task_backup.getDueDate()) && (task.getDueDateProject() == task_backup.getDueDateProject())) && task.getParent() > 0;
        boolean task_backupParentUpdate = !(task.getParent() == task_backup.getParent()) && task_backup.getParent() > 0;
        boolean anyUpdate = (task.getParent() != task_backup.getParent());
        taskParentUpdate = anyUpdate ? task.getParent() > 0 : taskParentUpdate;
        task_backupParentUpdate = (anyUpdate) ? (task_backup.getParent() > 0 ): task_backupParentUpdate;

        if (taskParentUpdate){
        	TaskManager.updateParentDuedateTransaction(taskDao, task.getParent());
        }
        if (task_backupParentUpdate){
        	TaskManager.updateParentDuedateTransaction(taskDao, task_backup.getParent());
        }
	}
	
	public static void removeParent(Context context, TaskDAOImpl taskDao, Task task){}	
	
	/**
	 * Checklist items open TaskDetail; every other type opens TaskDetailExt.
	 */
	public static Class getClass(int type){
		return (type == TaskType.CHECKLISTITEM.value()) ? TaskDetail.class : TaskDetailExt.class;
	}
	
	/**
	 * Builds a new checklist item that copies identity, timestamps, title, star, note and external
	 * id. Other fields keep the defaults of a new Task, and priority is None.
	 */
	public static Task convertFromTaskToItem(Task task, long parentId){
		Task item = new Task();
		item.setId(task.getId());
		item.setUuid(task.getUuid());
		item.setCreated(task.getCreated());
		item.setModified(task.getModified());
		item.setCompleted(task.getCompleted());		
		item.setTitle(task.getTitle());
		item.setStarred(task.isStarred());
		item.setNote(task.getNote());
		item.setParent(parentId);
		item.setExternalId(task.getExternalId());
		item.setType(TaskType.CHECKLISTITEM.value());
		item.setPriority(Priority.None.value());
		
		return item;
	}
	
	/**
	 * The stored ids are separated by '|' or '¬'. An empty value returns defaultValue; otherwise
	 * the first token is parsed, so "12|7" gives 12. A non-numeric first token makes parseLong
	 * throw.
	 */
	public static long getFirstIdFromFilter(Context context, long defaultValue, int keyId){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ids = prefs.getString(context.getString(keyId), "");
		if (!(ids.length() > 0)){
			return defaultValue;
		}
	
		StringTokenizer tokens = new StringTokenizer(ids , "|\u00ac");
		ids = (String)tokens.nextElement();
		return Long.parseLong(ids);
	}

	public static void deleteOldCompletedTask(Context context){
		SharedPreferences prefs = ApplUtility.getPreferences(context);
		boolean enabled =  prefs.getBoolean(context.getString(R.string.key_pref_task_autom_del), Boolean.valueOf(context.getString(R.string.def_pref_task_autom_del)));
		
		if (enabled){
			boolean deleteOldCompletedChecklistItem =  prefs.getBoolean(context.getString(R.string.key_pref_checklist_item_autom_del), Boolean.valueOf(context.getString(R.string.def_pref_checklist_item_autom_del)));
			int days =  prefs.getInt(context.getString(R.string.key_pref_task_autom_del_days), Integer.valueOf(context.getString(R.string.def_pref_task_autom_del_days)));

					
			// The cutoff is DateHelper.getBOD(-days); the DAO deletes completed tasks against it,
			// with checklist items included only if their own setting is enabled.
			Calendar maxDays = DateHelper.getBOD(days * -1);
			
			TaskDAOImpl taskDao = new TaskDAOImpl(context);
			taskDao.deleteOldCompletedTask(maxDays.getTimeInMillis(), deleteOldCompletedChecklistItem);
		}
	}
	
}
