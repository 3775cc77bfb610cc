package com.dg.gtd.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dg.gtd.android.lite.R;

/**
 * Builds the schema from SQL held in string resources, split on ';', plus triggers created in
 * code.
 */
public class DgtDatabaseHelper extends SQLiteOpenHelper {

    static final String TAG = "DgtDatabaseHelper";

    /**
     * The database that the provider uses as its underlying data store
     */
    public static final int DATABASE_VERSION = 38;

    /**
     * The database file name
     */
    private static final String DATABASE_NAME = "gtd.sqlite";

    private final Context mContext; // Android application context


    public DgtDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fetch SQL commands from XML.
        String[] sqlStatements = mContext.getString(R.string.Database_onCreate).split(";");

        // Execute all statements in a single transaction.
        db.beginTransaction();
        // Triggers are created in code rather than from the resource because their bodies contain
        // ';', which the split would cut apart. Any SQLException rolls back the whole creation and
        // is rethrown.
        try {
            this.execMultipleSQL(db, sqlStatements);
            createTriggers(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error creating tables and debug data", e);
            throw e; // Percolate.
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder msg = new StringBuilder("Upgrading database from version ");
        msg.append(oldVersion).append(" to ").append(newVersion);
        msg.append(", which will change some db definition");
        Log.w(TAG, msg.toString());

        // Fetch SQL commands from XML; a failing statement is logged and skipped.
        String[] sqlStatements = mContext.getString(R.string.Database_onUpgrade).split(";");
        // Unlike onCreate, a failing statement does not abort the upgrade. The transaction is
        // still marked successful, so the statements that ran are kept.
        db.beginTransaction();

        for (String statement : sqlStatements) {
            try {
                db.execSQL(statement);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading tables and debug data", e);
            }

        }
        createTriggers(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Creates explicit triggers as Needed
     *
     * @param db the database to create the triggers in
     */
    private static void createTriggers(SQLiteDatabase db) {
        // Each trigger has its own try, so if one already exists or fails, the error is logged and
        // the other is still attempted. This lets onUpgrade call it on databases that already have
        // them.
        try {
            //create trigger to delete the notes of a task when the task is deleted
            db.execSQL("CREATE TRIGGER TRG_OnTaskDelete AFTER DELETE ON task " +
                    " BEGIN " +
                    "    DELETE FROM tasknote WHERE task_id = old._id; " +
                    "END; ");

        } catch (SQLException e) {
            Log.e(TAG, "Error creating triggers", e);
        }
        try {
            // After any update of a goal, its direct children whose level is the same or higher
            // are detached by setting their parent to 0. Example: a goal at level 2 keeps a child
            // at level 1 but loses one at level 2 or 3.
            db.execSQL("CREATE TRIGGER TRG_OnGoalUpdate AFTER UPDATE ON goal " +
                    " BEGIN " +
                    "    UPDATE goal SET parent = 0 " +
                    "     WHERE parent = new._id AND level >= new.level; " +
                    "END; ");

        } catch (SQLException e) {
            Log.e(TAG, "Error creating triggers", e);
        }
    }

    protected void execMultipleSQL(SQLiteDatabase db, String[] statements) {
        for (final String sql : statements) {
            // Blank pieces are skipped, such as the whitespace left after a final ';'.
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Remove all user data from database
     */
    protected void dropTables(SQLiteDatabase db) {
        // Fetch SQL commands from XML.
        String[] sqlStatements = mContext.getString(R.string.Database_dropTables).split(";");
        // Execute all statements in a single transaction.
        db.beginTransaction();
        try {
            execMultipleSQL(db, sqlStatements);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error creating tables and debug data", e);
            throw e; // Percolate.
        } finally {
            db.endTransaction();
        }
    }
}
