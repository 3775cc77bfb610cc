/*
 * Entry point for Dropbox backup work: uploads a backup file, lists the saved backups and
 * downloads one. Each public operation builds a DropboxCredentialUtil and proceeds only when a
 * credential is stored. It then re-initialises the shared DropboxClientFactory client from that
 * credential and runs an asynchronous task in the "/backup/" folder. Task results arrive through
 * anonymous callbacks that adapt them to the caller's callback types. When no credential is
 * stored, or listing or downloading reports an invalid token, the stored credential is dropped and
 * UserActivity is started so the user can sign in again.
 */
package com.dg.cloud.dropbox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.android.common.StorageHelper;
import com.dg.cloud.BackupNotificationHelper;
import com.dg.cloud.DownloadFileCallback;
import com.dg.cloud.RetrieveFileListCallback;
import com.dg.cloud.dropbox.api.DropboxCredentialUtil;
import com.dg.cloud.dropbox.v2.DownloadFileTask;
import com.dg.cloud.dropbox.v2.DropboxClientFactory;
import com.dg.cloud.dropbox.v2.ListFolderTask;
import com.dg.cloud.dropbox.v2.UploadFileTask;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

public class DropboxApiFacade {

    private static final String TAG = "DropboxApiFacade";

    public static boolean isUserAuthenticated(Context context) {
        DropboxCredentialUtil dropboxCredentialUtil = new DropboxCredentialUtil(context);
        return dropboxCredentialUtil.isAuthenticated();
    }

    /**
     * Starts UserActivity only when no credential is stored; the explicit package keeps the intent
     * inside this app.
     */
    private static void authenticate(Context context) {
        DropboxCredentialUtil dropboxCredentialUtil = new DropboxCredentialUtil(context);
        if (dropboxCredentialUtil.isNotAuthenticated()) {
            Intent intent = new Intent(context, UserActivity.class);
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        }
    }

    /**
     * Without a stored credential the backup is skipped silently: no notification, no login
     * screen, and the local file is left in place.
     */
    public static void backup(Context context, String fileName) {

        DropboxCredentialUtil dropboxCredentialUtil = new DropboxCredentialUtil(context);
        if (dropboxCredentialUtil.isAuthenticated()) {
            uploadFile(context, fileName);
        }
    }

    /**
     * The client is initialised right before the task is built, because the task takes
     * DropboxClientFactory.getClient() at construction time.
     */
    private static void uploadFile(Context context, String filename) {

        DbxCredential dbxCredential = new DropboxCredentialUtil(context).readCredentialLocally();
        DropboxClientFactory.init(context, dbxCredential);

        // The progress notification goes up before the task starts and stays until one of the
        // callbacks below cancels it.
        BackupNotificationHelper.createNotification(context);

        final UploadFileTask.Callback uploadCallback = new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                BackupNotificationHelper.completed(context);
                // The local copy of the backup is deleted after a successful upload; onError
                // deletes it as well, so a failed backup is not kept on the device.
                StorageHelper storageHelper = new StorageHelper(context);
                storageHelper.deleteInternalBackupFile(filename);
            }

