/*
 * Exposes the app's seven tables (task, context, folder, tag, notebook, goal, tasknote) under one
 * content provider authority, alongside maintenance operations that are addressed by URI path. A
 * static UriMatcher turns each path into an int code. getTableFromUri maps table codes to table
 * names for delete, insert, bulkInsert, query and update, and throws IllegalArgumentException for
 * any other code. Operation paths are handled mainly in update: backup, conditional backup,
 * post-execute refresh, UUID assignment and task repair. query also answers the preferences path
 * with a one-row cursor of selected settings. All database work uses the database held by the
 * DbAdapter instance.
 */
package com.dg.gtd.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.backup.BackupManager;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.Calendar;
import java.util.UUID;

/**
 * 
 * This Content Provider allows to manipulate generic tables of the application.
 * Supported operations: 
 * - delete 
 * - query 
 * - update 
 * - insert 
 * - preferences
 *
 */
public class GenericProvider extends ContentProvider {

	final static String TAG = "GenericProvider";

	// Preference operations and keywords ----------------------
	public static final String CONTENT_TYPE_PREFERENCES = "vnd.android.cursor/" + DgtIntent.Operation.PREFERENCES.name();
	public static final String CONTENT_TYPE_BACKUP = "vnd.android.cursor/" + DgtIntent.Operation.BACKUP.name();
	public static final String CONTENT_TYPE_BACKUP_BEFORE_SYNC = "vnd.android.cursor/" + DgtIntent.Operation.BACKUP_BEFORE_SYNC.name();
	public static final String CONTENT_TYPE_SET_UUID = "vnd.android.cursor/" + DgtIntent.Operation.SET_UUID.name();
	public static final String CONTENT_TYPE_FIX_INCONSISTENCES = "vnd.android.cursor/" + DgtIntent.Operation.FIX_INCONSISTENCES.name();
	/**
	 * Operation codes sit apart from the table codes 1 to 7; getType and update switch on them,
	 * while getTableFromUri rejects them by throwing.
	 */
	private static final int PREFERENCES_CODE = 900;
	private static final int BACKUP_CODE = 1000;
	private static final int BACKUP_BEFORE_SYNC_CODE = 1001;
	private static final int POSTEXECUTE_CODE = 1010;
	private static final int SET_UUID_CODE = 1020;
	private static final int FIX_INCONSISTENCES_CODE = 1030;
	
	// GTD table operations and keywords -----------------------
	public static final String CONTENT_TYPE_TASK = "vnd.android.cursor/task";
	public static final String CONTENT_TYPE_CONTEXT = "vnd.android.cursor/context";
	public static final String CONTENT_TYPE_FOLDER = "vnd.android.cursor/folder";
	public static final String CONTENT_TYPE_TAG = "vnd.android.cursor/tag";
	public static final String CONTENT_TYPE_NOTEBOOK = "vnd.android.cursor/notebook";
	public static final String CONTENT_TYPE_GOAL = "vnd.android.cursor/goal";
	public static final String CONTENT_TYPE_TASKNOTE = "vnd.android.cursor/tasknote";
	public static final String CONTENT_TYPE_POST_EXECUTE = "vnd.android.cursor/onPostExecute";
	private static final int TASK_CODE = 1;
	private static final int CONTEXT_CODE = 2;
	private static final int FOLDER_CODE = 3;
	private static final int TAG_CODE = 4;
	private static final int NOTEBOOK_CODE = 5;
	private static final int GOAL_CODE = 6;
	private static final int TASKNOTE_CODE = 7;

