/*
 * Stores task notes in the tasknote table of the database returned by DbAdapter. Rows become
 * TaskNote objects through toModel, and objects become column values through toValues. Each query,
 * insert, update and delete gets the database again from the stored Android context, so calls made
 * after destroy pass a null context to DbAdapter.getInstance. insert and update maintain the
 * created and modified times in milliseconds. copy combines findByTaskId and insert to duplicate
 * one task's notes under another task.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.common.model.TaskNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskNoteDAOImpl extends GtdBaseDAO<TaskNote> {
    static String TAG = "TaskNoteDAOImpl";
 
    /**
     * The context kept here is the one every database lookup in this DAO passes to
     * DbAdapter.getInstance.
     */
    public TaskNoteDAOImpl(Context context) {
        mContext = context;
    }
    @Override
    public void destroy() {
    	mContext = null;
    }
    /**
     * Setting the id to 0 makes insert leave out the ID column, so the database assigns a new row.
     * created and modified keep the source note's nonzero values. Example: three notes on task 5
     * copied to task 9 give three new rows with taskId 9 and the original timestamps.
     */
    public void copy(long oldTaskId, long newTaskId) {
    	List<TaskNote> taskNotes = findByTaskId(oldTaskId);
    	for (TaskNote taskNote : taskNotes) {
    		taskNote.setId(0L);
    		taskNote.setTaskId(newTaskId);
    		insert(taskNote);
    	}
    }
    @Override
	public TaskNote findById(Long id) {
		// Returns null when no row matches. The finally block closes the cursor on both return
		// paths and when toModel throws.
		Cursor cursor = DbAdapter.getInstance(mContext).getDb().query(
				"tasknote", TaskNote.Column.COLUMNS, 
				TaskNote.Column.ID.value() + "=" + id, 
				null, null, null, null);
		try {
			if (cursor.getCount() > 0) {
			    cursor.moveToFirst();
			    return toModel(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}
	public List<TaskNote> findByTaskId(long taskId) {
		Cursor cursor = DbAdapter.getInstance(mContext).getDb().query(
				"tasknote", TaskNote.Column.COLUMNS, 
				TaskNote.Column.TASK_ID.value() + "=" + taskId, 
				null, null, null, 
				TaskNote.Column.MODIFIED.name() + " DESC");
		// With no matching rows getCount is 0, so the loop adds nothing and an empty list is
		// returned. moveToFirst returning false is harmless here.
		cursor.moveToFirst();
		List<TaskNote> taskNotes = new ArrayList<TaskNote>(); 
	 	for(int i = 0; i < cursor.getCount(); i++) {
	 		taskNotes.add(toModel(cursor));
	 		cursor.moveToNext();
	 	}
	 	cursor.close();
 		return taskNotes;
	}
	@Override
	public List<TaskNote> findAllVisible() {
		return null;
	}
	@Override
	public List<TaskNote> findAll() {
		Cursor cursor = findAllCursor();
		cursor.moveToFirst();
		List<TaskNote> taskNotes = new ArrayList<TaskNote>(); 
	 	for(int i = 0; i < cursor.getCount(); i++) {
	 		taskNotes.add(toModel(cursor));
	 		cursor.moveToNext();
	 	}
	 	cursor.close();
  		return taskNotes;
	}
	@Override
	public Cursor findAllCursor() {
		Cursor cursor = DbAdapter.getInstance(mContext).getDb().query(
				"tasknote", TaskNote.Column.COLUMNS, null, null, null, null, null);
		return cursor;
	}
	@Override
	public long insert(TaskNote model) {
		// A zero created time means unset and becomes the current time. A zero modified time then
		// copies created, so a new note starts with equal timestamps.
		if (model.getCreated() == 0)
			model.setCreated(new Date().getTime());
		if (model.getModified() == 0)
			model.setModified(model.getCreated());
		// The ID column is written only for a nonzero id; with id 0 SQLite chooses the row ID.
		// SQLiteDatabase.insert returns -1 on failure, and that value is stored in the model as
		// well.
		long id = DbAdapter.getInstance(mContext).getDb().insert(
				"tasknote", 
				null, toValues(model, model.getId() == 0 ? false : true));
		model.setId(id);
		return id;
	}
	@Override
	public long update(TaskNote model) {
		// Each update stamps modified with the current time before writing. The result is the
		// number of rows whose ID matched.
		model.setModified(new Date().getTime());
		long ret = DbAdapter.getInstance(mContext).getDb().update(
				"tasknote", 
				toValues(model, model.getId() == 0 ? false : true), 
				TaskNote.Column.ID.value() + "=" + model.getId(), 
				null);
		return ret;
	}
	@Override
	public long updateInsert(TaskNote model) {
		// An id of 0 marks a note that has not been stored yet.
		if (model.getId() == 0)
			return insert(model);
		else
			return update(model);
	}
	@Override
	public void toggleVisibility(long id, boolean hide) {
		throw new UnsupportedOperationException(); 
	}
	@Override
	public long delete(TaskNote model) {
		long ret = DbAdapter.getInstance(mContext).getDb().delete(
				"tasknote", TaskNote.Column.ID.value() + "=" + model.getId(), 
				null);
		return ret;
	}
	@Override
	public Integer[] getCounters(String where, String[] selectionArgs) {
		// where is run as a complete SQL statement, not as a WHERE clause. Only the first column
		// of the first row is read, and the counter stays 0 when the query returns no rows.
		Cursor cursor = DbAdapter.getInstance(mContext).getDb().rawQuery(where, selectionArgs);
		Integer[] counter = new Integer[1];
		counter[0] = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			counter[0] = cursor.getInt(0);
		}
	 	cursor.close();
		return counter;
	}
	@Override
	protected ContentValues toValues(TaskNote model, boolean setId) {
		ContentValues cVs = new ContentValues();
		// setId decides whether the ID column is written. The boolean visible flag is stored as 1
		// or 0.
		if (setId) cVs.put(TaskNote.Column.ID.value(), model.getId());
		cVs.put(TaskNote.Column.UUID.value(), model.getUuid());
		cVs.put(TaskNote.Column.TASK_ID.value(), model.getTaskId());
		cVs.put(TaskNote.Column.CREATED.value(), model.getCreated());
		cVs.put(TaskNote.Column.MODIFIED.value(), model.getModified());
		cVs.put(TaskNote.Column.TITLE.value(), model.getTitle());
		cVs.put(TaskNote.Column.COLOR.value(), model.getColor());
		cVs.put(TaskNote.Column.VISIBLE.value(), (model.isVisible() ? 1 : 0));
    	return cVs;
	}
	@Override
	public TaskNote toModel(Cursor cursor) {
		TaskNote model = new TaskNote();
		model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TaskNote.Column.ID.value())));
		model.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(TaskNote.Column.UUID.value())));
		model.setTaskId(cursor.getLong(cursor.getColumnIndexOrThrow(TaskNote.Column.TASK_ID.value())));
		model.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(TaskNote.Column.CREATED.value())));
		model.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(TaskNote.Column.MODIFIED.value())));
		model.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TaskNote.Column.TITLE.value())));
		model.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(TaskNote.Column.COLOR.value())));
		// Only a stored 1 reads back as visible; any other integer becomes false.
		model.setVisible((cursor.getInt(cursor.getColumnIndexOrThrow(TaskNote.Column.VISIBLE.value())) == 1 ? true : false));
		return model;
	}
}
