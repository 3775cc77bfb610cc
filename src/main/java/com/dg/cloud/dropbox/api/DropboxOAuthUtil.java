package com.dg.cloud.dropbox.api;

import android.app.Activity;

import com.dg.cloud.dropbox.local.LocalDropboxRequestor;
import com.dg.cloud.dropbox.local.LocalDropboxSignInActivity;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

/**
 * Starts the Dropbox OAuth2 PKCE sign-in and hands back the credential it returned.
 */
public class DropboxOAuthUtil {
    private final DropboxAppConfig dropboxAppConfig;
    private boolean isAwaitingResult;

    public DropboxOAuthUtil(final DropboxAppConfig dropboxAppConfig) {
        this.dropboxAppConfig = dropboxAppConfig;
    }

    public void startDropboxAuthorization2PKCE(final Activity activity) {
        DbxRequestConfig requestConfig = LocalDropboxRequestor.use(
                DbxRequestConfig.newBuilder(dropboxAppConfig.getClientIdentifier())).build();
        isAwaitingResult = true;
        if (LocalDropboxRequestor.isOn()) {
            // The local stand-in service has no sign-in page to open in a browser.
            LocalDropboxSignInActivity.startOAuth2PKCE(activity, dropboxAppConfig.getApiKey(), requestConfig);
        } else {
            Auth.startOAuth2PKCE(activity, dropboxAppConfig.getApiKey(), requestConfig);
        }
    }

    /**
     * The SDK keeps the last sign-in result, so it is read only once after a sign-in started here.
     * Returns null when none was started or it was cancelled.
     */
    public DbxCredential getSignInCredential() {
        if (!isAwaitingResult) {
            return null;
        }
        isAwaitingResult = false;
        return Auth.getDbxCredential();
    }
}
