/*
 * Resets the app's link to a sync service: removes the chosen service and interval and the last
 * sync times from the app preferences, then purges rows marked deleted and zeroes external ids in
 * five tables. cleanSyncService runs the three steps in that order; the timestamp and id steps are
 * public and can be called alone.
 */
package com.dg.gtd.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.utility.ApplUtility;

public class UtilitySync {

	public static void cleanSyncService(Context context){
		  cleanServicePrefs(context);
		  cleanTimestampPrefs(context);
		  resetExternalId(context);

	}

	private static void cleanServicePrefs(Context context){
		SharedPreferences prefs = ApplUtility.getPreferences(context);
		// Each removal is its own synchronous commit, so the keys are already gone from disk when
		// the method returns.
		prefs.edit().remove("CLOUDING_SERVICE").commit();
		prefs.edit().remove("sync_interval").commit();

	}
	public static void cleanTimestampPrefs(Context context){
		SharedPreferences prefs = ApplUtility.getPreferences(context);
		// Same keys that UtilityIntentProcessor writes when it records sync dates.
		prefs.edit().remove(UtilityIntentProcessor.LAST_AUT_SYNC).commit();
		prefs.edit().remove(UtilityIntentProcessor.LAST_MAN_SYNC).commit();

	}

	/**
	 * Each of the five tables gets the same sequence: its DAO purges rows marked deleted, then a
	 * raw UPDATE on the shared database sets positive external ids to 0, then the DAO is
	 * destroyed. The WHERE clause restricts the write to rows that still hold a link.
	 */
	public static void resetExternalId(Context context){
		FolderDAOImpl folderDAO = new FolderDAOImpl(context);
		folderDAO.deleteMarkedDeleted();
		DbAdapter.getInstance(context).getDb().execSQL("UPDATE folder SET external_id = 0 WHERE external_id > 0");
		folderDAO.destroy();

		ContextDAOImpl contextDAO = new ContextDAOImpl(context); 
		contextDAO.deleteMarkedDeleted();		
		DbAdapter.getInstance(context).getDb().execSQL("UPDATE context SET external_id = 0 WHERE external_id > 0");
		contextDAO.destroy();

		GoalDAOImpl goalDAO = new GoalDAOImpl(context); 
		goalDAO.deleteMarkedDeleted();		
		// Goals and tasks also hold external_parent_id; a row matches when either column is
		// positive and both are then set to 0. Example: a goal with external_id 0 and
		// external_parent_id 7 ends with both 0.
		DbAdapter.getInstance(context).getDb().execSQL("UPDATE goal SET external_id = 0, external_parent_id = 0 WHERE external_id > 0 OR external_parent_id > 0");
		goalDAO.destroy();

		TaskDAOImpl taskDAO = new TaskDAOImpl(context); 
		taskDAO.deleteMarkedDeleted();		
		DbAdapter.getInstance(context).getDb().execSQL("UPDATE task SET external_id = 0, external_parent_id = 0 WHERE external_id > 0 OR external_parent_id > 0");
		taskDAO.destroy();

		NotebookDAOImpl notebookDAO = new NotebookDAOImpl(context); 
		notebookDAO.deleteMarkedDeleted();		
		DbAdapter.getInstance(context).getDb().execSQL("UPDATE notebook SET external_id = 0 WHERE external_id > 0");
		notebookDAO.destroy();

	}

}
