/*
 * Screen for linking or unlinking a Dropbox account. A login button starts the PKCE authorisation,
 * and an unlink button removes the stored credential. onResume switches between the signed-in view
 * (account fields shown, unlink enabled) and the signed-out view (login button only). loadData
 * fetches the account details into the text views and stores the display name. On back or Up, the
 * screen reports RESULT_OK only if a credential is stored.
 */
package com.dg.cloud.dropbox;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.dg.android.common.IntentUtility;
import com.dg.cloud.dropbox.api.DropboxCredentialUtil;
import com.dg.cloud.dropbox.v2.DropboxClientFactory;
import com.dg.cloud.dropbox.v2.GetCurrentAccountTask;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.users.FullAccount;

public class UserActivity extends DropboxActivity {

    /**
     * Back handler that records the result before letting the screen close.
     */
    private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // With no stored credential no result is set, so the caller sees the default cancelled
            // result.
            if (dropboxCredentialUtil.isAuthenticated()) {
                setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(), UserActivity.this));
            }
            // Disabling this callback before dispatching again lets the dispatcher fall through to
            // the default back handling; if it stayed enabled, the dispatch would come straight
            // back here.
            this.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.dropbox_authentication);

        setContentView(R.layout.activity_dropbox_login);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dropboxOAuthUtil.startDropboxAuthorization2PKCE(UserActivity.this);
            }
        });

        findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dropboxCredentialUtil.removeCredentialLocally();
                // onResume is called directly to redraw the screen in its signed-out state without
                // leaving the activity.
                onResume();
            }
        });
        // The click listeners, the back callback and onResume all read this field; they only run
        // after onCreate returns, so it is set before any of them use it.
        dropboxCredentialUtil = new DropboxCredentialUtil(this);

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only toggles visibility; the account text is filled in by loadData.
        if (dropboxCredentialUtil.isAuthenticated()) {
            findViewById(R.id.login_button).setVisibility(View.GONE);

            findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            findViewById(R.id.type_text).setVisibility(View.VISIBLE);

            findViewById(R.id.unlink_button).setEnabled(true);
        } else {
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);

            findViewById(R.id.email_text).setVisibility(View.GONE);
            findViewById(R.id.name_text).setVisibility(View.GONE);
            findViewById(R.id.type_text).setVisibility(View.GONE);

            findViewById(R.id.unlink_button).setEnabled(false);
        }
    }

    /**
     * Re-initialises the shared client from the stored credential, then fetches the account
     * asynchronously. On success it fills the three text views and stores the display name; on
     * failure it shows the message in a toast and in the email field.
     */
    @Override
    protected void loadData() {

        DbxCredential dbxCredential = this.dropboxCredentialUtil.readCredentialLocally();
        DropboxClientFactory.init(this, dbxCredential);

        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                ((TextView) findViewById(R.id.name_text)).setText(result.getName().getDisplayName());
                ((TextView) findViewById(R.id.type_text)).setText(result.getAccountType().name());

                UserActivity.this.dropboxCredentialUtil.storeAccountName(result.getName().getDisplayName());
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
                Toast.makeText(UserActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                ((TextView) findViewById(R.id.email_text)).setText(e.getLocalizedMessage());
            }
        }).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button goes through the back dispatcher, so it sets the same result as
        // the system back gesture.
        switch (item.getItemId()) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
