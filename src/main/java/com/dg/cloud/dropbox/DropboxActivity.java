package com.dg.cloud.dropbox;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dg.cloud.dropbox.api.DropboxAppConfig;
import com.dg.cloud.dropbox.api.DropboxCredentialUtil;
import com.dg.cloud.dropbox.api.DropboxOAuthUtil;
import com.dropbox.core.oauth.DbxCredential;

/**
 * Base of the Dropbox screens. On resume it stores the credential a finished sign-in handed back,
 * then loads the data whenever a credential is stored.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    /**
     * Assigned by the subclass in its onCreate().
     */
    protected DropboxCredentialUtil dropboxCredentialUtil;
    protected DropboxOAuthUtil dropboxOAuthUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dropboxOAuthUtil = new DropboxOAuthUtil(new DropboxAppConfig(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        DbxCredential credential = dropboxOAuthUtil.getSignInCredential();
        if (credential != null) {
            dropboxCredentialUtil.storeCredentialLocally(credential);
        }
        if (dropboxCredentialUtil.isAuthenticated()) {
            loadData();
        }
    }

    protected abstract void loadData();
}
