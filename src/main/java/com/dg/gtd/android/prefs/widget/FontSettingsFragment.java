/*
 * Settings fragment tied to the shared widget preferences file; its creation hook calls
 * createFontPrefScreen, which adds no preferences.
 */
package com.dg.gtd.android.prefs.widget;

import android.os.Bundle;

import com.dg.gtd.android.prefs.AbstractSettingsFragment;

public class FontSettingsFragment extends AbstractSettingsFragment {

  @Override
  protected String getPreferenceFilename() {
    return "com.dg.gtd.android.lite_preferences";
  }

  @Override
  protected void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
    createFontPrefScreen();
  }

  private void createFontPrefScreen() {
  }

  @Override
  protected int getPreferenceXml() {
    return 0;
  }

}
