/*
 * Uploads one file from app-internal storage to Dropbox on a background thread, replacing any file
 * already at the target path. It reports the new file's metadata, or a failure, through a callback
 * on the main thread.
 */
package com.dg.cloud.dropbox.v2;

import android.content.Context;
import android.os.AsyncTask;

import com.dg.android.common.StorageHelper;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.InputStream;

public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;
    private StorageHelper storageHelper;

    public interface Callback {

        void onUploadComplete(final FileMetadata result);

        void onError(Exception e);
    }

    public UploadFileTask(final Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        storageHelper = new StorageHelper(context);

        // A null callback is swapped for a no-op one so onPostExecute can call it without checks.
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onUploadComplete(FileMetadata result) {
                    // no op
                }

                @Override
                public void onError(Exception e) {
                    // no op
                }
            };
        }
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            // A null result with no recorded exception still counts as failure, so onError
            // implementations must accept a null argument.
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {

        // The remote path is path plus file name with no separator added: "/sync/" and "list.txt"
        // give "/sync/list.txt".
        String path = params[0];
        String fileName = params[1];

        // The input stream closes automatically. Any exception, including one from opening the
        // local file, is stored for onPostExecute.
        try (InputStream f = storageHelper.getInternalFileInputStream(fileName)) {
            FileMetadata metadata = mDbxClient.files().uploadBuilder(path + fileName)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(f);

            return metadata;
        } catch (Exception e) {
            mException = e;
        }

        return null;
    }
}
