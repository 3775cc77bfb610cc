/*
 * Wraps the Storage Access Framework and the app's private files directory so that backups can be
 * moved between them. directoryPickerIntent lets the user choose a folder, and the caller passes
 * the returned tree URI to updatePersistUriPermissions. isPermissionGranted later checks that the
 * grant still gives read and write access. copyInternalBackupFileToUserFolder creates a document
 * in that tree and streams the same-named private file into it, while copyStreamToInternalFile
 * pulls a document picked through filePickerIntent back into private storage.
 */
package com.dg.android.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Range")
public class StorageHelper {

    private static final String TAG = "StorageHelper";

    private static final String MIME_TYPE_ZIP = "application/zip";
    private static final String MIME_TYPE_ENC = "application/octet-stream";

    /**
     * Used for the content resolver, DocumentFile lookups and private files;
     * hasPersistentPermission and updatePersistUriPermissions use the context passed to them
     * instead.
     */
    private final Context context;

    public StorageHelper(final Context context) {
        this.context = context;
    }

    // -------------------------------------------------- PERMISSIONS --------------------------------------------------

    public boolean isPermissionGranted(Uri uri) {
        // A plain document URI returns false even when a grant exists, because only tree URIs
        // count as a usable backup folder.
        return uri != null && DocumentsContract.isTreeUri(uri) && hasPersistentPermission(context, uri);
    }

    public boolean hasPersistentPermission(@NonNull Context context, @NonNull Uri treeUri) {
        // Any exception raised while resolving or querying the folder is reported as no permission
        // rather than thrown, and the folder must both exist and be readable and writable.
        try {
            final DocumentFile folder = DocumentFile.fromTreeUri(context, treeUri);
            return folder != null && folder.exists() && folder.canRead() && folder.canWrite();
        } catch (Exception ex) {
            return false;
        }
    }

    // -------------------------------------------------- URI FROM INTENTS --------------------------------------------------

    public Intent filePickerIntent(@Nullable Uri initialUri) {
        // Single-selection picker for openable documents; EXTRA_MIME_TYPES narrows the visible
        // files to zip archives while the base type set below stays a wildcard.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .putExtra("android.content.extra.FANCY", true)
                .putExtra("android.content.extra.SHOW_FILESIZE", true)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{MIME_TYPE_ZIP})
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setType("*/*");

