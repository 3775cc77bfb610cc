/*
 * Writes the app's task data and its preferences file as one JSON document inside a zip archive,
 * which is optionally encrypted with a password cipher, and reads such archives back. Backup
 * builds a chain of streams, writes the tables in a fixed order under a version number, copies the
 * internal file to the user's backup folder, then deletes the oldest backups beyond a configured
 * count. Restore picks the decrypting chain when the file name contains ".enc". It then resets the
 * database and reinserts every recognised section inside one transaction, and finally rebuilds
 * children. In both directions the password is read from shared preferences.
 */
package com.dg.gtd.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dg.android.common.StorageHelper;
import com.dg.android.commons.encryption.Encryption;
import com.dg.android.commons.encryption.EncryptionException;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.DbMaintenance;
import com.dg.gtd.common.backup.JsonStreamHelper;
import com.dg.gtd.common.model.enums.Entity;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Backup/restore of the SQLite database as zipped (and optionally encrypted) JSON.
 * Uses {@link JsonReader}/{@link JsonWriter} to work streamingly.
 */
public class SqliteStreamBackup {

    /**
     * Key of the first JSON field; restore recognises it and skips its value, so the number
     * written under it is never checked on read.
     */
    private static final String VERSION = "version";
    private static final int VERSION_WITH_UUID = 3;
    /**
     * Tab indentation for JsonWriter, so the JSON inside the zip is pretty-printed rather than
     * written on one line.
     */
    private static final String INDENT = "\t";

    private final static String TAG = "SqliteStreamBackup";

    /**
     * Used for preferences, string resources and every DAO this class creates.
     */
    private Context mContext;
    private StorageHelper storageHelper;

    public SqliteStreamBackup(Context context) {
        mContext = context;
        storageHelper = new StorageHelper(mContext);
    }

    /**
     * Returns the internal file name, shaped as GTD_<yyyyMMdd_HHmmssSSS>.json.zip, with ".enc"
     * appended when encryption is on; the millisecond stamp keeps two backups taken in the same
     * second apart.
     */
    public String backup() throws IOException, EncryptionException {

        SharedPreferences sp = ApplUtility.getPreferences(mContext);

        String fileNamePrefix = "GTD_";
        String date = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault(Locale.Category.FORMAT)).format(new Date());
        String backupFileName = fileNamePrefix + date + ".json";

        String internalBackupFileName;
        Uri userFolder;

        boolean encryptionOn = sp.getBoolean(mContext.getString(R.string.key_pref_backup_encryption), false);

        if (encryptionOn) {
            String password = sp.getString(
                    mContext.getString(R.string.key_pref_backup_encryption_key), null);
            // A missing or empty password aborts before any output file is opened, so no partial
            // backup is left behind.
            if (password == null || password.isEmpty()) {
                throw new EncryptionException("msg_encryption_pwd_missing");
            }

            // create encrypted and zipped backup file:
            internalBackupFileName = backupFileName + ".zip" + ".enc";

            // Data flows writer, UTF-8 encoder, zip, buffer, cipher, buffer, file, so the JSON is
            // compressed first and the finished zip is encrypted as a whole.
            try (FileOutputStream fos = storageHelper.getInternalFileOutputStream(internalBackupFileName);
                 CipherOutputStream cos = new CipherOutputStream(
                         new BufferedOutputStream(fos), Encryption.getCipher(Cipher.ENCRYPT_MODE, password));
                 BufferedOutputStream b = new BufferedOutputStream(cos);
                 ZipOutputStream zos = new ZipOutputStream(b);
                 OutputStreamWriter isw = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                 JsonWriter writer = new JsonWriter(isw)) {
                // The single entry inside the archive keeps the plain ".json" name, while the file
                // on disk adds ".zip" and possibly ".enc".
                ZipEntry entry = new ZipEntry(backupFileName);
                zos.putNextEntry(entry);
                writeToJsonBackup(writer);
            }

        } else {
            // create zipped backup file:
            internalBackupFileName = backupFileName + ".zip";

            // Same chain as the encrypted branch, minus the cipher and its extra buffer.
            try (FileOutputStream fos = storageHelper.getInternalFileOutputStream(internalBackupFileName);
                 BufferedOutputStream b = new BufferedOutputStream(fos);
                 ZipOutputStream zos = new ZipOutputStream(b);
                 OutputStreamWriter isw = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                 JsonWriter writer = new JsonWriter(isw)) {
                ZipEntry entry = new ZipEntry(backupFileName);
                zos.putNextEntry(entry);
                writeToJsonBackup(writer);
            }
        }

