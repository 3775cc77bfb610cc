/*
 * Static helpers that apply a new title, note or folder to a NotebookPage only when it differs,
 * returning whether it changed, and save a page by insert or update.
 */
package com.dg.gtd.android.notebook;

import android.content.Context;

import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.common.model.NotebookPage;

public class NotebookManager {
	static final String TAG = "NotebookManager";
	
	public static boolean setTitle(NotebookPage cur, String title) {
		// Both the comparison and the stored value use the trimmed title, so "abc " against "abc"
		// reports no change.
		if(cur.getTitle().equals(title.trim()))
			return false;
		else
			cur.setTitle(title.trim());
		return true;
	}
	
	public static boolean setNote(NotebookPage cur, String note) {
		if(cur.getNote().equals(note))
				return false;
		else
			cur.setNote(note);		
		return true;
	}	
	
	public static boolean setFolder(NotebookPage cur, long folderDbId) {
		if(cur.getFolderId() == folderDbId)
			return false;
		else
			cur.setFolderId(folderDbId);			
		return true;
	}	
	
	public static long updateInsert(Context context,  NotebookDAOImpl mNoteDao, NotebookPage cur) {
		long id;
		// Id 0 marks an unsaved page, so it is inserted.
		if(cur.getId() == 0) {
			id = mNoteDao.insert(cur);
		} else {			
			id = mNoteDao.update(cur);
		}
		return(id);
	}

	private NotebookManager() {}
}
