// Stand-in for the Dropbox sign-in page that the SDK's AuthActivity opens in a browser (no browser or Dropbox server here).
package com.dg.cloud.dropbox.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxPKCEManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;

/**
 * Signs in to the local stand-in service (LocalDropboxRequestor) with OAuth2 PKCE: the folder's
 * owner approves at once, the code is exchanged for a token at the service's oauth2/token, and
 * the result is left where AuthActivity leaves it, so Auth.getDbxCredential() reads it when the
 * calling screen resumes. Shows nothing and finishes at once.
 */
public class LocalDropboxSignInActivity extends Activity {

	private static final String TAG = LocalDropboxSignInActivity.class.getSimpleName();
	private static String sAppKey;
	private static DbxRequestConfig sRequestConfig;

	/**
	 * Same arguments as Auth.startOAuth2PKCE; the request config must carry the stand-in requestor.
	 */
	public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig) {
		sAppKey = appKey;
		sRequestConfig = requestConfig;
		context.startActivity(new Intent(context, LocalDropboxSignInActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AuthActivity.result = null;
		DbxPKCEManager pkceManager = new DbxPKCEManager();
		try {
			DbxAuthFinish authFinish = pkceManager.makeTokenRequest(sRequestConfig,
					LocalDropboxRequestor.authorize(pkceManager.getCodeChallenge()), sAppKey, null, DbxHost.DEFAULT);
			AuthActivity.result = new Intent()
					.putExtra("ACCESS_TOKEN", authFinish.getAccessToken())
					.putExtra("ACCESS_SECRET", authFinish.getAccessToken())
					.putExtra("REFRESH_TOKEN", authFinish.getRefreshToken())
					.putExtra("EXPIRES_AT", authFinish.getExpiresAt().longValue())
					.putExtra("UID", authFinish.getUserId())
					.putExtra("CONSUMER_KEY", sAppKey)
					.putExtra("SCOPE", authFinish.getScope());
		} catch (DbxException e) {
			Log.e(TAG, "Local sign-in failed", e);
		}
		finish();
	}
}
