/*
 * Pairs a Folder with a drawable resource id so it can be shown as a shortcut, and converts whole
 * lists between folders and shortcuts in both directions.
 */
package com.dg.gtd.android.view;

import android.content.Context;

import com.dg.gtd.common.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderShortcut {

	private int mDrawable;
	private Folder mFolder;
	
	/**
	 * Builds a built-in folder whose id is the string resource id and whose title is that string's
	 * text.
	 */
	public FolderShortcut(Context context, int drawable, int resId) {
		mDrawable = drawable;
		Folder folder = new Folder();
		folder.setId(resId);
		folder.setTitle(context.getString(resId));
		mFolder = folder;
	}

	public FolderShortcut(Folder folder) {
		mFolder = folder;
	}
	
	public boolean isCustomFolder() {
		boolean returnValue = false;
		
		// Shortcuts made from a Folder alone leave mDrawable at 0, so they count as custom. A
		// resource-built shortcut given drawable 0 counts as custom too.
		if(0 == mDrawable) {
			returnValue = true;
		}
		
		return returnValue;
	}
	
	public int getDrawableId() {
		return mDrawable;
	}
	
	public Folder getFolder() {
		return mFolder;
	}
	
	public static List<FolderShortcut> toShortcuts(List<Folder> folders) {
		List<FolderShortcut> shortcuts = new ArrayList<FolderShortcut>();
		
		for(Folder folder : folders) {
			shortcuts.add(new FolderShortcut(folder));
		}
		
		return shortcuts; 
	}
	
	public static List<Folder> toFolders(List<FolderShortcut> shortcuts) {
		List<Folder> folders = new ArrayList<Folder>();
		
		for(FolderShortcut shortcut : shortcuts) {
			folders.add(shortcut.getFolder());
		}
		
		return folders;
	}
}
