/*
 * Persists a serialized credential and an account name in a private shared-preferences file and
 * reads them back. The credential is written as a string by the SDK writer and parsed by its
 * reader. A read that fails to parse wipes the stored entries, so a damaged value leaves the app
 * signed out. Both authentication checks rest on that read, so each check parses the stored string
 * again.
 */
package com.dg.cloud.dropbox.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dg.cloud.dropbox.DropboxPrefKeys;
import com.dropbox.core.oauth.DbxCredential;

public class DropboxCredentialUtil {
    public static final String DROPBOX_PREF_FILE_NAME = "dropbox_prefs_v2";
    private static final String TAG = DropboxCredentialUtil.class.getSimpleName();
    private final SharedPreferences sharedPreferences;

    public DropboxCredentialUtil(final Context context) {
        sharedPreferences = context.getSharedPreferences(DROPBOX_PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when parsing throws for any reason, after clearing the stored keys.
     */
    public DbxCredential readCredentialLocally() {
        String localCredential = sharedPreferences.getString(DropboxPrefKeys.dropbox_credentials.name(), null);

        Log.d(TAG, "Local Credential Value present in Shared Preferences: " + (localCredential != null));

        try {
            return DbxCredential.Reader.readFully(localCredential);
        } catch (Exception e) {
            Log.d(TAG, "Something went wrong parsing the credential, clearing it");

            // Just in case clear up anything locally as something got messed up locally
            removeCredentialLocally();

            return null;
        }
    }

    public void storeCredentialLocally(final DbxCredential credential) {
        String localCredentialStorage = DbxCredential.Writer.writeToString(credential);

        Log.d(TAG, "Storing credential in Shared Preferences");

        sharedPreferences.edit()
                .putString(DropboxPrefKeys.dropbox_credentials.name(), localCredentialStorage)
                .apply();
    }

    /**
     * Also drops the access-token and account-name keys, so no partial sign-in state survives;
     * apply() updates memory at once and writes to disk later.
     */
    public void removeCredentialLocally() {
        Log.d(TAG, "Clearing credential from Shared Preferences");

        sharedPreferences
                .edit()
                .remove(DropboxPrefKeys.dropbox_credentials.name())
                .remove(DropboxPrefKeys.dropbox_access_token.name())
                .remove(DropboxPrefKeys.dropbox_account_name.name())
                .apply();
    }

    /**
     * Each call parses the stored credential again and may clear it as a side effect.
     */
    public boolean isAuthenticated() {
        return readCredentialLocally() != null;
    }

    public boolean isNotAuthenticated() {
        return readCredentialLocally() == null;
    }

    /**
     * A null name is ignored, leaving any earlier name in place.
     */
    public void storeAccountName(final String name) {
        if (name != null) {
            sharedPreferences
                    .edit()
                    .putString(DropboxPrefKeys.dropbox_account_name.name(), name)
                    .apply();
        }
    }

    public String getAccountName() {
        return sharedPreferences.getString(DropboxPrefKeys.dropbox_account_name.name(), null);
    }
}
