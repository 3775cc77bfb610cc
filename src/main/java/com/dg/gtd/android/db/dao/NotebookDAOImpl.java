/*
 * Reads and writes notebook pages in the "notebook" SQLite table through the shared DbAdapter
 * database, converting rows with toModel and entities with toValues. Cursor finders return open
 * cursors that the caller must close; the private helpers and findById close the cursors they
 * read. Every finder and counter skips rows whose deleted column is non-zero. A page is either
 * removed outright or, when it has an external id and the sync service is available, soft-deleted
 * by stamping deleted and saving it. Soft-deleted rows are later purged by deleteMarkedDeleted.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.NotebookPage.Column;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Notebook Data Access Object.
 * 
 */
public class NotebookDAOImpl extends GtdBaseDAO<NotebookPage> {

    /** The LOG TAG */
    static String TAG = "NotebookDAOImpl";

    /** List of selection fields */
    private static final String[] COLUMNS = { Column.ID.value(), Column.CREATED.value(), Column.MODIFIED.value(), Column.TITLE.value(), Column.FOLDER_ID.value() };

    /** Constructor. */
    public NotebookDAOImpl(Context context) {
        // The context is kept for database and resource access until destroy clears it, so no
        // method may be called after destroy.
        mContext = context;
    }

    /** {@inheritDoc} */
    public void destroy() {
        mContext = null;
    }

    /** {@inheritDoc} */
    public NotebookPage findById(Long id) {
        // The id is concatenated into the WHERE clause, and cursorToEntity reduces the result to
        // the first row or null.
        Cursor cursor = DbAdapter.getInstance(mContext).getDb().query("notebook", Column.COLUMNS, Column.ID.value() + "=" + id, null, null, null, null);
        return cursorToEntity(cursor);
    }

    /**
     * Fetch all NotePage. The sort order is retrieved from application
     * preference.
     * 
     * @return
     */
    public Cursor findAllCursor() {
        // The stored preference, or the default resource when none is set, is passed unchanged as
        // the ORDER BY clause.
        String sort = ApplUtility.getPreferences(mContext).getString(mContext.getString(R.string.key_pref_notebook_sortby),
                mContext.getString(R.string.def_pref_notebook_sortby));
        return findAllCursor(null, sort);
    }

    public Cursor findAllCursor(String filter, String order) {
        // A null filter means no text search, so only non-deleted rows are selected; an empty
        // filter instead takes the LIKE branch as "%%".
        if (filter == null) {
            return DbAdapter.getInstance(mContext).getDb().query("notebook", Column.COLUMNS, "deleted = 0", null, null, null, order);
        } else {
            // The filter is wrapped in wildcards and bound twice, once for title and once for
            // note; for example "milk" becomes "%milk%" and matches "Buy milk".
            String likeStr = "%" + filter + "%";
            return DbAdapter.getInstance(mContext).getDb().query("notebook", Column.COLUMNS, "deleted = 0 AND (title LIKE ? OR note LIKE ?)", new String[] { likeStr, likeStr },
                    null, null, order);
        }
    }

    /**
     * Returns notes created in the last 3 days.
     * 
     * @param filter
     * @param order
     * @return
     */
    public Cursor findRecentlyCreatedCursor(String filter, String order) {
        // The boundary is a millisecond timestamp compared with created, and it is passed as a
        // bound string argument.
        long boundary = DateHelper.getBOD(-3).getTimeInMillis();
        if (filter == null) {
            // These cursors carry only the five COLUMNS fields, so toModel would throw
            // IllegalArgumentException on the first missing column, uuid.
            return DbAdapter.getInstance(mContext).getDb().query("notebook", COLUMNS, "deleted = 0 AND created >= ?", new String[] { Long.toString(boundary) }, null, null,
                    order);
        } else {
            String likeStr = "%" + filter + "%";
            return DbAdapter.getInstance(mContext).getDb().query("notebook", COLUMNS, "deleted = 0 AND created >= ? AND (title LIKE ? OR note LIKE ?)",
                    new String[] { Long.toString(boundary), likeStr, likeStr }, null, null, order);
        }
    }

