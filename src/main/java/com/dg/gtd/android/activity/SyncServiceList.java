/*
 * Activity where the user picks a sync service. Selecting Toodledo first checks availability, then
 * starts an external activity by action name to authenticate. An OK result from that activity
 * stores the chosen service in preferences and opens SyncServiceSettings. When settings returns OK
 * without asking for a change, this screen finishes with OK and hands its launching intent back.
 * If a service is already stored and the launching intent does not ask to change it, settings
 * opens immediately on create, skipping the list.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.sync.UtilitySync;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.md.AbstractFragmentActivity;

public class SyncServiceList extends AbstractFragmentActivity {

    static final String TAG = "SyncServiceList";

    /**
     * Extra key read in two places: from the launching intent, to force the list to show, and from
     * the settings result, to keep the list open instead of finishing.
     */
    public static final String CHANGE_SERVICE = "change_service";
    /**
     * Request codes that onActivityResult dispatches on; 99 is kept apart from the service codes 1
     * to 3 so settings results never match a service case.
     */
    public static final int INTENT_SERVICE_DROPBOX_AUTHENTICATION = 2;
    public static final int INTENT_SERVICE_TOODLEDO_AUTHENTICATION = 1;
    public static final int INTENT_SERVICE_FTP_AUTHENTICATION = 3;
    private static final int INTENT_SERVICE_SETTINGS = 99;

    /**
     * Launching intent, kept so it can be passed back unchanged through setResult once settings
     * completes.
     */
    private Intent mIntent;
    private SharedPreferences mPreferences;

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_sync_service_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sync_services);

        setLogos();

        mIntent = getIntent();
        // Defaults to false, so a plain launch with a service already stored goes straight to
        // settings.
        boolean changeing = mIntent.getBooleanExtra(CHANGE_SERVICE, false);
        mPreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
        // show settings if clouding service is configured
        if (mPreferences.getString("CLOUDING_SERVICE", null) != null && !changeing) {
            startActivityForResult(new Intent(this, SyncServiceSettings.class), INTENT_SERVICE_SETTINGS);
        }

        View toodledoPress = findViewById(R.id.btn_toodledo);
        toodledoPress.setOnClickListener(onToodledoPress);
    }

    private void setLogos() {
        int themeMd = GuiHelper.getThemeMd(this);
        // Any theme other than the light one is treated as dark and gets the white logo.
        if (themeMd != R.style.DGThemeLight_NoActionBar) {
            ((ImageView) findViewById(R.id.dropbox_logo)).setImageResource(R.drawable.dropbox_white);
        } else {
            ((ImageView) findViewById(R.id.dropbox_logo)).setImageResource(R.drawable.dropbox_black);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the list on screen for another choice.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case INTENT_SERVICE_TOODLEDO_AUTHENTICATION:
                // The service is stored before settings opens, so settings already sees the new
                // CLOUDING_SERVICE value.
                changeSynchService(DgtIntent.CloudingService.Toodledo);
                startActivityForResult(new Intent(this, SyncServiceSettings.class), INTENT_SERVICE_SETTINGS);
                break;
            case INTENT_SERVICE_DROPBOX_AUTHENTICATION:
                changeSynchService(DgtIntent.CloudingService.Dropbox);
                startActivityForResult(new Intent(this, SyncServiceSettings.class), INTENT_SERVICE_SETTINGS);
                break;

            case INTENT_SERVICE_SETTINGS:
                // If settings returns true here, this activity stays open so a different service
                // can be picked; otherwise the flow is complete.
                boolean change = data.getBooleanExtra(CHANGE_SERVICE, false);
                if (!change) {
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        }
    }

    /**
     * The service is checked with isCloudingServiceAvailable first; authentication starts only if
     * that returns true.
     */
    private View.OnClickListener onToodledoPress = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (CloudingUtility.isCloudingServiceAvailable(SyncServiceList.this, DgtIntent.CloudingService.Toodledo, true, true)) {
                Intent intent = new Intent();
                // Implicit intent by action string, so whichever component handles this action
                // performs authentication and returns to request code 1.
                intent.setAction("com.dg.gtd.toodledo.MAIN");
                intent.putExtra("operation", DgtIntent.Operation.AUTHENTICATE.getOperationName());
                startActivityForResult(intent, INTENT_SERVICE_TOODLEDO_AUTHENTICATION);
            }
        }
    };
    @SuppressWarnings("unused")
    private View.OnClickListener onDropboxPress = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (CloudingUtility.isCloudingServiceAvailable(SyncServiceList.this, DgtIntent.CloudingService.Dropbox, true, true)) {
                onActivityResult(INTENT_SERVICE_DROPBOX_AUTHENTICATION, RESULT_OK, null);
            }
        }
    };
    @SuppressWarnings("unused")
    private View.OnClickListener onFtpPress = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (CloudingUtility.isCloudingServiceAvailable(SyncServiceList.this, DgtIntent.CloudingService.FTP, true, true)) {
                Intent intent = IntentUtils.getCloudingIntent(view.getContext(), DgtIntent.CloudingService.FTP);
                intent.putExtra("operation", DgtIntent.Operation.AUTHENTICATE.getOperationName());
                startActivityForResult(intent, INTENT_SERVICE_FTP_AUTHENTICATION);
            }
        }
    };

    /**
     * Reselecting the current service returns early and keeps its sync state. Example: with
     * "Dropbox" stored and Toodledo chosen, the names differ and the stored value is non-empty, so
     * sync dates are cleared or the old service unregistered, sync state is cleaned, and
     * "Toodledo" is stored. With nothing stored, the default "" skips only the unregister step.
     */
    private void changeSynchService(DgtIntent.CloudingService service) {
        SharedPreferences preferences = ApplUtility.getPreferences(this);
        String synchService = preferences.getString("CLOUDING_SERVICE", "");
        if (service.name().equals(synchService)) {
            return;
        }
        if (!TextUtils.isEmpty(synchService)) {
            Settings.clearLastSyncDatesOrUnregisterService(this, DgtIntent.Operation.UNREGISTER_SERVICE);
        }
        UtilitySync.cleanSyncService(this);
        // commit writes synchronously, so the new value is saved before settings starts.
        preferences.edit().putString("CLOUDING_SERVICE", service.name()).commit();
    }
}
