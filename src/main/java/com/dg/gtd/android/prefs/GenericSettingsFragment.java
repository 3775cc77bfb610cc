/*
 * One fragment class serves three preference screens, choosing the XML resource from the
 * "header_key" fragment argument. Beyond what the superclass does, it adds no setup and no
 * handling of changes.
 */
package com.dg.gtd.android.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.dg.gtd.android.lite.R;

public class GenericSettingsFragment extends AbstractSettingsFragment {

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    protected int getPreferenceXml() {
        // The arguments must be present and carry "header_key"; a missing or unknown key ends at
        // the exception below.
        String key = getArguments().getString("header_key");

        if (getString(R.string.key_pref_search_settings).equals(key)) {
            return R.xml.prefs_search;
        } else if (getString(R.string.key_pref_pure_widget).equals(key)) {
            return R.xml.prefs_pure_widget;
        } else if (getString(R.string.key_pref_experimental).equals(key)) {
            return R.xml.prefs_experimental;
        }

        throw new IllegalArgumentException("Unknown header key: " + key);
    }

    @Override
    public void onCreateSettingsFragment(Bundle b, String rootKey) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only delegates, because these screens have no summaries to keep current.
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }
}
