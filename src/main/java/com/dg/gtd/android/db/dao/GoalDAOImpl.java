/*
 * Reads and writes goal rows in the local SQLite database, mapping cursor rows to Goal objects
 * with toModel and back with toValues. List queries come straight from string resources, and
 * unlike the folder DAO these methods tolerate a null cursor. Deleting a goal detaches its tasks
 * and child goals first. It then either stamps the deleted column (when the goal has an external
 * id and a sync service is available) or removes the row, and deleteMarkedDeleted purges stamped
 * rows later. The context field must stay set until the last call, because destroy clears it.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.Goal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GoalDAOImpl extends GtdBaseDAO<Goal> {
	static String TAG = GoalDAOImpl.class.getSimpleName();
	private static final String TABLE_NAME = "goal";

	public GoalDAOImpl(Context context) {
		mContext = context;
	}

	public void destroy() {
		mContext = null;
	}

	public Goal findById(Long identifier) {

		// The literal "goal" is the same table as TABLE_NAME. A null identifier gives a comparison
		// with null that never matches, so null is returned.
		Cursor c = DbAdapter.getInstance(mContext).getDb().query("goal", Goal.Column.COLUMNS, Goal.Column.ID.value() + "=" + identifier, null, null, null, null);
		
		Goal goal = null;
		if(c != null){
			if(c.moveToFirst()){
				goal = toModel(c);
			}
			c.close();
		}
		
		return goal;
	}


	public Goal findByTitle(String title){
		// The title is bound and matched exactly; with duplicates, the first row returned wins.
		Cursor c = DbAdapter.getInstance(mContext).getDb().query(TABLE_NAME, Goal.Column.COLUMNS, Goal.Column.TITLE.value() + "= ?", new String[]{title}, null, null, null);
		
		Goal goal = null;
		if(c != null){
			if(c.moveToFirst()){
				goal = toModel(c);
			}
			c.close();
		}
		
		return goal;
	}
	
	public List<Goal> findAll() {
		Cursor c = findAllCursor();
		
		List<Goal> m = new ArrayList<Goal>();
		// A null cursor and an empty cursor both yield an empty list rather than an exception.
		if(c != null){
			if(c.moveToFirst()){
				for (int i = 0; i < c.getCount(); i++) {
					m.add((Goal) toModel(c));
					c.moveToNext();
				}
			}
			c.close();
		}
		return m;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor findAllCursor(){
		
		String qry = mContext.getString(R.string.Database_fetch_all_goals);
		
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(qry, null);
		return c;

	}
	
	public List<Goal> findAllVisible() {

		String qry = mContext.getString(R.string.Database_fetch_all_visible_goals);
		
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(qry, null);
		
		List<Goal> m = new ArrayList<Goal>();
		if(c != null){
			if(c.moveToFirst()){
				for (int i = 0; i < c.getCount(); i++) {
					m.add((Goal) toModel(c));
					c.moveToNext();
				}
			}
			c.close();
		}
		
		return m;
	}
	

	
	/**
	 * Set goal visibility
	 * @param goalId
	 * @param isVisible
	 */
	public void toggleVisibility(long goalId, boolean isVisible){
		
		// Only visibility (1 or 0) and the goal id are bound, in that order. Unlike the folder
		// version, no timestamp is passed to the statement.
		String qry = mContext.getString(R.string.Database_toggle_goal_visibility);
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, 
				new Object[]{(isVisible?1:0), goalId});
	}
	
	public long insert(Goal model) {
		// A zero created time becomes now, and a zero modified time copies created. The id column
		// is written only for a preset nonzero id, and a -1 failure result is stored into the
		// model.
		if(model.getCreated() == 0)
			model.setCreated(new Date().getTime());
		if(model.getModified() == 0)
			model.setModified(model.getCreated());
		
		long id =  DbAdapter.getInstance(mContext).getDb().insert("goal", null,	toValues(model, model.getId() != 0));
		model.setId(id);
		return id;

	}

	public long update(Goal model) {
		// Always stamps modified with now and returns the number of rows changed, 0 if the id is
		// absent.
		model.setModified(new Date().getTime());
		int count = DbAdapter.getInstance(mContext).getDb().update("goal",
				toValues(model, model.getId() != 0 ), Goal.Column.ID.value() + "="
						+ model.getId(), null);
		
		return count;
	}

	/**
	 * Insert returns a row id and update a row count, so callers can't treat the result uniformly.
	 * For example, updating goal 7 returns 1.
	 */
	public long updateInsert(Goal model) {
	    long id = 0l; 
	    if (model.getId() == 0)
			id += insert(model);
		else 
			id += update(model);
		
		return id;
	}

	public long delete(Goal model) {
		//detach tasks and child goals from this goal
		
		long timeInMillis = Calendar.getInstance().getTimeInMillis();
		// Both detach statements receive the same timestamp and goal id.
		Object[] args = new Object[]{0, 0};
		args[0] = timeInMillis;
		args[1] = model.getId();
		
		String qry = mContext.getString(R.string.Database_detach_task_from_goal);
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
				
		args[0] = timeInMillis;
		args[1] = model.getId();
		
		qry = mContext.getString(R.string.Database_detach_goal_from_parent);
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
		//if we are connected to a sync service, only mark the goal as deleted
		if(model.getExternalId() > 0 && CloudingUtility.isSyncServiceAvailable(mContext, false, false)){
			model.setDeleted(timeInMillis);
			return update(model);
		}
		else{
			int count = DbAdapter.getInstance(mContext).getDb().delete("goal", Goal.Column.ID.value() + "="
					+ model.getId(), null);
			return count;
		}
	}
	
	/**
	 * Actual delete from database
	 */
	public int deleteFromSync(Goal model){
		
		
		// Detaches tasks but not child goals, and always removes the row regardless of sync state.
		String qry = mContext.getString(R.string.Database_detach_task_from_goal);
		
		Object[] args = new Object[]{0, 0};
		args[0] = Calendar.getInstance().getTimeInMillis();
		args[1] = model.getId();
		
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
		int count = DbAdapter.getInstance(mContext).getDb().delete(TABLE_NAME, Goal.Column.ID.value() + "="
				+ model.getId(), null);

		return count;
	}
	
	public int deleteMarkedDeleted(){
		
		// Purges every goal whose deleted timestamp is positive, without detaching anything.
		int count = DbAdapter.getInstance(mContext).getDb().delete( TABLE_NAME, Goal.Column.DELETED.value() + "> 0", null);
		
		return count;
	}
	
	@Override
	protected ContentValues toValues(Goal model, boolean insert) {
		ContentValues values = new ContentValues();
		if(insert)
			values.put(Goal.Column.ID.value(), model.getId());
		
		values.put(Goal.Column.UUID.value(), model.getUuid());
		values.put(Goal.Column.CREATED.value(), model.getCreated());
		values.put(Goal.Column.MODIFIED.value(), model.getModified());
		values.put(Goal.Column.TITLE.value(), model.getTitle());
		values.put(Goal.Column.NOTE.value(), model.getNote());
		values.put(Goal.Column.LEVEL.value(), model.getLevel());	
		values.put(Goal.Column.ARCHIVED.value(), model.isArchived()?1:0);
		values.put(Goal.Column.PARENT.value(), model.getParent());
		values.put(Goal.Column.EXTERNAL_ID.value(), model.getExternalId());
		values.put(Goal.Column.EXTERNAL_PARENT_ID.value(), model.getExternalParentId());
		values.put(Goal.Column.COLOR.value(), model.getColor());
		values.put(Goal.Column.VISIBLE.value(), model.isVisible()?1:0);
		values.put(Goal.Column.DELETED.value(), model.getDeleted()); 

		return values;
	}

	@Override
	public Goal toModel(Cursor cursor) {
		Goal model = new Goal();
		model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.ID
				.value())));
		model.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(Goal.Column.UUID.value())));
		model.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.CREATED.value())));
		model.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.MODIFIED.value())));
		model.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Goal.Column.TITLE.value())));
		model.setNote(cursor.getString(cursor.getColumnIndexOrThrow(Goal.Column.NOTE.value())));
		model.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow(Goal.Column.LEVEL.value())));
		model.setArchived((cursor.getInt(cursor.getColumnIndexOrThrow(Goal.Column.ARCHIVED.value()))==1));
		model.setParent(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.PARENT.value())));
		model.setExternalId(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.EXTERNAL_ID.value())));
		model.setExternalParentId(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.EXTERNAL_PARENT_ID.value())));
		model.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(Goal.Column.COLOR.value())));
		model.setVisible(cursor.getInt(cursor.getColumnIndexOrThrow(Goal.Column.VISIBLE.value()))==1);
		model.setDeleted(cursor.getLong(cursor.getColumnIndexOrThrow(Goal.Column.DELETED.value())));
		
		return model;
	}
}
