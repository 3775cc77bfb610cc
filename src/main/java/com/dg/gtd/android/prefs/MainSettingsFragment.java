/*
 * Builds the main settings screen from R.xml.prefs_main and wires its action entries: resetting
 * help hints, showing the change log and composing a support e-mail. onCreateSettingsFragment
 * takes the SharedPreferences from the preference screen before setListeners, because the click
 * handlers read and edit them. The pure-widget option is disabled when no app can view a task item
 * URI.
 */
package com.dg.gtd.android.prefs;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.dg.android.common.IntentUtility;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;

public class MainSettingsFragment extends AbstractSettingsFragment {

    /**
     * Assigned in onCreateSettingsFragment from the preference screen. It is null until then, so
     * the handlers depend on that method having run first.
     */
    private SharedPreferences mPreferences;

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    public void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        disablePureWidgetSettings();
        setListeners();
    }

    private void disablePureWidgetSettings() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a probe intent: the task item content URI with id 0 appended. If IntentUtility
        // reports no handler for viewing it, the pure-widget preference is disabled. Otherwise it
        // keeps the state given in the XML.
        Uri uri = ContentUris.withAppendedId(IntentUtils.TASK_ITEM_CONTENT_URI, 0);
        intent.setData(uri);
        if (!IntentUtility.isIntentAvailable(getContext(), intent)) {
            findPreference(getString(R.string.key_pref_pure_widget)).setEnabled(false);
        }
    }

    private void setListeners() {
        //Reset notifications
        Preference prefResetNotifications = findPreference(getString(R.string.key_help_reset_notifications));
        prefResetNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Removing the three help keys makes them read as unset again. commit() writes
                // synchronously, so the write is finished before the toast confirms it.
                mPreferences.edit()
                    .remove(getString(R.string.key_help_slide_to_view_more_lists))
                    .remove(getString(R.string.key_help_slide_to_view_more_notebook_lists))
                    .remove(getString(R.string.key_help_slide_to_view_more_task_details))
                    .commit();
                Toast.makeText(getContext(), R.string.pref_help_reset_notifications, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Changelog
        Preference prefChangelog = findPreference(getString(R.string.key_pref_changelog));
        // The summary is the current-version label followed directly by the version name, with no
        // separator added here.
        prefChangelog.setSummary(getString(R.string.pref_current_version) + IntentUtility.getCurrentVersionName(getContext()));
        prefChangelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Welcome.showStartupChangeLog(getContext(), true);
                return true;
            }
        });

        // Contact me
        Preference prefContactme = findPreference(getString(R.string.key_pref_contactme));
        prefContactme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                int versionCode = IntentUtility.getCurrentVersion(getContext());
                String version = IntentUtility.getCurrentVersionName(getContext());
                // Gets the sync service from the CLOUDING_SERVICE key, or "none" when unset; it
                // ends the device line of the mail body.
                String clouding = mPreferences.getString("CLOUDING_SERVICE", "none");
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.dgtale_email)});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The body is a version line (name, then the numeric code in brackets), a blank
                // line, then SDK level, device, manufacturer, model and sync, and two trailing
                // newlines.
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Version: " + version + " (" + versionCode + ")\n" +
                                "\n" +
                                "SDK=" + Build.VERSION.SDK_INT + ", Device=" + Build.DEVICE + ", Manufacturer=" + Build.MANUFACTURER + ", Model=" + Build.MODEL + ", Sync=" + clouding + "\n\n");
                startActivity(Intent.createChooser(intent, "Send mail..."));
                return true;
            }
        });
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_main;
    }
}
