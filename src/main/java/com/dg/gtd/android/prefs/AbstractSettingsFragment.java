/*
 * Base for settings screens backed by a named private preferences file. Subclasses supply the file
 * name, an optional XML resource and a setup hook. onCreatePreferences binds the preference
 * manager to that file, loads the XML, then runs the hook. While resumed, the fragment listens for
 * changes: some widget-related keys trigger a widget update broadcast, and every change requests a
 * backup.
 */
package com.dg.gtd.android.prefs;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.dg.android.common.UiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;

public abstract class AbstractSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    static String TAG = "AbstractSettingsFragment";

    protected SharedPreferences mPreferences;

    protected boolean restartFlag;

    protected boolean dirtyFlag;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Name and mode must be set before getSharedPreferences and before inflating XML;
        // otherwise the screen would bind to the default preferences file.
        getPreferenceManager().setSharedPreferencesName(getPreferenceFilename());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        mPreferences = getPreferenceManager().getSharedPreferences();

        int prefXml = getPreferenceXml();
        // A value of zero means no XML to load, leaving the screen to be built in the subclass
        // hook.
        if(prefXml != 0)
            setPreferencesFromResource(prefXml, rootKey);

        // The hook runs last, so it can rely on mPreferences and on any preferences already
        // inflated from XML.
        onCreateSettingsFragment(savedInstanceState, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistering in onPause, so changes are observed only
        // while the screen is resumed.
        mPreferences = getPreferenceScreen().getSharedPreferences();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these keys affect widget rendering, so only they send the update broadcast.
        if (key.equals(getString(R.string.key_pref_hot_days))
                || key.equals(getString(R.string.key_pref_hot_priority))
                || key.equals(getString(R.string.key_pref_hot_star))
                || key.equals(getString(R.string.key_pref_hot_nextaction))
                || key.equals(getString(R.string.key_pref_priority_layout_position))
                || key.equals(getString(R.string.key_pref_pure_widget_use_current_filter))
                || key.equals(getString(R.string.key_pref_pure_widget_use_hotlist_filter))
                || key.equals(getString(R.string.key_pref_widget_date_format))) {
            IntentUtils.sendBroadcastWidgetUpdate(getContext());
        }
        // Request a backup of the changed preferences
        BackupManager.dataChanged(getActivity().getPackageName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is painted with the theme's colorBackground so the preference list is not drawn
        // over a transparent background.
        view.setBackgroundColor(UiHelper.getThemeColor(getActivity(), android.R.attr.colorBackground));
    }
    protected abstract String getPreferenceFilename();

    protected abstract int getPreferenceXml();

    protected abstract void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey);
}
