/*
 * Base for the model DAOs, holding the context they all use to reach the database through
 * DbAdapter. It also provides a title-duplicate check that can revive soft-deleted records, and
 * counter queries with time placeholders. Transaction wrappers follow SQLiteDatabase rules: call
 * beginTransaction, then setTransactionSuccessful once the work succeeds, then endTransaction,
 * which rolls back unless success was marked.
 */
package com.dg.gtd.android.db.dao;

import android.content.Context;
import android.database.Cursor;

import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.common.model.ColoredModel;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Model;
import com.dg.gtd.common.model.ModelObjectHolder;
import com.dg.gtd.common.persistence.BaseDAO;

import java.util.Calendar;

public abstract class GtdBaseDAO<T extends Model> extends BaseDAO<T> {
    static final String TAG = GtdBaseDAO.class.getSimpleName();
    
	protected Context mContext;

	public abstract void destroy();
	
	/**
	 * Check title duplicate
	 */
	public boolean isDuplicate(String tableName, ModelObjectHolder<T> holder){
		// LIKE makes the title match case-insensitive for ASCII letters. Excluding the record's
		// own id keeps an edited record from matching itself.
		Cursor c = DbAdapter.getInstance(mContext).getDb().query(
				tableName, 
				new String[]{"_id", Folder.Column.DELETED.value()}, 
				"title like ? AND _id != ?", 
				new String[]{holder.getModelObject().getTitle(), Long.toString(holder.getModelObject().getId())}, null, null, null, null);
		
		boolean duplicate = false;
		if(c != null){
			if(c.moveToFirst()){
				long id = c.getLong(c.getColumnIndex("_id"));
				
				// The holder's model is replaced by the stored record found, so callers afterwards
				// work with that record rather than the one they passed in.
				T model = findById( id );
				holder.setModelObject(model);
				
				try{
					long deleted = c.getLong(c.getColumnIndexOrThrow(Folder.Column.DELETED.value()));
					// A soft-deleted match is revived in memory only and reported as no duplicate,
					// so the caller must save the revived model. The cast requires the DAO's model
					// to be a ColoredModel.
					if(deleted != 0){
						//this record was deleted and a duplicate is being created, so revive it
						model.setDeleted(0);
						((ColoredModel)model).setVisible(true);
					} else {
						duplicate = true;
					}
				}
				catch(IllegalArgumentException iEx){
					duplicate = true;
				}
			}
			
			c.close();
		}
		
		return duplicate;
		
	}
	
	/**
	 * Reads the counters from the first two result rows
	 */
	public Integer[] getCounters(String sql, String[] where){
		Cursor c = getCountersCursor(sql, where);
		Integer[] counters = new Integer[]{0,0};
		if(c.getCount() > 0){
			c.moveToFirst();
			counters[0]= c.getInt(1);
			c.moveToNext();
			counters[1] = c.getInt(1);
		}
		c.close();
		return counters;
	}
	
	public Cursor getCountersCursor(String sql, String[] where){
		
		// #now# becomes the current time in milliseconds and #BOD# becomes the millisecond value
		// of DateHelper.getToday(). The caller must close the returned cursor.
		sql = sql.replace("#now#", Long.toString(Calendar.getInstance().getTimeInMillis()));
		sql = sql.replace("#BOD#", Long.toString(DateHelper.getToday().getTimeInMillis()));
		
		Logger.d(TAG, sql);
		
		return DbAdapter.getInstance(mContext).getDb().rawQuery(sql, where);
	}

	
	public void beginTransaction(){
		DbAdapter.getInstance(mContext).getDb().beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		DbAdapter.getInstance(mContext).getDb().setTransactionSuccessful();
	}
	
	public void endTransaction(){
		DbAdapter.getInstance(mContext).getDb().endTransaction();
	}
	
	public String[] getTodayBOD(){
		// Returns the same value twice, for queries that bind it to two placeholders.
		String BOD = Long.toString(DateHelper.getToday().getTimeInMillis());
		return new String[] {BOD, BOD};
	}
	

}