	/**
	 * Built once in the static block; every public method starts from its match result, and a path
	 * that matches nothing yields NO_MATCH, which lands in a throwing default branch.
	 */
	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "task", TASK_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "context", CONTEXT_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "folder", FOLDER_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "tag", TAG_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "notebook", NOTEBOOK_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "goal", GOAL_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "tasknote", TASKNOTE_CODE);

		// Operation paths are the enum constant names, the same names used in the content type
		// strings above; onPostExecute is the one operation registered by a literal path.
		sUriMatcher.addURI("com.dg.gtd.provider.generic", DgtIntent.Operation.PREFERENCES.name(), PREFERENCES_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", DgtIntent.Operation.BACKUP.name(), BACKUP_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", DgtIntent.Operation.BACKUP_BEFORE_SYNC.name(), BACKUP_BEFORE_SYNC_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", "onPostExecute", POSTEXECUTE_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", DgtIntent.Operation.SET_UUID.name(), SET_UUID_CODE);
		sUriMatcher.addURI("com.dg.gtd.provider.generic", DgtIntent.Operation.FIX_INCONSISTENCES.name(), FIX_INCONSISTENCES_CODE);
	}

	@Override
	public boolean onCreate() {
		// No setup is needed here because each call fetches the database from DbAdapter when it
		// runs.
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The table is resolved before the database is fetched, so an operation or unknown URI
		// throws without touching data; a null selection deletes every row of the table.
		String table = getTableFromUri(uri);
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		return db.delete(table, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every registered code has a type here, including operation paths, which report the
		// custom vnd.android.cursor types.
		switch (sUriMatcher.match(uri)) {
			case TASK_CODE:
				return CONTENT_TYPE_TASK;
			case CONTEXT_CODE:
				return CONTENT_TYPE_CONTEXT;
			case FOLDER_CODE:
				return CONTENT_TYPE_FOLDER;
			case TAG_CODE:
				return CONTENT_TYPE_TAG;
			case NOTEBOOK_CODE:
				return CONTENT_TYPE_NOTEBOOK;
			case GOAL_CODE:
				return CONTENT_TYPE_GOAL;
			case TASKNOTE_CODE:
				return CONTENT_TYPE_TASKNOTE;
			case PREFERENCES_CODE:
				return CONTENT_TYPE_PREFERENCES;
			case BACKUP_CODE:
				return CONTENT_TYPE_BACKUP;
			case BACKUP_BEFORE_SYNC_CODE:
				return CONTENT_TYPE_BACKUP_BEFORE_SYNC;
			case POSTEXECUTE_CODE:
				return CONTENT_TYPE_POST_EXECUTE;
			case SET_UUID_CODE:
				return CONTENT_TYPE_SET_UUID;
			case FIX_INCONSISTENCES_CODE:
				return CONTENT_TYPE_FIX_INCONSISTENCES;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		int inserted = 0;

		// Rows are inserted in one transaction; a row that insert rejects with -1 is skipped and
		// not counted while the rest continue, so 5 values with 1 rejected commit 4 rows and
		// return 4.
		try {
			String table = getTableFromUri(uri);
			db.beginTransaction();
			for (ContentValues value : values) {
				if (db.insert(table, null, value) != -1) {
					inserted++;
				}
			}
			// Without this mark, endTransaction rolls back every insert made in the loop.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// errors are ignored, the transaction is rolled back
			inserted = 0;
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTableFromUri(uri);
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		// A failed insert returns -1, so the returned URI then ends in /-1; no change notification
		// is sent.
		long id = db.insert(table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Preferences are served only through query; the projection names the preference keys to
		// read.
		if (sUriMatcher.match(uri) == PREFERENCES_CODE) {
			return getCursorForPreferences(projection);
		} else {
			String table = getTableFromUri(uri);
			SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
			return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}
	}

	/**
	 * Get specific settings values
	 * 
	 * @param projection preference keys to read
	 * @return cursor with a single row holding one column per requested key
	 */
	private Cursor getCursorForPreferences(String[] projection) {
		SharedPreferences prefs = ApplUtility.getPreferences(getContext());
		// The projection must be non-null since its length sizes the row; keys other than the four
		// handled below come back as null, so projection {hide-until key, "other"} gives one row
		// {int, null}.
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		int i = 0;

		for (String column : projection) {
			Object val = null;
			if (getContext().getString(R.string.key_pref_task_default_hide_until).equals(column)) {
				val = prefs.getInt(column, 0);
			} else if (getContext().getString(R.string.key_pref_sync_encryption_key).equals(column)) {
				val = prefs.getString(column, null);
			} else if (getContext().getString(R.string.key_pref_sync_encryption).equals(column)) {
				// The boolean is stored as 1 or 0 in the cursor row.
				val = prefs.getBoolean(column, false) ? 1 : 0;
			} else if (getContext().getString(R.string.key_pref_sync_authoritative_source).equals(column)) {
				// A missing authoritative-source setting falls back to the default string from
				// resources.
				val = prefs.getString(column, getContext().getString(R.string.def_pref_sync_authoritative_source));
			}
			row[i++] = val;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// table stays null for operation codes, so only table URIs reach db.update below; backup
		// and post-execute always return 0.
		String table = null;
		int nb = 0;
		Context context = getContext();
		switch (sUriMatcher.match(uri)) {
			case BACKUP_CODE:
				BackupManager.doBackup(context);
				break;
			case BACKUP_BEFORE_SYNC_CODE:
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					context.getString(R.string.key_pref_backup_before_sync), true)) {
					BackupManager.doBackup(context);
				}
				break;
			case POSTEXECUTE_CODE:
				onPostExecute();
				break;
			case SET_UUID_CODE:
				nb = setUuid();
				break;
			case FIX_INCONSISTENCES_CODE:
				// values must carry a "modified" entry; a missing key gives null, which fails when
				// unboxed to the long parameter.
				nb = fixInconsistences(values.getAsLong("modified"));
				break;
			default:
				// The preferences code and unmatched URIs also land here and throw, so update
				// never writes through them.
				table = getTableFromUri(uri);
		}

		if (table != null) {
			SQLiteDatabase db = DbAdapter.getInstance(context).getDb();
			// A null selection updates every row of the table.
			nb = db.update(table, values, selection, selectionArgs);
		}

		return nb;
	}

	/**
	 * Each table name equals the URI path segment registered for its code.
	 */
	private String getTableFromUri(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case TASK_CODE:
				return "task";
			case CONTEXT_CODE:
				return "context";
			case FOLDER_CODE:
				return "folder";
			case TAG_CODE:
				return "tag";
			case NOTEBOOK_CODE:
				return "notebook";
			case GOAL_CODE:
				return "goal";
			case TASKNOTE_CODE:
				return "tasknote";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Runs its steps in sequence: floating tasks, then due dates of root projects, then the next
	 * alarm, and only then the widget broadcast, after all task updates.
	 */
	private void onPostExecute() {
		// update floating tasks
		TaskManager.updateFloatingTasks(getContext(), true);
		TaskDAOImpl taskDao = new TaskDAOImpl(getContext());
		// update project duedates
		TaskManager.updateParentDuedateTransaction(taskDao, taskDao.findProjectsInRoot());
		// set next alarm
		TaskAlarmManager.setNextAlarm(getContext());
		// send broadcast to update widgets
		IntentUtils.sendBroadcastWidgetUpdate(getContext());
	}
	
	/**
	 * Sets UUID for all items that do not yet have one
	 * 
	 * @return number of items processed
	 */
	private int setUuid() {
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		int processed = 0;
		// All seven tables are processed in one transaction, so an SQLException rolls every table
		// back and is rethrown after logging.
		db.beginTransaction();
		try {
			// tasks
			Uri uri = Uri.parse("content://com.dg.gtd.provider.generic/task");
			// Each call returns the number of rows found with an empty uuid in that table; the sum
			// is the result.
			processed += updateTableWithUuid(db, uri);
			// folders
			uri = Uri.parse("content://com.dg.gtd.provider.generic/folder");
			processed += updateTableWithUuid(db, uri);
			// contexts
			uri = Uri.parse("content://com.dg.gtd.provider.generic/context");
			processed += updateTableWithUuid(db, uri);
			// tags
			uri = Uri.parse("content://com.dg.gtd.provider.generic/tag");
			processed += updateTableWithUuid(db, uri);
			// notes
			uri = Uri.parse("content://com.dg.gtd.provider.generic/tasknote");
			processed += updateTableWithUuid(db, uri);
			// notebooks
			uri = Uri.parse("content://com.dg.gtd.provider.generic/notebook");
			processed += updateTableWithUuid(db, uri);
			// goals
			uri = Uri.parse("content://com.dg.gtd.provider.generic/goal");
			processed += updateTableWithUuid(db, uri);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "DGT GTD: Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
			db.close();
		}
		
		return processed;
	}

	/**
	 * Sets UUID for all items in given URI table
	 * 
	 * @param database
	 * @param uri
	 * @return number of items found without UUID
	 */
	private int updateTableWithUuid(SQLiteDatabase database, Uri uri) {
		// The last path segment is the table name, matching getTableFromUri.
		String table = uri.getLastPathSegment();
		// The lookup goes through the ContentResolver, while the writes go straight to the given
		// database. "uuid = ''" matches empty strings only, so rows whose uuid is NULL are not
		// selected.
		Cursor cursor = getContext().getContentResolver().query(uri, new String[] { BaseColumns._ID }, "uuid = ''", null, null);
		int processed = 0;
		if (cursor != null) {
			// The count is taken before the loop, so it reports rows found, not rows actually
			// updated.
			processed = cursor.getCount();
			// One timestamp is shared by every row updated in this table.
			long modified = Calendar.getInstance().getTimeInMillis();
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				// A fresh random UUID is generated per row.
				values.put("uuid", UUID.randomUUID().toString());
				values.put("modified", modified);
				database.update(table, values, BaseColumns._ID + " = ?", new String[] { Long.toString(cursor.getLong(0)) });
			}
			cursor.close();
		}

		return processed;
	}

	/**
	 * Fixes different inconsistences in the database
	 * 
	 * @param modified
	 * @return number of updated rows
	 */
	private int fixInconsistences(long modified) {
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		// The repair runs in one transaction; on SQLException it is logged, rolled back by
		// endTransaction and rethrown.
		db.beginTransaction();
		int processed = 0;
		try {
			// 1. tasks
			processed += fixTasks(db, modified);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "DGT GTD: Error fixing inconsistences", e);
			throw e;
		} finally {
			db.endTransaction();
		}

		return processed;
	}
	
	
	/**
	 * Checks task inconsistences:
	 * - checklist items pointing to non-existent or non-checklist parent
	 * - other tasks pointing to non-existent or non-project parent
	 * 
	 * @param database
	 * @param modified
	 * @return number of updated rows
	 */
	private int fixTasks(SQLiteDatabase database, long modified) {
		int processed = 0;
		TaskDAOImpl taskDao;
		Cursor cursor;
		// tasks pointing to non-existent or invalid parent
		cursor = database.query("task", new String[] { Task.Column.ID.value(), Task.Column.TYPE.value(), Task.Column.PARENT.value() },
			null, null, null, null, null);
		// Every task row is scanned; only rows whose parent link breaks the rules below are
		// written.
		if (cursor != null) {
			// One DAO is created for all parent lookups in the scan.
			taskDao = new TaskDAOImpl(getContext());
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				Long id = cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value()));
				Long parentId = cursor.getLong(cursor.getColumnIndex(Task.Column.PARENT.value()));
				int type = cursor.getInt(cursor.getColumnIndex(Task.Column.TYPE.value()));
				// A checklist item whose parent is missing or not a checklist becomes a plain task
				// with priority None and parent 0; for example, an item whose parent 42 is a
				// project is detached and retyped.
				if (TaskType.CHECKLISTITEM.value() == type) {
					// checklist items should point to checklist parent
					Task parent = taskDao.findById(parentId);
					if (parent == null || parent.getType() != TaskType.CHECKLIST.value()) {
						values.put(Task.Column.TYPE.value(), TaskType.TASK.value());
						values.put(Task.Column.PRIORITY.value(), Priority.None.value());
						values.put(Task.Column.PARENT.value(), 0L);
					}
				} else if (parentId > 0) {
					// clear the parent link if it is not a project
					Task parent = taskDao.findById(parentId);
					// For other task types with a positive parent, only the link is cleared when
					// the parent is missing or not a project; type and priority stay.
					if (parent == null || parent.getType() != TaskType.PROJECT.value()) {
						values.put(Task.Column.PARENT.value(), 0L);
					}
				}
				// Unchanged rows leave values empty and are not written, so only repaired rows get
				// the caller's modified stamp and add to the count.
				if (values.size() > 0) {
					values.put(Task.Column.MODIFIED.value(), modified);
					processed += database.update("task", values, BaseColumns._ID + " = ?", new String[] { id.toString() });
				}
			}
			// The cursor is closed after the scan, while the caller's transaction is still open.
			cursor.close();
		}
		
		return processed;
	}
}