    /**
     * Returns notes modified in the last 3 days.
     * 
     * @param filter
     * @param order
     * @return
     */
    public Cursor findRecentlyModifiedCursor(String filter, String order) {
        // The same boundary is used as in findRecentlyCreatedCursor, but it is compared against
        // modified instead of created.
        long boundary = DateHelper.getBOD(-3).getTimeInMillis();
        if (filter == null) {
            return DbAdapter.getInstance(mContext).getDb().query("notebook", COLUMNS, "deleted = 0 AND modified >= ?", new String[] { Long.toString(boundary) }, null, null,
                    order);
        } else {
            String likeStr = "%" + filter + "%";
            return DbAdapter.getInstance(mContext).getDb().query("notebook", COLUMNS, "deleted = 0 AND modified >= ? AND (title LIKE ? OR note LIKE ?)",
                    new String[] { Long.toString(boundary), likeStr, likeStr }, null, null, order);
        }
    }

    /**
     * Fetch Cursor of a folder's NotePage, optionally filtered, in the given
     * sort order.
     * 
     * @param folderId
     *            local folder id
     * 
     * @return
     */
    public Cursor findByFolderCursor(long folderId, String filter, String order) {
        // Like the recent finders, this returns only the COLUMNS subset, with the folder id bound
        // as a string argument.
        if (filter == null)
            return DbAdapter.getInstance(mContext).getDb()
                    .query("notebook", COLUMNS, "deleted = 0 AND folder_id = ?", new String[] { Long.toString(folderId) }, null, null, order);
        else {
            String likeStr = "%" + filter + "%";
            return DbAdapter.getInstance(mContext).getDb()
                    .query("notebook", COLUMNS, "deleted = 0 AND folder_id = ? AND (title LIKE ? OR note LIKE ?)", new String[] { Long.toString(folderId), likeStr, likeStr }, null, null,
                            order);
        }
    }

