package com.dg.gtd.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dg.android.common.Logger;
import com.dg.gtd.android.Constants;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.common.model.Tag;

import java.util.HashMap;

public class TagProvider extends ContentProvider {
	
	static final String TAG = "TagProvider";
	private TagDAOImpl dao;

	private static final UriMatcher sUriMatcher;
	private static final int TAGS = 1;
    private static final int TAG_ID = 2;
	private static HashMap<String, String> sProjectionMap;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.dg.gtd.provider.tag", "tag", TAGS);
		sUriMatcher.addURI("com.dg.gtd.provider.tag", "tag/#", TAG_ID);
		sProjectionMap = new HashMap<String, String>();
		sProjectionMap.put(Tag.Column.ID.value(), Tag.Column.ID.value());
		sProjectionMap.put(Tag.Column.TITLE.value(), Tag.Column.TITLE.value());
		sProjectionMap.put(Tag.Column.COLOR.value(), Tag.Column.COLOR.value());
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case TAGS:
				// return the MIME type for a directory
				return "vnd.dg.cursor.dir/myprovidercontent";
			case TAG_ID:
				// return the mime type for a single tag
				return "vnd.dg.cursor.item/myprovidercontent";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != TAGS) {
            // Validates the incoming URI. Only the full provider URI is allowed for
            // inserts.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The new tag, only the title is taken from the values.
        Tag tag = new Tag();
        tag.setTitle(values.getAsString(Tag.Column.TITLE.value()));
        dao.insert(tag);

        // Constructs a new URI from the tag content URI and the row ID
        Uri tagUri = ContentUris.withAppendedId(Constants.TAG_CONTENT_URI, tag.getId());
        
        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(tagUri, null);
        
        // Returns the content URI for the new tag.
        return tagUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return super.bulkInsert(uri, values);
	}

	@Override
	public boolean onCreate() {
		Logger.d(TAG, "onCreate");
		dao = new TagDAOImpl(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tag");

        switch (sUriMatcher.match(uri)) {
	        case TAGS:
	        	qb.setProjectionMap(sProjectionMap);
	        	break;
	        case TAG_ID:
	        	qb.setProjectionMap(sProjectionMap);
	        	qb.appendWhere(Tag.Column.ID.value() + "=" + uri.getPathSegments().get(1));
	        	break;
	        default:
	        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
		// validates the incoming URI
		if (sUriMatcher.match(uri) != TAG_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = DbAdapter.getInstance(getContext()).getDb();
		String strTagId = uri.getPathSegments().get(1);
 
		int count = db.update("tag", values, Tag.Column.ID.value() + " = ?",
			new String[] { strTagId });
		
		Logger.d(TAG, "Updated " + count + " rows");
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
