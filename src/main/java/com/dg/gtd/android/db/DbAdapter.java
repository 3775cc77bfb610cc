package com.dg.gtd.android.db;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Entity;

import java.util.HashMap;

/**
 * Database access wrapper. All SQL statements delegating to underlying dbHelper.
 */
@SuppressWarnings( {"unused"})
public class DbAdapter {

    // These match the suggestion aliases set in buildColumnMap, so suggestion cursors can be read
    // by these names.
    public static final String KEY_NOTE = "suggest_text_2";
    public static final String KEY_TITLE = "suggest_text_1";

    private static final String TAG = "DbAdapter";

    /**
     * This creates/opens the database.
     */
    private final DgtDatabaseHelper mSqlOpenHelper;

    // instance variables for query building
    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    // Singleton stuff
    static private DbAdapter INSTANCE;

    // Only the first context passed is used, and later calls get the same instance whatever they
    // pass. The application context is kept so the singleton does not hold on to an activity.
    public static synchronized DbAdapter getInstance(Context context) {
        if (DbAdapter.INSTANCE == null)
            // Singletons will return same dbAdapterInstance no matter what params where passed
            DbAdapter.INSTANCE = new DbAdapter(new DgtDatabaseHelper(context.getApplicationContext()));
        return DbAdapter.INSTANCE;
    }


    /**
     * Constructor - takes the helper used to open/create the database
     *
     * @param sqlOpenHelper the database helper to work with
     */
    public DbAdapter(DgtDatabaseHelper sqlOpenHelper) {
        this.mSqlOpenHelper = sqlOpenHelper;
    }

    public SQLiteDatabase getDb() {
        return mSqlOpenHelper.getReadableDatabase();
    }

    /**
     * This creates a map for all columns of the tables, which is
     * used to retrieve the data from the db, independent from their
     * order inside the table.
     * <p/>
     * In case of SearchableDictionary the returned columns required
     * from the Cursor are defined by the projection parameter.
     *
     * @return map of Strings containing the short column name as key
     *         and the long column name as value. If name are the equals,
     *         just one entry is added.
     */
    private static HashMap<String, String> buildColumnMap() {
        // With this projection map set, the query builder accepts only requested columns that are
        // keys here. Title and note come back renamed to the suggestion columns, and _id is also
        // exposed as the intent data id.
        HashMap<String, String> map = new HashMap<String, String>();

        // this is needed to handle automatic  search suggestion
        map.put(Task.Column.TITLE.value(),
                Task.Column.TITLE.value() + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(Task.Column.NOTE.value(),
                Task.Column.NOTE.value() + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put(BaseColumns._ID, BaseColumns._ID);
        map.put("suggest_intent_data_id", BaseColumns._ID + " AS " + "suggest_intent_data_id");

        return map;
    }

    /**
     * Returns a Cursor over all words that match the given query
     *
     * @param ctx     The context used to read the search preferences
     * @param query   The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all words that match, or null if none found.
     */
    public Cursor getWordMatches(Context ctx, String query, String[] columns) {
        // The bound is compared as "? > completed". With the preference on, the bound is large
        // enough that completed rows also pass; with "1", only rows whose completed is 0 are
        // returned.
        String searchCompletedCriteria = getSearchCompletedOptionCriteria(ctx);
        String selection = "(" + SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ? OR " + SearchManager.SUGGEST_COLUMN_TEXT_2 + " LIKE ?) AND deleted = 0 AND ? > completed";
        // The query is wrapped in %, so it matches anywhere in title or note. An empty query
        // matches every row that passes the other conditions, and % or _ typed by the user act as
        // wildcards.
        String search = "%" + query + "%";
        String[] selArgs = new String[]{search, search, searchCompletedCriteria};

        return query(selection, selArgs, columns);
    }

    /**
     * Performs a database query.
     *
     * @param selection     The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns       The columns to return from the query
     * @return A Cursor over all rows matching the query
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(Entity.TASK.name());
        builder.setProjectionMap(mColumnMap);

        Cursor cursor = builder.query(getDb(),
                columns, selection, selectionArgs, null, null, null);

        // No rows gives null rather than an empty cursor, and the empty cursor is closed here, so
        // callers must check for null.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Resets the database by dropping tables and recreating them.
     */
    public void reset() {
        // Drop and create run as two separate transactions, and all user data is removed.
        mSqlOpenHelper.dropTables(getDb());
        mSqlOpenHelper.onCreate(getDb());
    }

    /**
     * execute multiple SQL statements in order
     */
    public void execMultipleSQL(String[] statements) {
        mSqlOpenHelper.execMultipleSQL(getDb(), statements);
    }

    /**
     * @return search completed parameter ready to bu used in sql query
     */
    public static String getSearchCompletedOptionCriteria(Context ctx) {
        // check in advanced settings if we have to search also in completed tasks
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lblSearchCompleted = ctx.getString(R.string.key_pref_search_completed_tasks);
        String lblSearchCompletedDefault = ctx.getString(R.string.def_pref_search_completed_tasks);
        boolean searchCompleted = sp.getBoolean(lblSearchCompleted, Boolean.parseBoolean(lblSearchCompletedDefault));
        // Example: a row with completed 0 passes with either value, while a row with completed 5
        // passes only with the large bound.
        return searchCompleted ? "9999999999999" : "1";
    }
}