    /**
     * Converts the first row of the cursor to an entity and closes the cursor.
     * 
     * @param cursor
     *            Notebook cursor
     * 
     * @return an Entity based on the Cursor passed in.
     */
    private NotebookPage cursorToEntity(Cursor cursor) {
        // Returns null when the cursor is null or has no rows; any rows after the first are
        // ignored.
        NotebookPage entity = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entity = toModel(cursor);
            }
            cursor.close();
        }
        return entity;
    }

    private List<NotebookPage> cursorToList(Cursor cursor) {
        // Reads getCount rows, starting from the first, and always returns a list, which is empty
        // when the cursor is null or has no rows.
        List<NotebookPage> entities = new ArrayList<NotebookPage>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();
                for (int i = 0; i < size; i++) {
                    NotebookPage entity = toModel(cursor);
                    entities.add(entity);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return entities;
    }

    /** {@inheritDoc} */
    public List<NotebookPage> findAll() {
        // Returns null, not an empty list, so a caller must check before iterating.
        return null;
    }

    /** {@inheritDoc} */
    public List<NotebookPage> findAllVisible() {
        return null;
    }

    /** {@inheritDoc} */
    public void toggleVisibility(long id, boolean flag) {
        // Every call throws, since notebook pages have no visibility toggle here.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    public long insert(NotebookPage entity) {
        // A created value of 0 means "not set" and is replaced with the current time; modified
        // then defaults to created, so a new page starts with both values equal.
        long newRow = 0;
        if (entity.getCreated() == 0) {
            entity.setCreated(new Date().getTime());
        }
        if (entity.getModified() == 0) {
            entity.setModified(entity.getCreated());
        }
        // A non-zero id is written into the row, so the page keeps the id it already has; a zero
        // id lets SQLite assign one.
        boolean isUpdate = (entity.getId() != 0);
        newRow = DbAdapter.getInstance(mContext).getDb().insert("notebook", null, toValues(entity, isUpdate));
        // The entity takes the row id returned by SQLiteDatabase.insert, which is -1 if the insert
        // failed.
        entity.setId(newRow);
        return newRow;
    }

    /** {@inheritDoc} */
    public long update(NotebookPage entity) {
        Logger.d(TAG, "updating id=" + entity.getId());
        int nRow = 0;
        // Every update restamps modified with the current time, including the soft-delete path in
        // delete.
        entity.setModified(new Date().getTime());
        boolean isUpdate = (entity.getId() != 0);
        // Returns the number of rows matched by the id, so a result of 0 means no stored page had
        // that id.
        nRow = DbAdapter.getInstance(mContext).getDb().update("notebook", toValues(entity, isUpdate), Column.ID.value() + "=" + entity.getId(), null);
        return nRow;
    }

    /** {@inheritDoc} */
    public long updateInsert(NotebookPage entity) {
        // An id of 0 marks an unsaved page; for example, id 0 is inserted while id 12 is updated.
        return (entity.getId() == 0) ? insert(entity) : update(entity);
    }

    /** {@inheritDoc} */
    public long delete(NotebookPage entity) {
        // The stored row is reloaded, so the delete decision uses the persisted external id and
        // not the caller's copy; a missing row returns 0.
        NotebookPage storedEntity = findById(entity.getId());
        if (storedEntity == null) {
            return 0;
        }
        // A page that has been synced keeps its row and gets a deleted timestamp, so the sync
        // service can still see it while every finder already hides it.
        if ((storedEntity.getExternalId()) > 0 && CloudingUtility.isSyncServiceAvailable(mContext, false, false)) {
            storedEntity.setDeleted(Calendar.getInstance().getTimeInMillis());
            long rows = update(storedEntity);
            return rows;
        } else {
            Logger.d(TAG, "deleting id=" + storedEntity.getId());
            // A page that was never synced, or any page when sync is unavailable, is physically
            // removed, and the number of deleted rows is returned.
            return DbAdapter.getInstance(mContext).getDb().delete("notebook", Column.ID.value() + "=" + storedEntity.getId(), null);
        }
    }

    /**
     * Delete a NotePage from a sync event, matched by its external id.
     * 
     * @param entity
     * @return
     */
    public int deleteFromSync(NotebookPage entity) {
        // Matches rows by external id rather than local id, so every local row carrying that
        // external id is removed, whether or not it was soft-deleted.
        return DbAdapter.getInstance(mContext).getDb().delete("notebook", Column.EXTERNAL_ID.value() + "=" + entity.getExternalId(), null);
    }

    public int deleteMarkedDeleted() {
        // Purges only the rows that the soft-delete path stamped with a positive deleted value.
        return DbAdapter.getInstance(mContext).getDb().delete("notebook", Column.DELETED.value() + "> 0", null);
    }

    /** {@inheritDoc} */
    public Integer[] getCounters(String sql, String[] selectionArgs) {
        // Returns a one-element array holding the first column of the first row, or 0 when the
        // query returns nothing.
        Integer[] counters = new Integer[] { 0 };
        Cursor cursor = DbAdapter.getInstance(mContext).getDb().rawQuery(sql, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                counters[0] = cursor.getInt(0);
            }
            cursor.close();
        }
        return counters;
    }

    /**
     * Returns the count of all notes.
     * 
     * @return
     */
    public int getCounterAll() {
        // Counts only non-deleted rows, which matches what findAllCursor returns.
        return this.getCounters("SELECT COUNT(*) FROM notebook WHERE deleted = 0", null)[0];
    }

    /**
     * Returns the count of recently added notes.
     * 
     * @param days
     * @return
     */
    public int getCounterRecentlyAdded(int days) {
        // Negating days gives the offset for DateHelper.getBOD; for example, days 3 gives
        // getBOD(-3), the same boundary that findRecentlyCreatedCursor uses.
        long boundary = DateHelper.getBOD(days * -1).getTimeInMillis();
        return this.getCounters("SELECT COUNT(*) FROM notebook WHERE deleted = 0 AND created >= ?", new String[] { Long.toString(boundary) })[0];
    }

    /**
     * Returns the count of recently modified notes.
     * 
     * @param days
     * @return
     */
    public int getCounterRecentlyModified(int days) {
        // This is the modified-time counterpart of getCounterRecentlyAdded, with the boundary
        // built the same way.
        long boundary = DateHelper.getBOD(days * -1).getTimeInMillis();
        return this.getCounters("SELECT COUNT(*) FROM notebook WHERE deleted = 0 AND modified >= ?", new String[] { Long.toString(boundary) })[0];
    }

    /**
     * Returns how many notes are directly inside a folder.
     * 
     * @param folderId
     * @return
     */
    public int getFolderNoteCounter(long folderId) {
        // Pages in subfolders are not counted, only pages whose folder_id equals the given id.
        String sql = "SELECT COUNT(*) FROM notebook WHERE folder_id = ? AND deleted = 0";
        String[] selectionArgs = new String[] { Long.toString(folderId) };
        return this.getCounters(sql, selectionArgs)[0];
    }

    /** {@inheritDoc} */
    protected ContentValues toValues(NotebookPage note, boolean isUpdate) {
        ContentValues initialValues = new ContentValues();

        // The id column is included only when the caller reports a non-zero id, which lets insert
        // keep an existing id.
        if (isUpdate) {
            initialValues.put(Column.ID.value(), note.getId());
        }
        initialValues.put(Column.UUID.value(), note.getUuid());
        initialValues.put(Column.CREATED.value(), note.getCreated());
        initialValues.put(Column.MODIFIED.value(), note.getModified());
        initialValues.put(Column.DELETED.value(), note.getDeleted());
        initialValues.put(Column.PRIVATE.value(), note.getPrivateNote());
        initialValues.put(Column.TITLE.value(), note.getTitle());
        initialValues.put(Column.NOTE.value(), note.getNote());
        initialValues.put(Column.FOLDER_ID.value(), note.getFolderId());
        initialValues.put(Column.EXTERNAL_ID.value(), note.getExternalId());
        initialValues.put(Column.COLOR.value(), note.getColor());
        // Visibility is stored as 1 or 0, and toModel reads it back as true only for exactly 1.
        initialValues.put(Column.VISIBLE.value(), (note.isVisible()) ? 1 : 0);

        return initialValues;
    }

    /** {@inheritDoc} */
    public NotebookPage toModel(Cursor cursor) {
        NotebookPage note = new NotebookPage();
        note.setId(cursor.getLong(cursor.getColumnIndexOrThrow(Column.ID.value())));
        note.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(Column.UUID.value())));
        note.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(Column.CREATED.value())));
        note.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(Column.MODIFIED.value())));
        note.setDeleted(cursor.getLong(cursor.getColumnIndexOrThrow(Column.DELETED.value())));
        note.setPrivateNote(cursor.getInt(cursor.getColumnIndexOrThrow(Column.PRIVATE.value())));
        note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Column.TITLE.value())));
        note.setNote(cursor.getString(cursor.getColumnIndexOrThrow(Column.NOTE.value())));
        note.setFolderId(cursor.getLong(cursor.getColumnIndexOrThrow(Column.FOLDER_ID.value())));
        note.setExternalId(cursor.getLong(cursor.getColumnIndexOrThrow(Column.EXTERNAL_ID.value())));
        note.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(Column.COLOR.value())));
        // Any stored value other than 1, including 0, gives an invisible page.
        note.setVisible((cursor.getInt(cursor.getColumnIndexOrThrow(Column.VISIBLE.value()))) == 1);
        return note;
    }
}
