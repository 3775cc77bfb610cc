/*
 * Reads and writes rows of the context table as GtdContext objects, fetching the database on each
 * call from the shared DbAdapter instance obtained through mContext. Rows become models through
 * mapToModel and models become column values through mapToValues; both are static, so the mapping
 * can be used without an instance. Several statements are loaded as SQL text from string resources
 * through mContext, so mContext must be set before those calls. Deleting first detaches tasks from
 * the context, then either marks the row with a deleted timestamp or removes it; deleteFromSync
 * and deleteMarkedDeleted remove rows later.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.GtdContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContextDAOImpl extends GtdBaseDAO<GtdContext> {

    static String TAG = "ContextDAOImpl";

    /**
     * mContext is inherited from GtdBaseDAO and is used both to reach the database and to load SQL
     * from resources.
     */
    public ContextDAOImpl(final Context ctx) {
        this.mContext = ctx;
    }

    @Override
    public void destroy() {
        // After this, any call that loads SQL through mContext.getString throws
        // NullPointerException.
        mContext = null;
    }

    /**
     * Returns a context object based on its ID.
     *
     * @param id id of the context needed
     * @return null when item not found.
     */
    @Override
    public GtdContext findById(final Long id) {
        GtdContext context = null;
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // The id is concatenated into the selection, so a null id produces "=null", which matches
        // no row in SQL, and null is returned. When several rows match, only the first is mapped.
        final Cursor cur = db.query("context", GtdContext.Column.COLUMNS, GtdContext.Column.ID.value() + "=" + id, null, null, null, null);
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            context = toModel(cur);
        }
        cur.close();
        return context;
    }

    /**
     * Returns a GtdContext object based on its title.
     *
     * @param title title of the wanted GtdContext
     * @return null when item not found.
     */
    public GtdContext findByTitle(final String title) {
        GtdContext context = null;
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // The title is bound as an argument rather than concatenated into the SQL. With duplicate
        // titles, only the first row returned is used.
        Cursor cursor = db.query("context", GtdContext.Column.COLUMNS, GtdContext.Column.TITLE.value() + "= ?", new String[]{title}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                context = toModel(cursor);
            }
            // Make sure to close the cursor
            cursor.close();
        }
        return context;
    }

    /**
     * Retrieves all available contexts.
     *
     * @return One ore more GtdContexts. Empty collection when no contexts found.
     */
    @Override
    public List<GtdContext> findAll() {
        final Cursor cur = findAllCursor();
        // moveToFirst runs before the loop and moveToNext after each row, so the loop makes
        // exactly getCount passes; an empty result gives an empty list.
        cur.moveToFirst();
        final List<GtdContext> contexts = new ArrayList<GtdContext>();
        for (int i = 0; i < cur.getCount(); i++) {
            contexts.add(toModel(cur));
            cur.moveToNext();
        }
        cur.close();
        return contexts;
    }

    /**
     * The cursor is returned open and positioned before the first row, so the caller must close
     * it, as findAll does.
     */
    @Override
    public Cursor findAllCursor() {
        String q = mContext.getString(R.string.Database_fetch_all_contexts);
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        Cursor cur = db.rawQuery(q, null);
        return cur;
    }

    /**
     * Retrieves the visible contexts.
     *
     * @return One or more visible contexts. Empty list when no contexts found.
     */
    @Override
    public List<GtdContext> findAllVisible() {
        String q = mContext.getString(R.string.Database_fetch_all_visible_contexts);
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        final Cursor cur = db.rawQuery(q, null);
        // This uses the same loop as findAll, but over the visible-only query; an empty result
        // gives an empty list.
        cur.moveToFirst();
        final List<GtdContext> contexts = new ArrayList<GtdContext>();
        for (int i = 0; i < cur.getCount(); i++) {
            contexts.add(toModel(cur));
            cur.moveToNext();
        }
        cur.close();
        return contexts;
    }

    @Override
    public void toggleVisibility(final long id, final boolean visible) {
        String q = mContext.getString(R.string.Database_toggle_context_visibility);
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // Bind order matters here: the visibility as 1 or 0 comes first, then the id, so the
        // resource SQL must take its placeholders in that order.
        db.execSQL(q, new Object[]{visible ? 1 : 0, id});
    }

    @Override
    public long insert(final GtdContext context) {
        // A created value of 0 means unset, so it becomes the current time and an unset modified
        // copies it. For example, created 0 and modified 0 both become the same current millis,
        // while created 1000 with modified 0 gives modified 1000.
        if (context.getCreated() == 0) {
            context.setCreated(new Date().getTime());
        }
        // set modification date = created if not already set
        if (context.getModified() == 0) {
            context.setModified(context.getCreated());
        }
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // A non-zero id is written into the row, so an existing id such as 42 is kept; otherwise
        // SQLite assigns one. SQLiteDatabase.insert returns -1 on failure, and that value is then
        // stored on the model.
        long id = db.insert("context", null, toValues(context, (context.getId() != 0L)));
        context.setId(id);
        return id;
    }

    @Override
    public long update(final GtdContext context) {
        // modified is always reset to the current time, so any value the caller set is
        // overwritten. The result is the number of rows changed, which is 0 when no row has this
        // id.
        context.setModified(new Date().getTime());
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        return db.update("context", toValues(context, (context.getId() != 0L)), GtdContext.Column.ID.value() + "=" + context.getId(), null);
    }

    @Override
    public long updateInsert(final GtdContext context) {
        long res;
        // The result differs by branch: insert returns a row id, while update returns a row count.
        if (context.getId() == 0L) {
            res = insert(context);
        } else {
            res = update(context);
        }
        return res;
    }

    @Override
    public long delete(final GtdContext context) {
        // detach all tasks from this context
        String q = mContext.getString(R.string.Database_detach_task_from_context);
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // Tasks are detached in both branches below, with the current time and the context id
        // bound as arguments.
        db.execSQL(q, new Object[]{Calendar.getInstance().getTimeInMillis(), context.getId()});
        // A context with an external id is only marked deleted, and only when the sync service
        // reports it is available; update also refreshes modified. Otherwise the row is removed at
        // once and the number of deleted rows is returned.
        if (context.getExternalId() > 0L && CloudingUtility.isSyncServiceAvailable(mContext, false, false)) {
            context.setDeleted(Calendar.getInstance().getTimeInMillis());
            return update(context);
        } else {
            return DbAdapter.getInstance(mContext).getDb().delete("context", GtdContext.Column.ID.value() + "=" + context.getId(), null);
        }
    }

    /**
     * delete context marked as deleted during sync when that remote delete was confirmed
     */
    public int deleteFromSync(final GtdContext context) {
        // detach all tasks from this context
        String q = mContext.getString(R.string.Database_detach_task_from_context);
        final SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        db.execSQL(q, new Object[]{Calendar.getInstance().getTimeInMillis(), context.getId()});
        // Unlike delete, this removes the row regardless of the external id or whether the sync
        // service is available.
        return DbAdapter.getInstance(mContext).getDb().delete("context", GtdContext.Column.ID.value() + "=" + context.getId(), null);
    }

    /**
     * permanently delete contexts flagged as to be deleted
     */
    public int deleteMarkedDeleted() {
        // Any positive deleted timestamp counts as marked, while 0 means the row is live.
        return DbAdapter.getInstance(mContext).getDb().delete("context", GtdContext.Column.DELETED.value() + "> 0", null);
    }

    @Override
    protected ContentValues toValues(final GtdContext context, final boolean updateStatement) {
        return mapToValues(context, updateStatement);
    }

    /**
     * Static, so the same mapping is available without a DAO instance.
     */
    protected static ContentValues mapToValues(final GtdContext context, final boolean updateStatement) {
        final ContentValues values = new ContentValues();
        // The id is included only when the caller passes true, which insert and update do only
        // when the id is non-zero.
        if (updateStatement) { // add id only when already assigned
            values.put(GtdContext.Column.ID.value(), context.getId());
        }
        values.put(GtdContext.Column.UUID.value(), context.getUuid());
        values.put(GtdContext.Column.PARENT.value(), context.getParent());
        values.put(GtdContext.Column.CHILDREN.value(), context.getChildren());
        values.put(GtdContext.Column.CREATED.value(), context.getCreated());
        values.put(GtdContext.Column.MODIFIED.value(), context.getModified());
        values.put(GtdContext.Column.TITLE.value(), context.getTitle());
        values.put(GtdContext.Column.EXTERNAL_ID.value(), context.getExternalId());
        values.put(GtdContext.Column.DELETED.value(), context.getDeleted());
        values.put(GtdContext.Column.COLOR.value(), context.getColor());
        // Visibility is stored as 1 or 0 because SQLite has no boolean column type.
        values.put(GtdContext.Column.VISIBLE.value(), (context.isVisible() ? 1 : 0));
        return values;
    }

    @Override
    public GtdContext toModel(final Cursor cur) {
        return mapToModel(cur);
    }

    public static GtdContext mapToModel(final Cursor cur) {
        final GtdContext context = new GtdContext();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so every
        // query whose rows are mapped here must select all of these columns.
        context.setId(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.ID.value())));
        context.setUuid(cur.getString(cur.getColumnIndexOrThrow(GtdContext.Column.UUID.value())));
        context.setParent(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.PARENT.value())));
        context.setChildren(cur.getInt(cur.getColumnIndexOrThrow(GtdContext.Column.CHILDREN.value())));

        context.setCreated(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.CREATED.value())));
        context.setModified(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.MODIFIED.value())));
        context.setTitle(cur.getString(cur.getColumnIndexOrThrow(GtdContext.Column.TITLE.value())));
        context.setExternalId(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.EXTERNAL_ID.value())));
        context.setDeleted(cur.getLong(cur.getColumnIndexOrThrow(GtdContext.Column.DELETED.value())));
        context.setColor(cur.getInt(cur.getColumnIndexOrThrow(GtdContext.Column.COLOR.value())));
        // Only the value 1 reads back as visible; any other stored value, such as 2, gives false.
        context.setVisible(cur.getInt(cur.getColumnIndexOrThrow(GtdContext.Column.VISIBLE.value())) == 1);
        return context;
    }


}
