/*
 * Reads and writes folder rows in the local SQLite database from DbAdapter, converting between
 * cursor rows and Folder objects through toModel and toValues. The list queries come from string
 * resources whose #ordinal# placeholder is filled according to a Toodledo folder-sort setting read
 * through a content provider. Deleting a folder first detaches its tasks and notebooks. It then
 * either stamps the deleted column (when the folder has an external id and a sync service is
 * available) or removes the row; deleteMarkedDeleted later purges stamped rows. Every query needs
 * the context set in the constructor, so destroy must come after the last call.
 */
package com.dg.gtd.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.Constants;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.Folder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FolderDAOImpl extends GtdBaseDAO<Folder> {
	static String TAG = FolderDAOImpl.class.getSimpleName();
	private static final String TABLE_NAME = "folder";
	

	public FolderDAOImpl(Context context) {
		mContext = context;
	}

	public void destroy() {
		mContext = null;
	}

	public Folder findById(Long identifier) {
		
		// The identifier is concatenated into the selection. A null identifier gives a comparison
		// with null, which SQL never treats as true, so the method returns null.
		Cursor c = DbAdapter.getInstance(mContext).getDb().query(TABLE_NAME, 
				Folder.Column.COLUMNS, Folder.Column.ID.value() + "=" + identifier, null, null, null, null);

		Folder folder = null;
		// Only the first matching row is read; no rows leaves the result null.
		if (c.getCount() > 0){
			c.moveToFirst();
			folder = toModel(c);
		}
		c.close();

		return folder;
	}

	/**
	 * Returns true only when the CLOUDING_SERVICE preference equals the Toodledo enum name and the
	 * provider's first row holds 1 in its first column. A different service, a null or empty
	 * cursor, any other value, or any exception thrown by the query all give false.
	 */
	private boolean isToodledoFolderSortingEnabled(){
	    SharedPreferences prefs = ApplUtility.getPreferences(mContext);
	    // what is the current cloud engine?
	    final String reg_auth = prefs.getString("CLOUDING_SERVICE", "");
	    if( DgtIntent.CloudingService.Toodledo.name().equals(reg_auth) ){ // is toodledo
	        try{
	    		Cursor c = mContext.getContentResolver().query(
	    				Constants.GENERIC_TOODLEDO_CONTENT_URI, 
	    				new String[] {"pref_setFoldersSort"}, null, null, null);
	    		if (c != null && c.moveToFirst()) {
	    			int folderSortingSetToTrue = c.getInt(0);
	    			c.close();
	    			if(folderSortingSetToTrue == 1){
	    				return true;
	    			}
	    		}	 
	        }catch(Exception e){}		
	    }   
	    
	    return false;
	}

	/**
	 * Walks exactly getCount rows from the first, so an empty cursor yields an empty list; this
	 * method closes the cursor that findAllCursor leaves open.
	 */
	public List<Folder> findAll() {
		Cursor c = findAllCursor();
		c.moveToFirst();
		List<Folder> m = new ArrayList<Folder>();
		for (int i = 0; i < c.getCount(); i++) {
			m.add((Folder) toModel(c));
			c.moveToNext();
		}
		c.close();
		return m;
	}
	
	public Folder findByTitle(String folderTitle){
		// The title is bound as an argument and matched exactly. When several folders share a
		// title, whichever row the database returns first wins.
		Cursor c = DbAdapter.getInstance(mContext).getDb().query(
				TABLE_NAME, 
				Folder.Column.COLUMNS, 
				Folder.Column.TITLE.value() + "= ?", 
				new String[]{folderTitle}, 
				null, null, null);
		Folder folder = null;
		if(c != null){
			if(c.moveToFirst()){
				folder = toModel(c);
			}
			c.close();
		}
		return folder;
	}
	
	/**
	 * The caller owns the returned cursor and must close it. With sorting enabled, "ordinal," is
	 * placed ahead of whatever follows the placeholder in the resource query; otherwise the
	 * placeholder simply disappears.
	 */
	public Cursor findAllCursor(){
		String query = mContext.getString(R.string.Database_fetch_all_folders);
		if(isToodledoFolderSortingEnabled()){
		    query = query.replaceAll("#ordinal#", "ordinal,"); 
		} else {
		    query = query.replaceAll("#ordinal#", "");
		}
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(query, null);
		return c;
	}

	public List<Folder> findAllVisible() {
		// Uses the same placeholder handling as findAllCursor, but on the visible-folders query,
		// and closes its own cursor.
		String query = mContext.getString(R.string.Database_fetch_all_visible_folders);
		if(isToodledoFolderSortingEnabled()){
		    query = query.replaceAll("#ordinal#", "ordinal,"); 
		} else {
		    query = query.replaceAll("#ordinal#", "");
		}
		Cursor c = DbAdapter.getInstance(mContext).getDb().rawQuery(query, null);
		c.moveToFirst();
		List<Folder> m = new ArrayList<Folder>();
		for (int i = 0; i < c.getCount(); i++) {
			m.add((Folder) toModel(c));
			c.moveToNext();
		}
		c.close();
		
		return m;
	}
	

	
	/**
	 * Set folder visibility
	 * @param folderId
	 * @param isVisible
	 */
	public void toggleVisibility(long folderId, boolean isVisible){
		// Binds visibility as 1 or 0, the current time and the folder id, in that order, so the
		// resource statement's placeholders must follow the same order.
		String qry = mContext.getString(R.string.Database_toggle_folder_visibility);
		DbAdapter.getInstance(mContext).getDb().execSQL(
				qry, 
				new Object[]{ ( isVisible ? 1 : 0 ), System.currentTimeMillis(), folderId });
	}	
	
	public long insert(Folder model) {
		// A zero created time means "not yet set" and becomes now. Modified then defaults to
		// created, so a new folder starts with equal timestamps.
		if(model.getCreated() == 0)
			model.setCreated(new Date().getTime());
		if(model.getModified() == 0)
			model.setModified(model.getCreated());
		
		// The id column is written only when the model already carries a nonzero id, so a preset
		// id is kept and otherwise the database assigns one. SQLiteDatabase.insert returns -1 on
		// failure, and that value is stored into the model too.
		long id = DbAdapter.getInstance(mContext).getDb().insert(TABLE_NAME, null, toValues(model, model.getId() != 0));
		model.setId(id);
		return id;
	}

	public long update(Folder model) {
		
		// Every update overwrites modified with now, including the soft delete issued from delete.
		// The return value is the number of rows changed, 0 when no row has that id.
		model.setModified(new Date().getTime());
		long updateCount = DbAdapter.getInstance(mContext).getDb().update(TABLE_NAME,
				toValues(model, model.getId() != 0), Folder.Column.ID.value() + "="
						+ model.getId(), null);
	
		return updateCount;
	}

	/**
	 * A zero id selects insert. The result therefore means different things on each path: the new
	 * row id after an insert, but the affected-row count after an update (updating folder 42
	 * returns 1, not 42).
	 */
	public long updateInsert(Folder model) {
	    long id = 0l;
		if (model.getId() == 0)
			id += insert(model);
		else
			id += update(model);
		
		return id;
	}

	public long delete(Folder model) {
		
		//detach tasks and notebooks from folder
		
		long timeInMillis = Calendar.getInstance().getTimeInMillis();
		// One timestamp and id array serves both detach statements, so tasks and notebooks are
		// detached with the same time value.
		Object[] args = new Object[]{0, 0};
		args[0] = timeInMillis;
		args[1] = model.getId();
		
		String qry = mContext.getString(R.string.Database_detach_task_from_folder);
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
				
		args[0] = timeInMillis;
		args[1] = model.getId();
		
		qry = mContext.getString(R.string.Database_detach_notebook_from_folder);
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
		//if we are connected to a sync service, only mark the folder as deleted
		if(model.getExternalId() > 0 && CloudingUtility.isSyncServiceAvailable(mContext, false, false)){
			model.setDeleted(timeInMillis);
			return update(model);
		}
		else{		
			int count = DbAdapter.getInstance(mContext).getDb().delete(TABLE_NAME, Folder.Column.ID.value() + "="
					+ model.getId(), null);

			return count;
		}
	}
	
	/**
	 * Actual delete from database
	 */
	public int deleteFromSync(Folder model){
		
		
		// Unlike delete, this detaches tasks only and always removes the row, without checking the
		// external id or sync availability.
		String qry = mContext.getString(R.string.Database_detach_task_from_folder);
		
		Object[] args = new Object[]{0, 0};
		args[0] = Calendar.getInstance().getTimeInMillis();
		args[1] = model.getId();
		
		DbAdapter.getInstance(mContext).getDb().execSQL(qry, args);
		
		int count = DbAdapter.getInstance(mContext).getDb().delete(TABLE_NAME, Folder.Column.ID.value() + "="
				+ model.getId(), null);

		return count;
	}
	
	public int deleteMarkedDeleted(){
		
		// Removes every row whose deleted timestamp is positive, which is what delete sets on the
		// soft-delete path; no detaching happens here.
		int count = DbAdapter.getInstance(mContext).getDb().delete( TABLE_NAME, Folder.Column.DELETED.value() + "> 0", null);
		
		return count;
	}
	
	@Override
	protected ContentValues toValues(Folder model, boolean insert) {
		ContentValues values = new ContentValues();
		if(insert)
			values.put(Folder.Column.ID.value(), model.getId());
		
		values.put(Folder.Column.UUID.value(), model.getUuid());
		values.put(Folder.Column.PARENT.value(), model.getParent());
		values.put(Folder.Column.CHILDREN.value(), model.getChildren());
		values.put(Folder.Column.CREATED.value(), model.getCreated());
		values.put(Folder.Column.MODIFIED.value(), model.getModified());
		values.put(Folder.Column.TITLE.value(), model.getTitle());
		values.put(Folder.Column.EXTERNAL_ID.value(), model.getExternalId());
		values.put(Folder.Column.DELETED.value(), model.getDeleted());
		values.put(Folder.Column.ORDINAL.value(), model.getOrdinal());
		values.put(Folder.Column.COLOR.value(), model.getColor());
		values.put(Folder.Column.VISIBLE.value(), model.isVisible()?1:0);

		return values;
	}

	@Override
	public Folder toModel(Cursor cursor) {
		Folder model = new Folder();
		model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.ID
				.value())));
		model.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(Folder.Column.UUID.value())));
		model.setParent(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.PARENT.value())));
		model.setChildren(cursor.getInt(cursor.getColumnIndexOrThrow(Folder.Column.CHILDREN.value())));
		model.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.CREATED.value())));
		model.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.MODIFIED.value())));
		model.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Folder.Column.TITLE.value())));
		model.setExternalId(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.EXTERNAL_ID.value())));
		model.setDeleted(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.DELETED.value())));  
		model.setOrdinal(cursor.getLong(cursor.getColumnIndexOrThrow(Folder.Column.ORDINAL.value())));  
		model.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(Folder.Column.COLOR.value())));  
		model.setVisible(cursor.getInt(cursor.getColumnIndexOrThrow(Folder.Column.VISIBLE.value()))==1);  

		return model;
	}
}
