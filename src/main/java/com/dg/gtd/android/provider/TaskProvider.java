/*
 * Exposes the local "task" SQLite table through content URIs under the authority
 * com.dg.gtd.provider.task. sUriMatcher sorts each URI into the whole list, one row by local id,
 * one row by external id, or the widget list. Plain queries, inserts and updates go straight to
 * the database held by DbAdapter. Deletes and widget queries go through the TaskDAOImpl built in
 * onCreate, so they depend on onCreate having run first. Inserts, updates and deletes notify the
 * content resolver so observers of the touched URI can reload.
 */
package com.dg.gtd.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dg.android.common.Logger;
import com.dg.gtd.android.Constants;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.common.model.Task;

import java.util.HashMap;

/**
 * Content provider to abstract access to the local
 * sqlite database.
 */
public class TaskProvider extends ContentProvider {

	static final String TAG = TaskProvider.class.getSimpleName();
	/**
	 * Built once in the static block; maps each incoming URI to one of the four match codes below.
	 */
	private static final UriMatcher sUriMatcher;
	/**
	 * Maps each listed task column to itself, so plain queries can only name these columns.
	 */
	private static HashMap<String, String> sProjectionMap;
	private static final int TASKS = 1;
	private static final int TASK_ID = 2;
	private static final int TASK_EXTERNAL_ID = 3;
	private static final int TASKS_FOR_PURE_WIDGET = 4;

	/**
	 * Set in onCreate and used for deletes and widget cursors.
	 */
	private TaskDAOImpl dao;

	/*
	 * Deletes the task with the id from the uri through the DAO, so that
	 * the deletion is handled for sync.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        // Both id forms carry the key in path segment 1. For example, task/42 gives local id "42",
        // while external_id/7 gives "7", which must first be turned into a local id.
        switch (sUriMatcher.match(uri)) {
        case TASK_ID:
        case TASK_EXTERNAL_ID:
            String taskId = uri.getPathSegments().get(1);
            // An external id with no matching row yields null, and the delete then reports 0 rows.
            if (sUriMatcher.match(uri) == TASK_EXTERNAL_ID) {
                taskId = findLocalId(taskId);
            }
            // Deleting through the DAO rather than with a raw SQL delete lets it handle the
            // deletion for sync; the where arguments passed in are not used.
            Task task = taskId == null ? null : dao.findById(Long.parseLong(taskId));
            if (task != null) {
                count = dao.deleteFromSync(task);
            } else {
                count = 0;
            }
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Logger.d(TAG, "Deleted " + count + " rows");
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	/**
	 * Looks up the local id of the row whose external id column equals the given value and returns
	 * it as a string, or null if there is none.
	 */
	private String findLocalId(String externalId) {
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		Cursor c = db.query("task", new String[] {Task.Column.ID.value()},
				Task.Column.EXTERNAL_ID.value() + " = ?", new String[] {externalId}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Closing in finally releases the cursor even when reading it throws.
			c.close();
		}
	}

	/**
	 * Returns a fixed MIME type per match code; URIs that match none of them throw.
	 */
	@Override
	public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case TASKS:
            return "vnd.dg.cursor.dir/myprovidercontent";
        case TASK_ID:
        	return "vnd.android.cursor.item/vnd.dgt.gtd.task";
        case TASK_EXTERNAL_ID:
            return "vnd.dg.cursor.item/myprovidercontentext";
        case TASKS_FOR_PURE_WIDGET:
        	return "vnd.android.cursor.dir/vnd.dgt.gtd.task";
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != TASKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Any other URI, including task/42, is rejected before the database is touched.
        SQLiteDatabase db = DbAdapter.getInstance(this.getContext()).getDb();
        long rowId = doInsert(initialValues, db);

