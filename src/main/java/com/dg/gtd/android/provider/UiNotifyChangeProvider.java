/*
 * Holds no data and answers every operation with null, 0 or true. Its only use is to supply a
 * fixed URI that other code can observe or notify on through the content resolver to restart the
 * main activity.
 */
package com.dg.gtd.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provider that stores no data; its URI is used to notify that the
 * MainActivity should restart.
 */
public class UiNotifyChangeProvider extends ContentProvider {

    private static final String CONTENT_AUTHORITY = "com.dg.gtd.provider.uiChangeNotifier";

    private static final String RESTART_MAIN_ACTIVITY = "restartMainActivity";

    /**
     * Built on first use and reused afterwards.
     */
    private static Uri restartMainActivity;

    public static Uri getRestartMainActivityUri() {
        if (restartMainActivity == null) {
        	restartMainActivity = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath(RESTART_MAIN_ACTIVITY).build();
        }
        return restartMainActivity;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is stored, so nothing is ever deleted or changed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
