package com.dg.gtd.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;

import com.dg.gtd.android.GtdApplication;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

/**
 * Framework PreferenceActivity that gets the app's theme and an AppCompat action bar through an
 * AppCompatDelegate, which is told of each lifecycle step it needs.
 */
@SuppressWarnings("deprecation")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the delegate and the framework inflate anything.
		super.setTheme(GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark : R.style.DGThemeLight);
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context base) {
		GtdApplication.setConfigLocale(base);
		super.attachBaseContext(base);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// PreferenceActivity sets its list layout here; the delegate puts it under the action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}
}