        // The returned URI is built from Constants.TASK_CONTENT_URI and the new row id, not from
        // the incoming URI, and that is the URI observers are told about.
        Uri taskUri = ContentUris.withAppendedId(Constants.TASK_CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(taskUri, null);
        return taskUri;
    }
    
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int length = values.length;
	    SQLiteDatabase db = DbAdapter.getInstance(this.getContext()).getDb();
	    try {
	        // All rows share one transaction. If any insertOrThrow fails, endTransaction runs
	        // without the success mark, so every row in the batch is rolled back.
	        db.beginTransaction();
	        for (int i = 0; i < length; i++) {
	        	doInsert(values[i], db);
	        }
	      db.setTransactionSuccessful();
	    } finally {
	      db.endTransaction();
	    }
	    // On success this is the count of values passed in, not a count of rows read back.
	    return length;
	}
	
	private long doInsert(ContentValues values, SQLiteDatabase db) {    	
    	// Forces the deleted flag to 0 on the caller's ContentValues, overriding any value it
    	// carried, so new rows always start as not deleted.
    	values.put(Task.Column.DELETED.value(),0);
        long rowId = db.insertOrThrow("task", null, values);
        Logger.d(TAG,"Inserted id " + rowId);
        return rowId;
	}
    
	@Override
	public boolean onCreate() {
		Logger.d(TAG,"onCreate");
        dao = new TaskDAOImpl(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("task");
        // Id matches add a where clause on top of any selection the caller gives. The widget match
        // returns a DAO cursor at once and never reaches the query builder below.
        switch (sUriMatcher.match(uri)) {
        case TASKS:
            qb.setProjectionMap(sProjectionMap);
            break;
        case TASK_ID:
            qb.setProjectionMap(sProjectionMap);
            qb.appendWhere(Task.Column.ID.value() + "=" + uri.getPathSegments().get(1));
            break;
        case TASK_EXTERNAL_ID:
            qb.setProjectionMap(sProjectionMap);
            qb.appendWhere(Task.Column.EXTERNAL_ID.value() + "=" + uri.getPathSegments().get(1));
            break;
        case TASKS_FOR_PURE_WIDGET:
            // Two preferences, each defaulting to a boolean parsed from a string resource, pick
            // the cursor. Current filter plus hotlist gives fetchWidgetTasks(false, true, "");
            // current filter alone gives (false, false, ""); hotlist alone gives (false, true,
            // "pure_widget"); neither gives fetchPureWidgetCursor.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (sharedPrefs.getBoolean(getContext().getString(R.string.key_pref_pure_widget_use_current_filter), Boolean.valueOf(getContext().getString(R.string.def_pref_pure_widget_use_current_filter)))) {
                if (sharedPrefs.getBoolean(getContext().getString(R.string.key_pref_pure_widget_use_hotlist_filter), Boolean.valueOf(getContext().getString(R.string.def_pref_pure_widget_use_hotlist_filter)))) {
                    return dao.fetchWidgetTasks(false, true, "");
                } else {
                    return dao.fetchWidgetTasks(false, false, "");
                }
            } else {
                if (sharedPrefs.getBoolean(getContext().getString(R.string.key_pref_pure_widget_use_hotlist_filter), Boolean.valueOf(getContext().getString(R.string.def_pref_pure_widget_use_hotlist_filter)))) {
                    return dao.fetchWidgetTasks(false, true, "pure_widget");
                } else {
                    return dao.fetchPureWidgetCursor();
                }
            }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        //query the database
        DbAdapter dba = DbAdapter.getInstance(this.getContext());
        SQLiteDatabase db = dba.getDb();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Ties the cursor to the request URI, so a notifyChange on that URI lets holders of the
        // cursor know to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Only single-row URIs such as task/42 may be updated; the caller's where arguments are
        // ignored in favour of the id in the path.
        switch (sUriMatcher.match(uri)) {
        case TASK_ID:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only the presence of this marker key matters, not its value. It is removed before
        // db.update so it is not written as a column, and it turns off the alarm check below.
        Boolean updateExternalId = values.getAsBoolean("updateExternalId");
        boolean returnUpdateExternalId = true;
        if (updateExternalId != null) {
            values.remove("updateExternalId");
            returnUpdateExternalId = false;
        }
        SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
        String id = uri.getPathSegments().get(1);
        int affected = db.update("task", values, Task.Column.ID.value() + " = ?", new String[] {id});
        Logger.d(TAG, "Updated " + affected + " rows");
        if (returnUpdateExternalId) {
        	Long completed = values.getAsLong(Task.Column.COMPLETED.value());
        	long completedMillis = 0;
        	if (completed != null) {
            	completedMillis = completed.longValue();
            }
        	Long alarm = values.getAsLong(Task.Column.ALARM.value());
        	long alarmMillis = 0;
        	if (alarm != null) {
            	alarmMillis = alarm.longValue();
            }
        	// The alarm is cancelled unless the due time is set to 1, the alarm value is absent or
        	// not in the future, and completed is absent or 0. For example, values holding only
        	// DUE_TIME_SET=1 keep the alarm, but adding COMPLETED=5 cancels it.
        	Integer dueTimeSet = values.getAsInteger(Task.Column.DUE_TIME_SET.value());
        	//under what conditions should we not reset the alarm?Time set?  and not in the past?  what if both?  what if current time is after due date but before snooze date?  etc etc...
        	if (dueTimeSet == null || dueTimeSet.intValue() != 1 || alarmMillis > System.currentTimeMillis() || completedMillis > 0) {
        		TaskAlarmManager.cancelAlarm(this.getContext(), Long.valueOf(id));
        	}
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
	
    static {
        // Because "#" matches only digits, task/pure does not collide with task/#. Unmatched URIs
        // give NO_MATCH and fall to the throwing default cases.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.dg.gtd.provider.task", "task", TASKS);
        sUriMatcher.addURI("com.dg.gtd.provider.task", "task/#", TASK_ID);
        sUriMatcher.addURI("com.dg.gtd.provider.task", "external_id/#", TASK_EXTERNAL_ID);
        sUriMatcher.addURI("com.dg.gtd.provider.task", "task/pure", TASKS_FOR_PURE_WIDGET);

        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(Task.Column.ID.value(), Task.Column.ID.value());
        sProjectionMap.put(Task.Column.UUID.value(), Task.Column.UUID.value());
        sProjectionMap.put(Task.Column.EXTERNAL_ID.value(), Task.Column.EXTERNAL_ID.value());
        sProjectionMap.put(Task.Column.TITLE.value(), Task.Column.TITLE.value());
        sProjectionMap.put(Task.Column.MODIFIED.value(), Task.Column.MODIFIED.value());
        sProjectionMap.put(Task.Column.DELETED.value(), Task.Column.DELETED.value());
        sProjectionMap.put(Task.Column.PARENT.value(), Task.Column.PARENT.value());
        sProjectionMap.put(Task.Column.CHILDREN.value(), Task.Column.CHILDREN.value());
        sProjectionMap.put(Task.Column.CREATED.value(), Task.Column.CREATED.value());
        sProjectionMap.put(Task.Column.START_DATE.value(), Task.Column.START_DATE.value());
        sProjectionMap.put(Task.Column.START_TIME_SET.value(), Task.Column.START_TIME_SET.value());
        sProjectionMap.put(Task.Column.DUE_DATE.value(), Task.Column.DUE_DATE.value());
        sProjectionMap.put(Task.Column.DUE_DATE_MODIFIER.value(), Task.Column.DUE_DATE_MODIFIER.value());
        sProjectionMap.put(Task.Column.DUE_TIME_SET.value(), Task.Column.DUE_TIME_SET.value());
        sProjectionMap.put(Task.Column.REMINDER.value(), Task.Column.REMINDER.value());
        sProjectionMap.put(Task.Column.REPEAT_FROM.value(), Task.Column.REPEAT_FROM.value());
        sProjectionMap.put(Task.Column.REPEAT_NEW.value(), Task.Column.REPEAT_NEW.value());
        sProjectionMap.put(Task.Column.STATUS.value(), Task.Column.STATUS.value());
        sProjectionMap.put(Task.Column.CONTEXT.value(), Task.Column.CONTEXT.value());
        sProjectionMap.put(Task.Column.GOAL.value(), Task.Column.GOAL.value());
        sProjectionMap.put(Task.Column.FOLDER.value(), Task.Column.FOLDER.value());
        sProjectionMap.put(Task.Column.TAG.value(), Task.Column.TAG.value());
        sProjectionMap.put(Task.Column.STARRED.value(), Task.Column.STARRED.value());
        sProjectionMap.put(Task.Column.PRIORITY.value(), Task.Column.PRIORITY.value());
        sProjectionMap.put(Task.Column.NOTE.value(), Task.Column.NOTE.value());
        sProjectionMap.put(Task.Column.COMPLETED.value(), Task.Column.COMPLETED.value());
        sProjectionMap.put(Task.Column.TYPE.value(), Task.Column.TYPE.value());
        sProjectionMap.put(Task.Column.DUE_DATE_PROJECT.value(), Task.Column.DUE_DATE_PROJECT.value());
        sProjectionMap.put(Task.Column.EXTERNAL_PARENT_ID.value(), Task.Column.EXTERNAL_PARENT_ID.value());
        sProjectionMap.put(Task.Column.METAINF.value(), Task.Column.METAINF.value());
        sProjectionMap.put(Task.Column.FLOATING.value(), Task.Column.FLOATING.value());
        sProjectionMap.put(Task.Column.HIDE.value(), Task.Column.HIDE.value());
        sProjectionMap.put(Task.Column.HIDE_UNTIL.value(), Task.Column.HIDE_UNTIL.value());
        sProjectionMap.put(Task.Column.DURATION.value(), Task.Column.DURATION.value());
    }

}
