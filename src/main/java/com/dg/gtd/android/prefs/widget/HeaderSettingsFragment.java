/*
 * Builds the per-widget header settings: whether a title is shown, its text, and which list
 * shortcuts appear. Every key is a resource string with the widget id appended, so each widget
 * instance keeps its own values in the shared file. createHeaderPrefScreen reads the id from the
 * hosting activity's intent, and no key may be built before that. Once the screen is filled,
 * setTitleString shows the stored title as a summary and setDependencies enables or disables the
 * six shortcut checkboxes from the stored show-title flag. Later changes reach the same methods
 * through the checkbox listener and onSharedPreferenceChanged.
 */
package com.dg.gtd.android.prefs.widget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dg.android.common.Logger;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.AbstractSettingsFragment;

public class HeaderSettingsFragment extends AbstractSettingsFragment {
  private final static String TAG = HeaderSettingsFragment.class.getSimpleName();
  /**
   * Appended to every key; it stays zero until createHeaderPrefScreen reads it.
   */
  private int mAppWidgetId;

  @Override
  protected String getPreferenceFilename() {
    return "com.dg.gtd.android.lite_preferences";
  }

  @Override
  protected void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
    // Must run first, because it sets mAppWidgetId and adds the preferences that setTitleString
    // and setDependencies look up by key.
    createHeaderPrefScreen();
    setTitleString();
    setDependencies();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Relies on onCreateSettingsFragment having already set mAppWidgetId and added both keyed
    // preferences. With the checkbox as its dependency, the title-string entry is disabled while
    // show-title is unchecked.
    Preference peRights = findPreference(getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId);
    peRights.setDependency(getString(R.string.key_pref_widget_header_title) + mAppWidgetId);
  }

  private void createHeaderPrefScreen() {
    PreferenceScreen prefScreen = findPreference(getString(R.string.key_pref_widget_header));
    // A missing widget id falls back to INVALID_APPWIDGET_ID, which then becomes the key suffix;
    // getExtras() must not be null here.
    mAppWidgetId = getActivity().getIntent().getExtras().getInt(
      AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    CheckBoxPreference showTitle = new CheckBoxPreference(getContext());
    showTitle.setKey(getString(R.string.key_pref_widget_header_title) + mAppWidgetId);
    showTitle.setTitle(R.string.widget_show_title);
    // The resource string is parsed as a boolean, so any text other than "true" (case ignored)
    // gives false.
    showTitle.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_title)));
    showTitle.setOnPreferenceChangeListener(onTitleChangeListener);
    prefScreen.addPreference(showTitle);

    // A plain Preference holds no value of its own; its text is written by the dialog in
    // onTitleStringClickListener and shown as the summary by setTitleString.
    Preference titleString = new Preference(getContext());
    titleString.setKey(getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId);
    titleString.setTitle(R.string.widget_def_title_string);
    titleString.setOnPreferenceClickListener(onTitleStringClickListener);
    prefScreen.addPreference(titleString);

    // The six checkboxes below follow one pattern and form the set that setEnabledDependent
    // toggles.
    CheckBoxPreference showDashboard = new CheckBoxPreference(getContext());
    showDashboard.setKey(getString(R.string.key_pref_widget_header_dashbaord) + mAppWidgetId);
    showDashboard.setTitle(R.string.dashboard);
    showDashboard.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_dashbaord)));
    prefScreen.addPreference(showDashboard);

    CheckBoxPreference showAllList = new CheckBoxPreference(getContext());
    showAllList.setKey(getString(R.string.key_pref_widget_header_all) + mAppWidgetId);
    showAllList.setTitle(R.string.ALL);
    showAllList.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_all)));
    prefScreen.addPreference(showAllList);

    CheckBoxPreference showHotlist = new CheckBoxPreference(getContext());
    showHotlist.setKey(getString(R.string.key_pref_widget_header_hotlist) + mAppWidgetId);
    showHotlist.setTitle(R.string.HOTLIST);
    showHotlist.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_hotlist)));
    prefScreen.addPreference(showHotlist);

    CheckBoxPreference showStarred = new CheckBoxPreference(getContext());
    showStarred.setKey(getString(R.string.key_pref_widget_header_starred) + mAppWidgetId);
    showStarred.setTitle(R.string.STARRED);
    showStarred.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_starred)));
    prefScreen.addPreference(showStarred);

    CheckBoxPreference showInbox = new CheckBoxPreference(getContext());
    showInbox.setKey(getString(R.string.key_pref_widget_header_inbox) + mAppWidgetId);
    showInbox.setTitle(R.string.INBOX);
    showInbox.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_inbox)));
    prefScreen.addPreference(showInbox);

    CheckBoxPreference showCompleted = new CheckBoxPreference(getContext());
    showCompleted.setKey(getString(R.string.key_pref_widget_header_completed) + mAppWidgetId);
    showCompleted.setTitle(R.string.COMPLETED);
    showCompleted.setDefaultValue(Boolean.parseBoolean(getString(R.string.def_pref_widget_header_completed)));
    prefScreen.addPreference(showCompleted);
  }

  /**
   * Keeps the shortcut checkboxes in step when the user flips show-title, and returning true lets
   * the new value be stored. Example: checking the box passes true, which disables all six
   * shortcuts.
   */
  private Preference.OnPreferenceChangeListener onTitleChangeListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      setEnabledDependent((Boolean) newValue);
      return true;
    }
  };

  private Preference.OnPreferenceClickListener onTitleStringClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // The edit dialog is prefilled with the stored title, or with empty text if none is stored.
      final EditText input = new EditText(getContext());
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      input.setText(mPreferences.getString(
        getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId, ""));
      new AlertDialog.Builder(getContext())
        .setTitle(getString(R.string.widget_def_title_string))
        .setView(input)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
            // Trims before saving, so "  Work " is stored as "Work" and blank input is stored as
            // an empty string, which setTitleString turns into no summary. commit() writes
            // synchronously, and the key it writes is the one onSharedPreferenceChanged watches.
            mPreferences.edit().putString(
              getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId,
              input.getText().toString().trim()
            ).commit();
            dialog.dismiss();
          }
        })
        .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create()
        .show();

      GuiHelper.showDialogSoftKb(input.getContext());

      // Returning true marks the click as handled.
      return true;
    }
  };

  private void setTitleString() {
    String titleString = mPreferences.getString(
      getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId, "");
    // An empty title clears the summary, so clearing the title removes a summary that is already
    // shown.
    if (titleString.length() > 0) {
      findPreference(getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId)
        .setSummary(titleString);
    } else {
      findPreference(getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId)
        .setSummary(null);
    }
  }

  /**
   * The flag is inverted: showing the title disables the six shortcut checkboxes, and hiding it
   * enables them. Each lookup uses the widget-suffixed key, so all six must already be on the
   * screen.
   */
  private void setEnabledDependent(boolean enabled) {
    findPreference(getString(R.string.key_pref_widget_header_dashbaord) + mAppWidgetId).setEnabled(!enabled);
    findPreference(getString(R.string.key_pref_widget_header_all) + mAppWidgetId).setEnabled(!enabled);
    findPreference(getString(R.string.key_pref_widget_header_hotlist) + mAppWidgetId).setEnabled(!enabled);
    findPreference(getString(R.string.key_pref_widget_header_starred) + mAppWidgetId).setEnabled(!enabled);
    findPreference(getString(R.string.key_pref_widget_header_inbox) + mAppWidgetId).setEnabled(!enabled);
    findPreference(getString(R.string.key_pref_widget_header_completed) + mAppWidgetId).setEnabled(!enabled);
  }

  /**
   * Applies the stored show-title flag once at creation, using the same resource default as the
   * checkbox, so the shortcut states are right before any change event.
   */
  private void setDependencies() {
    boolean showTitle = mPreferences.getBoolean(
      getString(R.string.key_pref_widget_header_title) + mAppWidgetId,
      Boolean.parseBoolean(getString(R.string.def_pref_widget_header_title)));

    setEnabledDependent(showTitle);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Logger.d(TAG, "onSharedPreferenceChanged");
    // Only this widget's title-string key refreshes the summary; other keys are ignored, including
    // other widgets' titles.
    if (key.equals(getString(R.string.key_pref_widget_header_title_string) + mAppWidgetId)) {
      setTitleString();
    }
  }

  @Override
  protected int getPreferenceXml() {
    return R.xml.prefs_widget_header;
  }


}
