/*
 * Hosts the hotlist widget configuration screens and returns the configured widget id to the
 * widget host. The activity starts with a canceled result and closes at once when no valid widget
 * id arrives. Otherwise it shows the fragment from createSettingsFragment and puts nested screens
 * named by preferences on the back stack. The action-bar title follows the top screen and is kept
 * across recreation through the saved state. The first back or up press sets an OK result that
 * carries the widget id and broadcasts a widget update before normal back handling runs.
 */
package com.dg.gtd.android.prefs.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dg.android.common.UiHelper;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.AbstractSettingsFragment;

public class HotlistWidgetSettingsActivityCompat extends AppCompatActivity
  implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
  FragmentManager.OnBackStackChangedListener {

  private static final String TITLE_TAG = "settingsActivityTitle";
  private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that the views created there use it.
    super.setTheme(GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark : R.style.DGThemeLight);
    super.onCreate(savedInstanceState);

    UiHelper.applyEdgeToEdge(this, android.R.id.content);

    // The result stays canceled until handleOnBackPressed replaces it with RESULT_OK, so the
    // finish() below reports a canceled configuration.
    setResult(RESULT_CANCELED);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      mAppWidgetId = extras.getInt(
        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // finish() only schedules the close, so onCreate returns here.
      finish();
      return;
    }

    getSupportFragmentManager().addOnBackStackChangedListener(this);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // On recreation the fragment manager restores the fragments itself, so only the title has to
    // be applied again.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, createSettingsFragment())
        .commit();
      this.setTitle(R.string.menu_settings);
    } else {
      this.setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
    }

    getOnBackPressedDispatcher().addCallback(this, callback);
  }

  /**
   * The first settings screen shown.
   */
  protected Fragment createSettingsFragment() {
    return new HotlistWidgetSettingsFragment();
  }

  @Override
  public void setTitle(CharSequence title) {
    if (title != null && title.length() > 0) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(title);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save current activity title so we can set it again after a configuration change
    if (getSupportActionBar() != null) {
      outState.putCharSequence(TITLE_TAG, getSupportActionBar().getTitle());
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    if (getSupportFragmentManager().popBackStackImmediate()) {
      return true;
    }
    return super.onSupportNavigateUp();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Sends the home button through the dispatcher so that the back callback runs first.
      getOnBackPressedDispatcher().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackStackChanged() {
    // Update activity title to reflect the new top of the back stack
    AbstractSettingsFragment f = (AbstractSettingsFragment)getSupportFragmentManager()
      .findFragmentById(android.R.id.content);
    setTitle(f.getPreferenceScreen().getTitle());
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    // Instantiate the new Fragment
    final Bundle args = pref.getExtras();
    // The fragment class comes from the preference's fragment attribute and gets the preference's
    // extras as arguments; the back-stack entry is named by the preference key.
    final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
      getClassLoader(),
      pref.getFragment());
    fragment.setArguments(args);
    // Replace the existing Fragment with the new Fragment
    getSupportFragmentManager().beginTransaction()
      .replace(android.R.id.content, fragment)
      .addToBackStack(pref.getKey())
      .commit();
    if (pref.getTitle() != null) {
      this.setTitle(pref.getTitle());
    }
    return true;
  }

  /**
   * Runs at most once, because it disables itself and then dispatches back again so the default
   * handling pops a nested screen or finishes the activity. Example: back on a nested screen sets
   * OK, broadcasts, then pops; the next back finishes without running this code.
   */
  private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
      setResult(RESULT_OK, resultValue);

      IntentUtils.sendBroadcastWidgetUpdate(HotlistWidgetSettingsActivityCompat.this);

      setEnabled(false);
      HotlistWidgetSettingsActivityCompat.this.getOnBackPressedDispatcher().onBackPressed();
    }
  };
}
