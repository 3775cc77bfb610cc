/*
 * Adds one per-widget checkbox for the hotlist label to the screen defined by the hotlist icon
 * XML. The widget id comes from the hosting activity's intent and is appended to the key, so each
 * widget stores its own value in the shared file.
 */
package com.dg.gtd.android.prefs.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.AbstractSettingsFragment;

public class HotlistWidgetSettingsFragment extends AbstractSettingsFragment {

  private final static String TAG = HotlistWidgetSettingsFragment.class.getSimpleName();

  private int mAppWidgetId;

  @Override
  protected String getPreferenceFilename() {
    return "com.dg.gtd.android.lite_preferences";
  }

  @Override
  protected void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
    // Assumes the activity intent has extras, as it does once HotlistWidgetSettingsActivityCompat
    // has passed its widget id check.
    mAppWidgetId = getActivity().getIntent().getExtras().getInt(
      AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    createHeaderPrefScreen();
  }

  private void createHeaderPrefScreen() {
    PreferenceScreen prefScreen = findPreference(getString(R.string.key_pref_widget_hotlist_icon));

    CheckBoxPreference showLabel = new CheckBoxPreference(getContext());
    showLabel.setKey(getString(R.string.key_widget_hotlist_label) + mAppWidgetId);
    // Boolean.valueOf(String) treats only "true", ignoring case, as true.
    showLabel.setDefaultValue(Boolean.valueOf(getString(R.string.def_pref_widget_hotlist_label)));
    showLabel.setTitle(R.string.widget_hotlist_label);
    prefScreen.addPreference(showLabel);
  }

  @Override
  protected int getPreferenceXml() {
    return R.xml.prefs_widget_hotlist_icon;
  }

}
