/*
 * Stores tags in the "tag" table and keeps the task rows that refer to them consistent. Tasks hold
 * their tags as a string in which each id is wrapped as "|¬id|¬". Update and delete first find
 * matching tasks with a LIKE query and rewrite them through a TaskDAOImpl inside one transaction,
 * and only then write the tag row. Updating a tag marks only synced tasks, and only when the sync
 * service is available; deleting a tag strips it from every matching task. Several queries are SQL
 * strings read from string resources.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dg.android.common.Logger;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Tag.Column;
import com.dg.gtd.common.model.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tag Data Access Object
 * 
 */
public class TagDAOImpl extends GtdBaseDAO<Tag> {

    private static String TAG = "TagDAOImpl";

    /** Constructor. */
    public TagDAOImpl(Context context) {
        // The context is kept until destroy sets it to null; it supplies the database, the SQL
        // resources and the TaskDAOImpl instances.
        mContext = context;
    }

    /** {@inheritDoc} */
    public void destroy() {
        mContext = null;
    }

    public Tag findById(Long id) {
        // An empty result yields null, and the cursor is closed in both cases.
        Cursor cursor = DbAdapter.getInstance(mContext).getDb().query("tag", Column.COLUMNS, Column.ID.value() + "=" + id, null, null, null, null);
        Tag t = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            t = toModel(cursor);
        }
        cursor.close();
        return t;
    }

    /**
     * Fetch Tag by title.
     * 
     * @param title
     * @return
     */
    public Tag findByTitle(String title) {
        Tag tag = null;
        // The title is bound as an argument, so this is an exact match, and only the first
        // matching row is converted.
        Cursor cursor = DbAdapter.getInstance(mContext).getDb().query("tag", Column.COLUMNS, Column.TITLE.value() + "= ?", new String[] {title}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tag = toModel(cursor);
            }
            cursor.close();
        }
        return tag;
    }

    public List<Tag> findAll() {
        // Reads every row of the findAllCursor query; toModel needs each Tag column to be present
        // in that resource query.
        Cursor cursor = findAllCursor();
        cursor.moveToFirst();
        List<Tag> tags = new ArrayList<Tag>();
        for (int i = 0; i < cursor.getCount(); i++) {
            tags.add(toModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return tags;
    }

    /**
     * Fetch all Tag.
     */
    public Cursor findAllCursor() {
        // The SELECT text comes from the Database_fetch_all_tags resource, and the returned cursor
        // must be closed by the caller.
        String sql = mContext.getString(R.string.Database_fetch_all_tags);
        return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
    }

    /**
     * Fetch all Tag that has "visible" attribute marked.
     */
    public List<Tag> findAllVisible() {
        // The rows are converted and the cursor is closed, as in findAll, but the visible-tags
        // resource query supplies them.
        String sql = mContext.getString(R.string.Database_fetch_all_visible_tags);
        Cursor cursor = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, null);
        cursor.moveToFirst();
        List<Tag> tags = new ArrayList<Tag>();
        for (int i = 0; i < cursor.getCount(); i++) {
            tags.add(toModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return tags;
    }

    /** Toggle visibility of Tag. */
    public void toggleVisibility(long tagId, boolean flag) {
        String sql = mContext.getString(R.string.Database_toggle_tag_visibility);
        // The arguments are bound in order: the flag as 1 or 0, then the tag id, so the resource
        // SQL must use two placeholders in that order.
        DbAdapter.getInstance(mContext).getDb().execSQL(sql, new Object[] {flag ? 1 : 0, tagId});
    }

    /**
     * Insert Tag into database.
     */
    public long insert(Tag tag) {
        Logger.d(TAG, "inserting...");
        long newRow;
        // As with notebook pages, a zero created value becomes the current time and modified
        // defaults to created.
        if (tag.getCreated() == 0) {
            tag.setCreated(new Date().getTime());
        }
        if (tag.getModified() == 0) {
            tag.setModified(tag.getCreated());
        }
        boolean isUpdate = (tag.getId() != 0);
        newRow = DbAdapter.getInstance(mContext).getDb().insert("tag", null, toValues(tag, isUpdate));
        tag.setId(newRow);
        return newRow;
    }

    /**
     * Update a Tag. When the sync service is available, the synced
     * {@link com.dg.gtd.common.model.Task}s carrying this tag are marked for update first.
     */
    public long update(Tag tag) {
        Logger.d(TAG, "updating...");
        long nRow;
        // The tag's modified time is refreshed before any task is touched, and it is written after
        // the task loop.
        tag.setModified(new Date().getTime());

        // for sync, mark the tasks carrying this tag for update first
        if (CloudingUtility.isSyncServiceAvailable(mContext, false, false)) {
            // tag id as stored in the task's tag list
            String tagSeparator = "|¬" + tag.getId() + "|¬";
            // For tag id 7 the pattern is "%|¬7|¬%"; the closing separator keeps it from matching
            // tag 17 or 70.
            String esTagLike = "%" + tagSeparator + "%";

            String sql = mContext.getString(R.string.Database_select_task_for_detach_from_tag);
            Cursor crs = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] { esTagLike });
            if(crs!=null && crs.moveToFirst() ) {
                TaskDAOImpl taskDao = new TaskDAOImpl(mContext);
                // All task updates share one transaction on the task DAO, so they are committed
                // together.
                taskDao.beginTransaction();
                try {
                    int size = crs.getCount();
                    for (int i = 0; i < size; i++) {
                        // mark the task for update (hence true)
                        Task t = taskDao.toModel(crs);
                        // only update tasks that have been synced
                        if (t.getExternalId() > 0) {
                            // The true flag makes TaskDAOImpl mark the task for update; unsynced
                            // tasks (external id 0) are left unchanged.
                            taskDao.update(t, true);
                        }
                        crs.moveToNext();
                    }
                    taskDao.setTransactionSuccessful();
                } finally {
                    // The transaction is ended even if an update throws; setTransactionSuccessful
                    // is reached only if the loop finished.
                    taskDao.endTransaction();
                    taskDao.destroy();
                    crs.close();
                }
            }
        }

        boolean isUpdate = (tag.getId() != 0);
        // The tag row is written last, after the task rows were marked, and the number of updated
        // rows is returned.
        nRow = DbAdapter.getInstance(mContext).getDb().update("tag", toValues(tag, isUpdate), Column.ID.value() + "=" + tag.getId(), null);
        return nRow;
    }

    @Override
    public long updateInsert(Tag t) {
        // A zero id means the tag is new and is inserted; any other id is updated, which may also
        // touch tasks.
        return (t.getId() == 0) ? insert(t) : update(t);
    }

    /**
     * Delete a Tag. Detach it from all tasks first.
     * 
     * @param tag
     * @return
     */
    public long delete(Tag tag) {
        // tag id as stored in the task's tag list
        String tagSeparator = "|¬" + tag.getId() + "|¬";
        // The tag string is built the same way as in update, so the same tasks are selected.
        String esTagLike = "%" + tagSeparator + "%";

        String sql = mContext.getString(R.string.Database_select_task_for_detach_from_tag);
        Cursor crs = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, new String[] { esTagLike });
        if (crs != null && crs.moveToFirst()) {
            TaskDAOImpl taskDao = new TaskDAOImpl(mContext);
            taskDao.beginTransaction();
            try {
                int size = crs.getCount();
                for (int i = 0; i < size; i++) {
                    // detached the tag from the task, need to do mark the task for update (hence
                    // true)
                    Task t = taskDao.toModel(crs);
                    // Removes the wrapped id from the task's tag string; for example, "|¬3|¬|¬7|¬"
                    // without tag 7 becomes "|¬3|¬".
                    t.setTag(t.getTag().replace(tagSeparator, ""));
                    taskDao.update(t, true);
                    crs.moveToNext();
                }
                taskDao.setTransactionSuccessful();
            } finally {
                taskDao.endTransaction();
                taskDao.destroy();
                crs.close();
            }
        }

        // The tag row is deleted only after the tasks were detached, and this delete runs outside
        // the task transaction.
        long nRow = DbAdapter.getInstance(mContext).getDb().delete("tag", Column.ID.value() + "=" + tag.getId(), null);
        return nRow;
    }

    /** {@inheritDoc} */
    protected ContentValues toValues(Tag tag, boolean isUpdate) {
        ContentValues initialValues = new ContentValues();

        // The id column is written only for a non-zero id, so insert can keep an existing id.
        if (isUpdate) {
            initialValues.put(Column.ID.value(), tag.getId());
        }
        initialValues.put(Column.UUID.value(), tag.getUuid());
        initialValues.put(Column.CREATED.value(), tag.getCreated());
        initialValues.put(Column.MODIFIED.value(), tag.getModified());
        initialValues.put(Column.TITLE.value(), tag.getTitle());
        initialValues.put(Column.COLOR.value(), tag.getColor());
        initialValues.put(Column.VISIBLE.value(), tag.isVisible() ? 1 : 0);

        return initialValues;
    }

    /** {@inheritDoc} */
    public Tag toModel(Cursor cursor) {
        Tag tag = new Tag();
        tag.setId(cursor.getLong(cursor.getColumnIndexOrThrow(Column.ID.value())));
        tag.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(Column.UUID.value())));
        tag.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(Column.CREATED.value())));
        tag.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(Column.MODIFIED.value())));
        tag.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Column.TITLE.value())));
        tag.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(Column.COLOR.value())));
        // Only a stored 1 means visible, which matches the 1 or 0 written by toValues and
        // toggleVisibility.
        tag.setVisible((cursor.getInt(cursor.getColumnIndexOrThrow(Column.VISIBLE.value()))) == 1);
        return tag;
    }

}
