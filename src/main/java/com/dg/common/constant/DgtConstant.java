package com.dg.common.constant;

/**
 * System wide constants
 *
 */
public interface DgtConstant {

    String LOG_DGT_DEBUG = "DGT DEBUG: ";

    String ON_POST_EXECUTE = "onPostExecute";

    /**
     * Used as a default tag delimiter in our tags storage format
     */
    String TAG_DELIM = "|\u00ac";

    String DAYS_DELIM = ", ";


    String DGT_META = "DGT_META";


    /**
     * File extension used for zip archives.
     */
    String ZIP_FILE_EXTENSION = ".zip";

    /**
     * Same value as JSON_EXTENSION, so files named with either constant get the same ".json"
     * suffix.
     */
    String FILE_EXTENSION = ".json";

    String ENC_FILE_EXTENSION = ".enc";

    /**
     * File extension used for items exported in JSON format.
     */
    String JSON_EXTENSION = ".json";

    /**
     * Name of the folder to store the temp files
     */
    String FOLDER_TEMP = "/TEMP/";

    /**
     * Name of the folder to store the backup folders
     */
    String FOLDER_BACKUP = "backup";
    /**
     * Slash-wrapped form of FOLDER_BACKUP, so it can go between path parts without adding
     * separators.
     */
    String FOLDER_BACKUP_WITH_SLASH = "/backup/";

    String REMOTE_BACKUP_FOLDER = "/backup/";

    /**
     * Name of the file to lock/un-lock sync process
     */
    String LOCK_FILE = "sync.locked";
    String SYNC_FILE_NAME = "GTD_SYNC";
    String PREFIX_SYNC_FILE_NAME = "GTD_SYNC_";
    /**
     * Prefix shared by SYNC_FILE_NAME and PREFIX_SYNC_FILE_NAME, so a match on "GTD_" also matches
     * sync files.
     */
    String START_FILE_NAME = "GTD_";


    /**
     * Android keeps a notification channel under its id once created, so changing an id makes a
     * new channel and drops the user's settings for the old one.
     */
    String CHANNEL_ID_SILENT_NOTIFICATION = "dgt_channel_silent_reminders";
    String CHANNEL_ID_BGROUND_ACTIVITIES = "my_channel_bg_activities";
    String CHANNEL_ID_ERROR_NOTIFICATION = "dgt.ERROR_CHANNEL_ID";
    String CHANNEL_ID_NOTIFICATION = "dgt_channel_reminders";
    String CHANNEL_ID_CLOUD_MESSAGING = "dgt.CLOUD_MESSAGING";
}
