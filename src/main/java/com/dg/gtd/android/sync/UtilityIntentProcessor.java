/*
 * Runs one background utility job, chosen by the intent's "operation" string extra. The jobs are:
 * recompute parent due dates for root projects, store the last manual or automatic sync time in
 * the app preferences, reschedule the task alarm, refresh floating tasks and widgets, or cancel
 * one task notification. An unknown or missing operation does nothing past the log line. The two
 * sync-time keys are public so UtilitySync can remove the same entries.
 */
package com.dg.gtd.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;

import java.util.List;

public class UtilityIntentProcessor   {

	/**
	 * Keys written by the sync-date branches below; UtilitySync.cleanTimestampPrefs removes both.
	 */
	public static final String LAST_AUT_SYNC = "lastAutSync";
	public static final String LAST_MAN_SYNC = "lastManSync";

	static final String TAG = UtilityIntentProcessor.class.getSimpleName();

	public UtilityIntentProcessor() {
	}

	public void handleIntent(Context context, Intent intent) {

		SharedPreferences prefs = ApplUtility.getPreferences(context);

		// Null when the extra is absent; every comparison puts the literal first, so null matches
		// no branch instead of throwing.
		String operation = intent.getStringExtra("operation");
		Logger.d(TAG, "Service started for action: " + operation);
		
		 if ("updateParentDuedate".equals(operation)) {
		         
		    Logger.d(TAG, "updateParentDuedate");
		    
		    // The DAO is opened for this one request and destroyed once the transaction call
		    // returns.
		    TaskDAOImpl taskDAO = new TaskDAOImpl(context);
		    List<Long> projecs = taskDAO.findProjectsInRoot();
		    TaskManager.updateParentDuedateTransaction(taskDAO, projecs);
		    taskDAO.destroy();
		 }
		 else if ("updateLastManualSyncDate".equals(operation)) {
			 	
			    Logger.d(TAG, "updateLastManualSyncDate "+intent.getLongExtra("date", 0));

			    // A missing "date" extra stores 0. apply updates the in-memory preferences at once
			    // and writes to disk asynchronously.
			    prefs.edit().putLong(LAST_MAN_SYNC, intent.getLongExtra("date", 0)).apply();
			 
		 }
		 else if ("updateLastAutoSyncDate".equals(operation)) {
			 	
			    Logger.d(TAG, "updateLastAutoSyncDate "+intent.getLongExtra("date", 0));

			    prefs.edit().putLong(LAST_AUT_SYNC, intent.getLongExtra("date", 0)).apply();
			 
		 }
		 else if ("setNextAlarm".equals(operation)) {
			    Logger.d(TAG, "setNextAlarm");
			    // The current alarm is cancelled before setNextAlarm schedules the next one.
			    TaskAlarmManager.cancelAlarm(context, 0);
				TaskAlarmManager.setNextAlarm(context);
		 }
 		 else if (DgtIntent.ServiceOperations.UpdateFloatingTasks.name().equals(operation)) {
 			// Tasks are updated and old completed ones deleted before the broadcast, so the
 			// widgets redraw from the changed data.
 			TaskManager.updateFloatingTasks(context, false);
 			
			TaskManager.deleteOldCompletedTask(context);
 			
 			IntentUtils.sendBroadcastWidgetUpdate(context);
 		 }
		 else if (DgtIntent.ServiceOperations.CancelNotification.name().equals(operation)) {
		   
		    // The task id is read from the extra named after the task ID column; when absent, 0 is
		    // passed.
		    TaskAlarmManager.cancelNotification(context, intent.getLongExtra(Task.Column.ID.value(), 0));		
		   
		 }

	}

}