        // copy backup file to user folder.
        userFolder = storageHelper.getBackupFolderUri("com.dg.gtd.android.lite_preferences");
        storageHelper.copyInternalBackupFileToUserFolder(internalBackupFileName, userFolder);

        // remove old backup files from file system
        doBackupPurging(sp);
        // The internal name is returned, not the copy in the user folder.
        return internalBackupFileName;
    }

    /**
     * Emits one top-level object whose sections JsonStreamHelper fills table by table, and closes
     * the writer itself. Closing flushes and finishes the zip and the cipher beneath it, before
     * the caller's try block ends.
     */
    private void writeToJsonBackup(JsonWriter writer) throws IOException {
        /*
           The Backup procedure is as follows:
           set JsonWriter indent and beginObject
           write version
           write FOLDER
           write CONTEXT
           write GOAL
           write TAG
           write TASK
           write TASK-Note
           write NOTEBOOK
           write preferences
           end object
        */

        TaskDAOImpl taskDao = new TaskDAOImpl(mContext);
        FolderDAOImpl folderDao = new FolderDAOImpl(mContext);
        ContextDAOImpl contextDao = new ContextDAOImpl(mContext);
        GoalDAOImpl goalDao = new GoalDAOImpl(mContext);
        TagDAOImpl tagDao = new TagDAOImpl(mContext);
        TaskNoteDAOImpl taskNoteDao = new TaskNoteDAOImpl(mContext);
        NotebookDAOImpl notebookDao = new NotebookDAOImpl(mContext);

        // Indent must be set before beginObject to affect the whole document.
        writer.setIndent(INDENT);
        writer.beginObject().name(VERSION).value(VERSION_WITH_UUID);
        JsonStreamHelper.encodeFolders(writer, folderDao);
        JsonStreamHelper.encodeContext(writer, contextDao);
        JsonStreamHelper.encodeGoals(writer, goalDao);
        JsonStreamHelper.encodeTag(writer, tagDao);
        JsonStreamHelper.encodeTasks(writer, taskDao);
        JsonStreamHelper.encodeTaskNote(writer, taskNoteDao);
        JsonStreamHelper.encodeNotebook(writer, notebookDao);
        backupPreferences(writer);
        writer.endObject();
        writer.close();

        taskDao.destroy();
        folderDao.destroy();
        contextDao.destroy();
        tagDao.destroy();
        taskNoteDao.destroy();
        notebookDao.destroy();
    }

    /**
     * Write the {@link SharedPreferences} into json object.
     *
     * @param writer {@link JsonWriter}
     */
    private void backupPreferences(JsonWriter writer) throws IOException {
        // Field name that restore matches; the array is always written, and stays empty when no
        // preferences file exists.
        writer.name("Preferences").beginArray();
        File sharedPrefFile = ApplUtility.getSharedPreferencesFile(mContext, "com.dg.gtd.android.lite_preferences");
        if (sharedPrefFile.exists()) {
            // The whole preferences file is stored as one string value, not as separate keys.
            String sp = ApplUtility.readFile(sharedPrefFile);

            // scheme: {pref-id:SharedPreference}
            writer.beginObject()
                    .name("com.dg.gtd.android.lite_preferences")
                    .value(sp)
                    .endObject();
        }
        writer.endArray();
    }

    /**
     * Decryption is chosen only by ".enc" appearing anywhere in the name. Only the first zip entry
     * is read. Any exception propagates before rebuildChildren runs.
     */
    public void restore(String internalFilename) throws IOException, EncryptionException {

        if (internalFilename.contains(".enc")) {   // encrypted file -> decrypt and unzip
            String password = ApplUtility.getPreferences(mContext).getString(
                    mContext.getString(R.string.key_pref_backup_encryption_key), null);
            if (password == null || password.isEmpty()) {
                throw new EncryptionException("msg_encryption_pwd_missing");
            }

            // Mirror of the backup chain: file, buffer, decrypt, unzip, UTF-8 decode, JSON.
            try (FileInputStream fis = storageHelper.getInternalFileInputStream(internalFilename);
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 CipherInputStream cis = new CipherInputStream(bis, Encryption.getCipher(Cipher.DECRYPT_MODE, password));
                 ZipInputStream zis = new ZipInputStream(cis);
                 InputStreamReader isw = new InputStreamReader(zis, StandardCharsets.UTF_8);
                 JsonReader reader = new JsonReader(isw)) {

                // Positions the zip stream at the first entry's data; null means the archive holds
                // no entries.
                ZipEntry entry = zis.getNextEntry();
                if (entry != null) {
                    restore(reader);
                } else {
                    throw new IOException("ZIP archive is empty or invalid.");
                }
            }

        } else {  // zipped file
            try (FileInputStream fis = storageHelper.getInternalFileInputStream(internalFilename);
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 ZipInputStream zis = new ZipInputStream(bis);
                 InputStreamReader isw = new InputStreamReader(zis, StandardCharsets.UTF_8);
                 JsonReader reader = new JsonReader(isw)) {

                ZipEntry entry = zis.getNextEntry();
                if (entry != null) {
                    restore(reader);
                } else {
                    throw new IOException("ZIP archive is empty or invalid.");
                }
            }
        }
        // Reached only when the JSON was read and committed without an exception.
        DbMaintenance.rebuildChildren(mContext);
    }

    /**
     * Sections are matched by name, so they may appear in any order, and unknown names are
     * skipped, so a backup with extra sections still loads.
     */
    private void restore(JsonReader reader) throws IOException {
        reader.beginObject();
        // One transaction over the reset and every table, so a backup that fails to parse rolls
        // back to the data as it was.
        SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        db.beginTransaction();
        try {
            // reset all tables before restoring
            DbAdapter.getInstance(mContext).reset();
            while (reader.hasNext()) {
                String ename = reader.nextName();
                if (VERSION.equals(ename)) {
                    reader.skipValue();
                } else if (Entity.FOLDER.name().equals(ename)) {
                    FolderDAOImpl dao = new FolderDAOImpl(mContext);
                    JsonStreamHelper.decodeFolders(reader, dao);
                } else if (Entity.CONTEXT.name().equals(ename)) {
                    ContextDAOImpl dao = new ContextDAOImpl(mContext);
                    JsonStreamHelper.decodeContext(reader, dao);
                } else if (Entity.GOAL.name().equals(ename)) {
                    GoalDAOImpl dao = new GoalDAOImpl(mContext);
                    JsonStreamHelper.decodeGoals(reader, dao);
                } else if (Entity.TAG.name().equals(ename)) {
                    TagDAOImpl dao = new TagDAOImpl(mContext);
                    JsonStreamHelper.decodeTag(reader, dao);
                } else if (Entity.TASK.name().equals(ename)) {
                    TaskDAOImpl dao = new TaskDAOImpl(mContext);
                    JsonStreamHelper.decodeTasks(reader, dao);
                } else if (Entity.TASKNOTE.name().equals(ename)) {
                    // Sections handled here: folders, contexts, goals, tags, tasks, task notes and
                    // notebooks; each gets a fresh DAO before decoding.
                    JsonStreamHelper.decodeTaskNote(reader, new TaskNoteDAOImpl(mContext));
                } else if (Entity.NOTEBOOK.name().equals(ename)) {
                    NotebookDAOImpl dao = new NotebookDAOImpl(mContext);
                    JsonStreamHelper.decodeNotebook(reader, dao);
                } else if ("Preferences".equals(ename)) {
                    // Preferences are written to files, outside the database transaction, so a
                    // later failure rolls back the tables but not these files.
                    restorePreferences(reader);
                } else {
                    // Unknown sections are skipped whole, nested content included.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Marked successful only after the closing brace is read; any earlier exception leaves
            // it unmarked, and endTransaction then rolls everything back, the reset included.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Expects an array of single-field objects shaped {id: fileContent}. An object with a second
     * field makes endObject throw, because the second field is never consumed.
     */
    private void restorePreferences(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String id = reader.nextName();
            String content = reader.nextString();
            // An entry whose id is invalid is still fully consumed, so parsing continues with the
            // next entry.
            if (isValidPreferenceId(id)) {
                ApplUtility.writeSharedPreferenceStringToFile(mContext, id, content);
            } else {
                Log.w(TAG, "Skipping preferences entry with invalid id");
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Accepts only a bare file name. "com.dg.gtd.android.lite_preferences" passes, while "../x"
     * fails on '/', "a\\b" fails on the backslash, and "." or ".." fail outright. The final
     * getName comparison refuses anything File would read as having a directory part.
     */
    private boolean isValidPreferenceId(String id) {
        return id != null && !id.isEmpty()
                && !".".equals(id) && !"..".equals(id)
                && id.indexOf('/') < 0 && id.indexOf('\\') < 0
                && id.indexOf('\0') < 0
                && id.equals(new File(id).getName());
    }

    /**
     * The switch falls back to the string resource parsed as a boolean when the preference is
     * unset.
     */
    private void doBackupPurging(SharedPreferences sp) {
        // Backup-purging, when switched on: remove old backup files beyond the configured stack size.
        if (!sp.getBoolean(mContext.getString(R.string.key_pref_backup_purging),
                Boolean.valueOf(mContext.getString(R.string.def_pref_backup_purging)))) {
            return;
        }
        // The default stack size is parsed from a string resource, so a non-numeric resource would
        // throw NumberFormatException.
        int backupStackSize = sp.getInt(
                mContext.getString(R.string.key_pref_backup_purging_stack_size),
                Integer.parseInt(mContext.getString(R.string.def_pref_backup_purging_stack_size)));

        purgeOldFiles(mContext, sp, storageHelper, backupStackSize);
    }

    private void purgeOldFiles(Context context, SharedPreferences sp, StorageHelper storageHelper, int backupStackSize) {
        List<DocumentFile> files;
        Uri userFolder = storageHelper.getBackupFolderUri("com.dg.gtd.android.lite_preferences");
        files = storageHelper.getFileListFromUri(userFolder);
        // No folder listing or an empty folder means nothing to purge.
        if (files == null || files.isEmpty()) {
            return;
        }

        // Sorted oldest first by lastModified, so the files to delete sit at the start of the
        // list.
        List<DocumentFile> backupList = files.stream()
                .filter(this::isBackupFile)
                .sorted(Comparator.comparingLong(DocumentFile::lastModified))
                .collect(Collectors.toList());

        // For example, 7 backups and a stack size of 5 give a loop over i = 0 and 1, which deletes
        // the two oldest and keeps the five newest; a stack size of 0 deletes every backup.
        if (backupList.size() > backupStackSize) { // purging is active
            for (int i = 0; i < backupList.size() - backupStackSize; i++) {
                DocumentFile file = backupList.get(i);
                String name = file.getName();
                // A failed delete is only logged, and the loop carries on with the next file.
                boolean isDeleted = file.delete();
                Log.d(TAG, name + " deleted: " + isDeleted);
            }
        }
    }

    /**
     * Matches names made by backup(): a "GTD_" prefix plus either a ".json.zip" suffix or
     * ".json.zip.enc" anywhere in the name. Other files in the folder are never purged.
     */
    private boolean isBackupFile(DocumentFile file) {
        return (Objects.requireNonNull(file.getName()).startsWith("GTD_")
                && (file.getName().endsWith(".json.zip")
                || file.getName().contains(".json.zip.enc")));
    }
}