            @Override
            public void onError(Exception e) {

                Logger.e(TAG, "Dropbox upload file error", e);

                // The progress notification is cleared first, then the error notification is
                // posted under its own id, so the failure message stays visible.
                BackupNotificationHelper.completed(context);
                BackupNotificationHelper.error(context, e);

                StorageHelper storageHelper = new StorageHelper(context);
                storageHelper.deleteInternalBackupFile(filename);
            }
        };
        // Create a task instance, and execute it.
        // Params order is:  folder name, filename
        UploadFileTask task = new UploadFileTask(context, DropboxClientFactory.getClient(), uploadCallback);
        // Uploads go to the same "/backup/" folder that retrieveFileList lists and getFile
        // downloads from.
        task.execute("/backup/", filename);

    }

    /**
     * When no credential is stored, the caller's callback is never called; only the login screen
     * opens.
     */
    public static void retrieveFileList(Context context, RetrieveFileListCallback dropboxFileListCallback) {

        DropboxCredentialUtil dropboxCredentialUtil = new DropboxCredentialUtil(context);
        // Check if our credentials are saved locally
        if (dropboxCredentialUtil.isAuthenticated()) {

            DbxCredential dbxCredential = new DropboxCredentialUtil(context).readCredentialLocally();
            DropboxClientFactory.init(context, dbxCredential);

            // Dropbox call to list our files in the "backup" folder
            ListFolderTask.Callback listCallback = new ListFolderTask.Callback() {
                @Override
                public void onDataLoaded(ListFolderResult result) {
                    // Keeps only files named like app backups: a "GTD_" prefix plus either a
                    // ".json.zip" ending or ".json.zip.enc" anywhere in the name. For example,
                    // "GTD_a.json.zip" and "GTD_a.json.zip.enc" are kept, while "a.json.zip" (no
                    // prefix) and "GTD_a.txt" are dropped, and folder entries are never kept.
                    List<String> optionsList = new ArrayList<>();
                    if (result != null) {
                        for (Metadata metadata : result.getEntries()) {
                            if (metadata instanceof FileMetadata) {
                                FileMetadata fileMetadata = (FileMetadata) metadata;
                                    if (fileMetadata.getName().startsWith("GTD_")) {
                                        if (fileMetadata.getName().endsWith(".json.zip") || fileMetadata.getName().contains(".json.zip.enc"))
                                            optionsList.add(fileMetadata.getName());
                                    }
                            }

                        }
                    }
                    // A null result or no matching files still gives a call with an empty array;
                    // only the String[] overload is used here.
                    dropboxFileListCallback.onDataLoaded(optionsList.toArray(new String[optionsList.size()]));
                }

                @Override
                public void onError(Exception e) {
                    // An invalid token drops the stored credential and opens the login screen,
                    // and the caller's callback is never invoked.
                    if (e instanceof InvalidAccessTokenException) {
                        new DropboxCredentialUtil(context).removeCredentialLocally();
                        authenticate(context);
                    } else {
                        Log.e(TAG, "getting metadata from Dropbox", e);
                        dropboxFileListCallback.onError(e);
                    }
                }
            };

            // The folder path is the only task parameter, unlike the upload and download tasks.
            ListFolderTask task = new ListFolderTask(DropboxClientFactory.getClient(), listCallback);
            task.execute("/backup/");
        } else {
            // Kick off the user authentication activity
            authenticate(context);
        }
    }

    /**
     * The file's title is used as its name inside "/backup/"; an invalid token is handled as in
     * retrieveFileList and does not reach downloadFileCallback.
     */
    public static void getFile(Context context, final com.dg.android.common.FileMetadata filemeta, final DownloadFileCallback downloadFileCallback) {

        DropboxCredentialUtil dropboxCredential = new DropboxCredentialUtil(context);
        // Check if our credentials are saved locally
        if (dropboxCredential.isAuthenticated()) {

            DbxCredential dbxCredential = new DropboxCredentialUtil(context).readCredentialLocally();
            DropboxClientFactory.init(context, dbxCredential);

            // Create new download callback & task
            final DownloadFileTask.Callback downloadCallback = new DownloadFileTask.Callback() {
                @Override
                public void onDownloadComplete(String result) {
                    downloadFileCallback.onDownloadComplete(result);
                }

                @Override
                public void onError(Exception e) {
                    if (e instanceof InvalidAccessTokenException) {
                        new DropboxCredentialUtil(context).removeCredentialLocally();
                        authenticate(context);
                    }
                    else {
                        Log.e(TAG, String.format("getting file '%s' from Dropbox",
                                filemeta.getTitle()), e);
                        downloadFileCallback.onError(e);
                    }

                }
            };

            // execute the task
            // Params order is:  folder name, filename
            DownloadFileTask task = new DownloadFileTask(context, DropboxClientFactory.getClient(), downloadCallback);
            task.execute("/backup/", filemeta.getTitle());
        } else {
            // Kick off the user authentication activity
            authenticate(context);
        }

    }
}
