package com.dg.gtd.android.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dg.android.common.UiHelper;
import com.dg.gtd.android.GtdApplication;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

/**
 * The app's settings screen. It starts on MainSettingsFragment and opens each nested settings
 * screen that a preference names. Leaving returns RESULT_OK, so the caller reloads its settings.
 */
public class SettingsActivityCompat extends AppCompatActivity
  implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
  FragmentManager.OnBackStackChangedListener {

  private static final String TITLE_TAG = "settingsActivityTitle";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so the views inflated there use it.
    super.setTheme(GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark : R.style.DGThemeLight);
    super.onCreate(savedInstanceState);

    UiHelper.applyEdgeToEdge(this, android.R.id.content);

    getSupportFragmentManager().addOnBackStackChangedListener(this);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    if (savedInstanceState == null) {
      getSupportFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, new MainSettingsFragment())
        .commit();
      this.setTitle(R.string.menu_settings);
    } else {
      // After recreation the saved title is restored. setTitle ignores it if it is null or empty.
      this.setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
    }

    getOnBackPressedDispatcher().addCallback(this, callback);
  }

  @Override
  protected void attachBaseContext(Context base) {
    GtdApplication.setConfigLocale(base);
    super.attachBaseContext(base);
  }

  @Override
  public void setTitle(CharSequence title) {
    // Null or empty titles are ignored, so the current action bar title stays.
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
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Home goes through the back dispatcher, so it leaves a nested screen the way back does.
      getOnBackPressedDispatcher().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackStackChanged() {
    // Update activity title to reflect the new top of the back stack; the main screen has none
    // of its own.
    AbstractSettingsFragment f = (AbstractSettingsFragment) getSupportFragmentManager()
      .findFragmentById(android.R.id.content);
    CharSequence title = f.getPreferenceScreen().getTitle();
    setTitle(title != null ? title : getString(R.string.menu_settings));
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    // Instantiate the new Fragment
    final Bundle args = pref.getExtras();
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

  private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      // Reports RESULT_OK, then disables itself and re-dispatches back so the default pop or
      // finish runs. The result stays set for the final finish.
      setResult(RESULT_OK);
      setEnabled(false);
      getOnBackPressedDispatcher().onBackPressed();
    }
  };
}
