/*
 * Constant names for the Dropbox credential, access token and account name keys.
 */
package com.dg.cloud.dropbox;

public enum DropboxPrefKeys {
    dropbox_credentials, dropbox_access_token, dropbox_account_name
}
