/*
 * Holds one process-wide Dropbox client and the credential it was built from, both replaced
 * together under a shared lock by init. When that credential carries a refresh token and is close
 * to expiry, init starts a thread that refreshes the access token, saves the new credential to
 * preferences and records it as current. getClient throws until init has run once.
 */
package com.dg.cloud.dropbox.v2;

import android.content.Context;
import android.util.Log;

import com.dg.cloud.dropbox.api.DropboxCredentialUtil;
import com.dg.cloud.dropbox.local.LocalDropboxRequestor;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {
    private static final String TAG = DropboxClientFactory.class.getSimpleName();
    private static final Object sLock = new Object();
    private static DbxClientV2 sDbxClient;
    private static DbxCredential sDbxCredential;

    /**
     * Each call builds the client for the credential it is given, so a new sign-in reaches it.
     */
    public static void init(final Context context, final DbxCredential credential) {
        synchronized (sLock) {
            sDbxCredential = credential;
            // Callers must fetch the client again after init; results of earlier getClient calls
            // still refer to the old client.
            DbxRequestConfig requestConfig = LocalDropboxRequestor.use(DbxRequestConfig.newBuilder("gtd-vp-v2")).build();
            sDbxClient = new DbxClientV2(requestConfig, credential);

            if (needsRefreshAccessToken()) {
                Log.i(TAG, "Refresh access token needed");
                // The refresh thread captures this client and credential rather than reading the
                // static fields later.
                final DbxClientV2 client = sDbxClient;
                new Thread(() -> {
                    try {
                        DbxRefreshResult refreshResult = client.refreshAccessToken();

                        // Keeps the original refresh token and app key; only the access token and
                        // its expiry change.
                        DbxCredential updatedCredential = new DbxCredential(
                                refreshResult.getAccessToken(),
                                refreshResult.getExpiresAt(),
                                credential.getRefreshToken(),
                                credential.getAppKey()
                        );

                        synchronized (sLock) {
                            // Identity check: if init ran again with another credential in the
                            // meantime, the stale refresh result is dropped instead of overwriting
                            // the newer sign-in.
                            if (sDbxCredential != credential) {
                                return;
                            }
                            DropboxCredentialUtil dropboxCredentialUtil = new DropboxCredentialUtil(context);
                            dropboxCredentialUtil.storeCredentialLocally(updatedCredential);
                            sDbxCredential = updatedCredential;
                        }
                    } catch (DbxException e) {
                        Log.e(TAG, "Refresh access token failed", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Refresh access token failed", e);
                    }
                }).start();
            }
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    public static boolean canRefreshAccessToken() {
        return sDbxCredential.getRefreshToken() != null;
    }

    /**
     * True only when there is a refresh token and the SDK reports the credential as about to
     * expire.
     */
    public static boolean needsRefreshAccessToken() {
        return canRefreshAccessToken() && sDbxCredential.aboutToExpire();
    }
}