        // Only a tree URI is used as the start location, converted through DocumentFile into the
        // document URI of the tree root; any other URI leaves the picker at its default location.
        if (initialUri != null && DocumentsContract.isTreeUri(initialUri)) {
            final DocumentFile dFile = DocumentFile.fromTreeUri(context, initialUri);
            if (dFile != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dFile.getUri());
            }
        }
        return intent;
    }

    public Intent directoryPickerIntent(@Nullable Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .putExtra("android.content.extra.FANCY", true)
                .putExtra("android.content.extra.SHOW_FILESIZE", true);
        // The persistable and prefix grants let the chosen tree, and documents inside it, be kept
        // across restarts by updatePersistUriPermissions.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        if (initialUri != null && DocumentsContract.isTreeUri(initialUri)) {
            Logger.d(TAG, "uri="+initialUri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        return intent;
    }

    public void updatePersistUriPermissions(Context context, Uri currentUri) {
        // Must be given a URI returned by the picker with a persistable grant, otherwise the
        // platform throws SecurityException; both read and write are taken because
        // hasPersistentPermission requires both.
        context.getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);;
    }

    // --------------------------------------------- INTERNAL STORAGE -----------------------------------------------

    public FileOutputStream getInternalFileOutputStream(final String backupFileName) throws FileNotFoundException {
        // MODE_PRIVATE replaces an existing file of the same name, so opening truncates earlier
        // content.
        return context.openFileOutput(backupFileName, Context.MODE_PRIVATE);
    }

    public FileInputStream getInternalFileInputStream(final String backupFileName) throws FileNotFoundException {
        return context.openFileInput(backupFileName);
    }

    public void deleteInternalBackupFile(final String backupFileName) {
        context.deleteFile(backupFileName);
    }

    /**
     * Removes only top-level files in the private files directory and leaves subdirectories and
     * their contents. The count excludes failures: three files and one folder with one failed
     * delete returns 2 and logs "2 of 4".
     */
    public int deleteAllInternalFiles() {
        final File filesDir = context.getFilesDir(); // The private internal files directory
        if (filesDir == null) {
            Logger.w(TAG, "Internal files directory not found. Cannot delete files.");
            return 0;
        }

        final File[] files = filesDir.listFiles();
        if (files == null) {
            Logger.w(TAG, "Could not list files in the internal directory. No files deleted.");
            return 0;
        }

        int deletedCount = 0;
        for (File file : files) {
            // Only delete files, not subdirectories
            if (file.isFile()) {
                if (file.delete()) {
                    deletedCount++;
                    Logger.d(TAG, "Successfully deleted internal file: " + file.getName());
                } else {
                    Logger.w(TAG, "Failed to delete internal file: " + file.getName());
                }
            }
        }
        Logger.i(TAG, "Finished deleting internal files. Total deleted: " + deletedCount + " of " + files.length);
        return deletedCount;
    }


    // --------------------------------------------- EXTERNAL STORAGE -----------------------------------------------

    private Uri newExternalFileUri(Uri sdcardTreeUri, String fileName) {
        DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(context, sdcardTreeUri);
        if (treeDocumentFile == null) return null;

        DocumentFile newDocument;
        // A .zip name is created as a zip document and any other name as a generic binary
        // document; a null from createFile becomes a null URI.
        if (fileName.endsWith(".zip")) newDocument = treeDocumentFile.createFile(MIME_TYPE_ZIP, fileName);
        else newDocument = treeDocumentFile.createFile(MIME_TYPE_ENC, fileName);

        return newDocument != null ? newDocument.getUri() : null;
    }

    public void copyInternalBackupFileToUserFolder(String fileName, Uri sdcardTreeUri) throws IOException {
        copyStreamFromInternalFile(fileName, sdcardTreeUri);
    }

    private void copyStreamFromInternalFile(String fileName, Uri sdcardTreeUri) throws IOException {
        Uri dstFileUri = newExternalFileUri(sdcardTreeUri, fileName);
        // A failed create becomes FileNotFoundException naming both the file and the folder.
        if (dstFileUri == null) throw new FileNotFoundException("Failed to create " + fileName + " in " + sdcardTreeUri);

        ContentResolver resolver = context.getContentResolver();

        // The internal file is read under the same name the new document was given, and
        // try-with-resources closes both streams even when the copy fails.
        try (
                InputStream in = getInternalFileInputStream(fileName);
                OutputStream out = resolver.openOutputStream(dstFileUri)) {
            ByteStreams.copy(in, out);
        }
    }

    public void copyStreamToInternalFile(String fileName, Uri sourceFileUri) {
        ContentResolver resolver = context.getContentResolver();

        // The private output file is opened, and so truncated, before the null check on the input
        // runs.
        try (
                InputStream in = resolver.openInputStream(sourceFileUri);
                OutputStream out = getInternalFileOutputStream(fileName)) {
            if (in == null) throw new FileNotFoundException("Failed to open input stream for " + sourceFileUri);
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            // Checked I/O failures, including a source that cannot be opened, are rethrown
            // unchecked, so callers see no IOException.
            throw new RuntimeException(e);
        }
    }

    public String getFileName(Uri sourceFileUri) {
        ContentResolver resolver = context.getContentResolver();

        // Returns the DISPLAY_NAME column of the first row the provider returns for the URI.
        try (Cursor cursor = resolver.query(sourceFileUri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }
    /**
     * Lists only direct child files, without recursion. A missing or non-directory location yields
     * null, while an existing folder with no files yields an empty list.
     */
    public List<DocumentFile> getFileListFromUri(Uri sdcardTreeUri) {
        DocumentFile directory = DocumentFile.fromTreeUri(context, sdcardTreeUri);

        if (directory != null && directory.exists() && directory.isDirectory()) {
            List<DocumentFile> fileList = new ArrayList<>();

            DocumentFile[] files = directory.listFiles();
            for (DocumentFile file : files) {
                if (file.isFile()) {
                    fileList.add(file);
                } else if (file.isDirectory()) {
                    // Subdirectories are skipped
                }
            }
            return fileList;
        } else {
            // The directory doesn't exist or is not a directory
            return null;
        }
    }


    public Uri getBackupFolderUri(String prefixKey) {
        // A saved value is accepted only if it parses as a tree URI; an absent, malformed or
        // non-tree value gives null.
        final String str = PrefsHelper.getBackupFolderUriString(context, prefixKey);

        if (str != null) {
            final Uri uri = Uri.parse(str);
            if (DocumentsContract.isTreeUri(uri)) return uri;
        }
        return null;
    }

    public String getBackupFolderPath(String prefixKey) {
        final Uri uri = getBackupFolderUri(prefixKey);
        // The last path segment of a tree URI is its decoded document id: a tree ending in
        // primary%3ABackups yields primary:Backups.
        return uri != null
                ? uri.getLastPathSegment()
                : null;
    }

    public List<String> getFiles() {
        return null;
    }
}
