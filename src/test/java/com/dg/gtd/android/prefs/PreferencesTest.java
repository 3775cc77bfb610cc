/*
 * Walks the settings UI of SettingsActivityCompat, treating the fragment in android.R.id.content
 * as the current screen. Sub-screens are opened through the activity's onPreferenceStartFragment,
 * as a tap would. The helpers gather every preference that names a fragment, depth first through
 * nested groups, so a test can find the entry for a given screen class. The tests check that each
 * sub-screen opens and goes back, that the hot days picker changes the hot task count and sends
 * the widget update broadcast, and that the dark theme makes a resumed Dashboard finish and start
 * again.
 */
package com.dg.gtd.android.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.dg.gtd.android.AppTestCase;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.activity.GtdPreference;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PreferencesTest extends AppTestCase {
	/**
	 * Started anew before every test, so each test begins on the main settings screen.
	 */
	private SettingsActivityCompat settings;

	@Before
	public void setUp() {
		settings = start(SettingsActivityCompat.class);
	}

	private PreferenceFragmentCompat shown() {
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps a preference of the main screen that leads to a sub-screen, as the user does. */
	private PreferenceFragmentCompat open(Preference pref) {
		// The shown fragment is read again after idle(), so the result is the screen now in place
		// rather than the main one.
		settings.onPreferenceStartFragment(shown(), pref);
		idle();
		return shown();
	}

	private static void collect(PreferenceGroup g, List<Preference> out) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			// A preference counts as a screen entry when it names a fragment, and groups are
			// searched too, so entries inside categories are found.
			if (p.getFragment() != null) out.add(p);
			if (p instanceof PreferenceGroup) collect((PreferenceGroup) p, out);
		}
	}

	/** The main screen's entry that leads to the given screen. */
	private Preference entry(Class<?> screen) {
		List<Preference> screens = new ArrayList<>();
		collect(shown().getPreferenceScreen(), screens);
		for (Preference p : screens) {
			// Matches on the full class name. When nothing matches, an AssertionError naming the
			// class fails the test.
			if (p.getFragment().equals(screen.getName())) return p;
		}
		throw new AssertionError("no entry for " + screen);
	}

	@Test
	public void everySettingsScreenOpens() {
		MainSettingsFragment main = (MainSettingsFragment) shown();
		List<Preference> screens = new ArrayList<>();
		collect(main.getPreferenceScreen(), screens);
		// Nine entries on the main screen, so adding or removing a sub-screen changes this count.
		assertEquals(9, screens.size());
		for (Preference p : screens) {
			PreferenceFragmentCompat f = open(p);
			assertEquals(p.getFragment(), f.getClass().getName());
			assertTrue(p.getFragment(), f.getPreferenceScreen().getPreferenceCount() > 0);
			// Popping back after each screen returns to the main screen, so the next open() starts
			// from there.
			settings.getSupportFragmentManager().popBackStackImmediate();
		}
		// Back on the main screen finishes the activity with RESULT_OK.
		settings.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// the older single-page screen opens too
		GtdPreference legacy = start(GtdPreference.class);
		assertNotNull(legacy.findPreference(ctx.getString(R.string.key_pref_hot_days)));
	}

	@Test
	public void hotlistDaysDecideWhichTasksAreHot() {
		// A task due five days after today's noon stays out of the hot list at first, as the count
		// of 0 shows. It counts once the setting is 7 days.
		task("In five days", false, t -> t.setDueDate(DateHelper.getTodayNoon().getTimeInMillis() + 5 * DateUtils.DAY_IN_MILLIS));
		assertEquals(0, (int) dao.getHotTaskCounter()[0]);

		PreferenceFragmentCompat hot = open(entry(HotlistSettingsFragment.class));
		hot.findPreference(ctx.getString(R.string.key_pref_hot_days)).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.dialog_number_picker)).setValue(7);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, (int) dao.getHotTaskCounter()[0]);
		// The preference title must show the new value.
		assertTrue(hot.findPreference(ctx.getString(R.string.key_pref_hot_days)).getTitle().toString().contains("7"));
		// the widgets are told to redraw
		List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
		// Only the last broadcast is checked, so the widget update must be the latest one sent.
		assertEquals("com.dg.intent.action.FORCE_WIDGET_UPDATE", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void themeChangeRestartsTheDashboard() {
		ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
		assertFalse(GuiHelper.isDarkTheme(ctx));

		PreferenceFragmentCompat general = open(entry(GeneralSettingsFragment.class));
		ListPreference theme = general.findPreference(ctx.getString(R.string.key_pref_theme));
		// Setting the value brings up a dialog whose OK button applies the theme.
		theme.setValue("dark");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(GuiHelper.isDarkTheme(ctx));
		// The Dashboard started before the change picks it up on resume, finishes, and starts a
		// fresh Dashboard.
		dashboard.pause().resume();
		assertTrue(dashboard.get().isFinishing());
		assertEquals(Dashboard.class.getName(),
				shadowOf(dashboard.get()).getNextStartedActivity().getComponent().getClassName());
	}

}
