/*
 * Reads the app key from string resources once and derives a client identifier by prefixing "db-":
 * key "abc" gives "db-abc".
 */
package com.dg.cloud.dropbox.api;

import android.content.Context;

import com.dg.cloud.dropbox.R;

public class DropboxAppConfig {
    public final String apiKey;
    public final String clientIdentifier;

    public DropboxAppConfig(final Context context) {
        this.apiKey = context.getString(R.string.dropbox_app_key);
        this.clientIdentifier = "db-" + apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }
}
