/*
 * Downloads one file from the user's Dropbox into app-internal storage on a background thread and
 * reports the outcome on the main thread through a callback. doInBackground records a Dropbox or
 * I/O failure in a field, and onPostExecute checks that field to choose between onError and
 * onDownloadComplete.
 */
package com.dg.cloud.dropbox.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dg.android.common.StorageHelper;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.io.OutputStream;

public class DownloadFileTask extends AsyncTask<String, Void, String> {

    private static final String TAG = DownloadFileTask.class.getSimpleName();
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;
    private final StorageHelper storageHelper;

    public interface Callback {
        void onDownloadComplete(final String fileName);

        void onError(Exception e);
    }

    public DownloadFileTask(final Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
        storageHelper = new StorageHelper(context);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A recorded exception wins; otherwise the result is the local file name.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects two parameters. The remote path is their plain concatenation, so the folder
        // needs its trailing slash: "/docs/" and "a.txt" give "/docs/a.txt". The same name is used
        // for the local file.
        String folder = params[0];
        String fileName = params[1];

        OutputStream f = null;
        try {
            f = storageHelper.getInternalFileOutputStream(fileName);

            // Download the file from the user's Dropbox into internal storage.
            mDbxClient.files()
                    .download(folder + fileName)
                    .download(f);

            return fileName;
        } catch (DbxException | IOException e) {
            Log.e(TAG, "Error while writing content to file", e);
            mException = e;
        } finally {
            // Closing runs after both success and failure; a close error is ignored.
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    // Failed to close stream, nothing to be done
                }
            }
        }

        return null;
    }
}
