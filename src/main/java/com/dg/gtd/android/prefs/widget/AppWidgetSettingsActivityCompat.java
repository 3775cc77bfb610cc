package com.dg.gtd.android.prefs.widget;

import androidx.fragment.app.Fragment;

/**
 * Settings of one task-list or list widget, opened by the widget's settings button or as its
 * configuration activity. It starts on AppWidgetSettingsFragment; the rest is as for the hotlist
 * widget.
 */
public class AppWidgetSettingsActivityCompat extends HotlistWidgetSettingsActivityCompat {

  @Override
  protected Fragment createSettingsFragment() {
    return new AppWidgetSettingsFragment();
  }
}
