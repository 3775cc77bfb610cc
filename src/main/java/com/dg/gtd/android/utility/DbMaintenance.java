/*
 * Repairs stored task and goal rows in place: it recounts each task's children from parent
 * references, clears goal parent ids that point at no existing goal, recomputes hide-until dates,
 * and strips a fixed character sequence from task tags. Every method opens its own DAO, reads all
 * rows, writes its changes inside one DAO transaction and destroys the DAO in a finally block, so
 * the methods share no state and can be called in any order.
 */
package com.dg.gtd.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;

import java.util.List;

public class DbMaintenance  {

	static String TAG = "DbMaintenance";
	
	/**
	 * Resets every task's children counter and recounts it from the tasks' parent references.
	 * @param context
	 */
	public static void rebuildChildren(Context context) {
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		// All tasks are loaded before the transaction begins, so both passes below work on the
		// same in-memory list.
		List<Task> tasks = taskDao.findAll();
		
		taskDao.beginTransaction();
		try {

			// Counters are zeroed in a first pass so the increments in the second pass start from
			// zero rather than from stored values.
			for(Task task : tasks){
				task.setChildren(0);
				TaskManager.update(context, taskDao, task, false, false);
			}
			
			int count = 0;
			for(Task task : tasks) {
				// Each task with a parent adds one to that parent's counter. For example, tasks 2
				// and 3 with parent 1 give task 1 a counter of 2, and count ends at 2.
				if(task.getParent() > 0){
					taskDao.addChildren(task.getParent());
					count++;
				}
			}

			Logger.d(TAG, "children counter:" + String.valueOf(count));

			// Reached only when both passes finish; an exception skips it and goes straight to
			// endTransaction and destroy.
			taskDao.setTransactionSuccessful();
		}
		finally {
			taskDao.endTransaction();
			taskDao.destroy();
		}
	}
	
	/**
	 * Ensure goal's parent ids are correct
	 * Fix goals in an invalid state, if there are any.
	 * @param context
	 */
	public static void fixGoalOrphans(Context context) {
		GoalDAOImpl goalDao = new GoalDAOImpl(context);
		Cursor cursor = goalDao.findAllCursor();
		if (null != cursor) {
			// On a fresh cursor, moveToNext lands on the first row; an empty result skips the
			// transaction and only closes the cursor.
			if(cursor.moveToNext()) {
				goalDao.beginTransaction();
				int count = 0;
				try {
					
					do{
						Goal goal = goalDao.toModel(cursor);
						
						if(goal.getParent() > 0) {
							// A parent id that no longer resolves to a goal is reset to 0, the
							// value the check above treats as having no parent.
							if(null == goalDao.findById(goal.getParent())) {
								goal.setParent(0);
								goalDao.update(goal);
								count++;
							}
						}
						
						// Advancing and then testing isAfterLast ends the loop once the last row
						// has been handled.
						cursor.moveToNext();
					}while(!cursor.isAfterLast());
					
					goalDao.setTransactionSuccessful();
				} finally {
					goalDao.endTransaction();
					goalDao.destroy();
					if(count > 0) {
						Log.d(TAG, "children counter:" + String.valueOf(count));
					}
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Recomputes the hide-until date of every task that has a hide value set.
	 * @param context
	 */
	public static void fixHideUntilWithTime(Context context) {
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		final Cursor cursor = taskDao.findAllCursor();
		
		if (null != cursor) {
			if(cursor.moveToFirst()) {
				taskDao.beginTransaction();
				int count = 0;
				try {
					
					do{
						Task task = taskDao.toModel(cursor);
						// Only tasks whose hide value is above DontHide get their date recomputed;
						// all other rows are left untouched.
						if ((task.getHide() > HideUntil.DontHide.value())) {
							DateHelper.setHideUntilDate(task);
							taskDao.update(task, false);
							count++;
						}
					}
					while(cursor.moveToNext());
					
					taskDao.setTransactionSuccessful();
				} finally {
					taskDao.endTransaction();
					taskDao.destroy();
					if(count > 0) {
						Log.i(TAG, "Fixed tasks for hide until with time:"  + String.valueOf(count));
					}
				}
			}
			cursor.close();
		}
	}
	

	
	/**
	 * Removes the broken tag delimiter character sequence from the tags of all tasks
	 * that contain it.
	 * @param context
	 */
	public static void fixTagDelimiter(Context context) {
		TaskDAOImpl taskDao = new TaskDAOImpl(context);
		final Cursor cursor = taskDao.findAllCursor();
		
		if (null != cursor) {
			if(cursor.moveToFirst()) {
				taskDao.beginTransaction();
				int count = 0;
				try {
					
					do{
						Task task = taskDao.toModel(cursor);
						if (task.getTag().contains("||\u00ac\u00c2|\u00ac\u00ac|\u00ac")) {
							// replace removes every occurrence of the sequence in the tag, not
							// just the first.
							task.setTag(task.getTag().replace("||\u00ac\u00c2|\u00ac\u00ac|\u00ac", ""));
							taskDao.update(task, false);
							count++;
						}
					}
					while(cursor.moveToNext());
					
					taskDao.setTransactionSuccessful();
				} finally {
					taskDao.endTransaction();
					taskDao.destroy();
					if(count > 0) {
						Log.i(TAG, "Tasks with fixed tags delimiter:"  + String.valueOf(count));
					}
				}
			}
			cursor.close();
		}
	}	
}
