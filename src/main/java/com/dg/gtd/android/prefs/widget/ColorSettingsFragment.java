/*
 * Builds the widget color settings screen in code: the screen itself comes from the XML resource
 * returned by getPreferenceXml, and createColorPrefScreen then appends eight color-picker
 * preferences to it. Each picker stores its chosen color under a fixed key in the preferences file
 * named by getPreferenceFilename, with no widget id in the key, so the colors apply alike to every
 * widget. Defaults come from color resources, so a key that was never set reads back as the
 * resource color.
 */
package com.dg.gtd.android.prefs.widget;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.AbstractSettingsFragment;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

public class ColorSettingsFragment extends AbstractSettingsFragment {

  @Override
  protected String getPreferenceFilename() {
    // The other widget settings fragments return the same file name, so they all read and write
    // one SharedPreferences file.
    return "com.dg.gtd.android.lite_preferences";
  }

  @Override
  protected void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
    createColorPrefScreen();
  }

  private void createColorPrefScreen() {
    // The key must name a PreferenceScreen inside the XML from getPreferenceXml; findPreference
    // returns null otherwise, and every addPreference call below needs that screen.
    PreferenceScreen prefScreen = findPreference(getString(R.string.key_pref_widget_colors));

    // Built with no attribute set, so key, title and default are all set in code; the same four
    // steps repeat for each of the eight colors.
    ColorPreferenceCompat taskTitleColor = new ColorPreferenceCompat(getContext(), null);
    taskTitleColor.setKey(getString(R.string.key_widget_colors_task_title));
    taskTitleColor.setTitle(R.string.widget_colors_task_title);
    // The default is the resolved ARGB int of the color resource, which is the type the picker
    // stores.
    taskTitleColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_task_title));
    prefScreen.addPreference(taskTitleColor);

    ColorPreferenceCompat diffOverdueColor = new ColorPreferenceCompat(getContext(), null);
    diffOverdueColor.setKey(getString(R.string.key_widget_colors_overdue));
    diffOverdueColor.setTitle(R.string.widget_colors_overdue);
    diffOverdueColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_overdue));
    prefScreen.addPreference(diffOverdueColor);

    ColorPreferenceCompat diffTodayColor = new ColorPreferenceCompat(getContext(), null);
    diffTodayColor.setKey(getString(R.string.key_widget_colors_today));
    diffTodayColor.setTitle(R.string.widget_colors_today);
    diffTodayColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_today));
    prefScreen.addPreference(diffTodayColor);

    ColorPreferenceCompat diffTomorrowColor = new ColorPreferenceCompat(getContext(), null);
    diffTomorrowColor.setKey(getString(R.string.key_widget_colors_tomorrow));
    diffTomorrowColor.setTitle(R.string.widget_colors_tomorrow);
    diffTomorrowColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_tomorrow));
    prefScreen.addPreference(diffTomorrowColor);

    ColorPreferenceCompat diff7DaysColor = new ColorPreferenceCompat(getContext(), null);
    diff7DaysColor.setKey(getString(R.string.key_widget_colors_7days));
    diff7DaysColor.setTitle(R.string.widget_colors_7days);
    diff7DaysColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_7days));
    prefScreen.addPreference(diff7DaysColor);

    ColorPreferenceCompat diff14DaysColor = new ColorPreferenceCompat(getContext(), null);
    diff14DaysColor.setKey(getString(R.string.key_widget_colors_14days));
    diff14DaysColor.setTitle(R.string.widget_colors_14days);
    diff14DaysColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_14days));
    prefScreen.addPreference(diff14DaysColor);

    ColorPreferenceCompat diffFutureColor = new ColorPreferenceCompat(getContext(), null);
    diffFutureColor.setKey(getString(R.string.key_widget_colors_future));
    diffFutureColor.setTitle(R.string.widget_colors_future);
    diffFutureColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_future));
    prefScreen.addPreference(diffFutureColor);

    ColorPreferenceCompat nextActionDescriptionColor = new ColorPreferenceCompat(getContext(), null);
    nextActionDescriptionColor.setKey(getString(R.string.key_widget_colors_next_action));
    nextActionDescriptionColor.setTitle(R.string.widget_colors_next_action);
    nextActionDescriptionColor.setDefaultValue(getContext().getResources().getColor(R.color.widget_colors_next_action));
    prefScreen.addPreference(nextActionDescriptionColor);

  }

  @Override
  protected int getPreferenceXml() {
    // Supplies the layout in which createColorPrefScreen looks up its screen by key.
    return R.xml.prefs_widget_colors;
  }
}
