/*
 * Shows each date and time preference's summary, and each date-format list's entries, as a fixed
 * sample moment (31 December of the current year at 17:00) rendered with the stored pattern. This
 * lets the user see the effect of a pattern rather than its raw text. onCreateSettingsFragment
 * sets up that sample calendar first, then fills every summary, then rewrites the list entries.
 * onSharedPreferenceChanged later re-renders only the summary whose key changed. Every summary and
 * entry method reads cal, so cal must be set before any of them runs.
 */
package com.dg.gtd.android.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.dg.gtd.android.lite.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateTimeSettingsFragment extends AbstractSettingsFragment {

    /**
     * Sample moment shared by all formatting in this class; it stays null until
     * onCreateSettingsFragment assigns it.
     */
    private Calendar cal;

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_date_time;
    }

    @Override
    public void onCreateSettingsFragment(Bundle savedInstanceState, String rootKey) {
        cal = Calendar.getInstance();
        // Day 31 and month 12 both take two digits and cannot be mistaken for each other, and hour
        // 17 shows plainly whether a pattern is 24-hour ("17") or 12-hour ("05" plus AM/PM).
        // Seconds and milliseconds keep the values from getInstance.
        cal.set(cal.get(Calendar.YEAR), Calendar.DECEMBER, 31, 17, 0);

        setTimeFormatSummary();
        setLongDateFormatSummary();
        setLongDateFormatSummary();
        setShortDateFormatSummary();
        setNotebookDateFormatSummary();
        setWidgetDateFormatSummary();
        setFirstDayOfWeeks();

        bindValues();
    }

    private void setTimeFormatSummary() {
        CheckBoxPreference checkBoxPreference = findPreference(getString(R.string.key_pref_time_format));
        // Checked selects the 24-hour pattern, giving "17:00"; unchecked gives "05:00" followed by
        // the AM/PM marker.
        checkBoxPreference.setSummary(DateFormat.format(checkBoxPreference.isChecked() ? "kk:mm" : "hh:mm aa", cal.getTimeInMillis()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Each key is compared with a resource string, so key must be non-null; keys not listed
        // get only the superclass handling.
        if (key.equals(getString(R.string.key_pref_time_format))) {
            setTimeFormatSummary();
        } else if (key.equals(getString(R.string.key_pref_long_date_format))) {
            setLongDateFormatSummary();
        } else if (key.equals(getString(R.string.key_pref_short_date_format))) {
            setShortDateFormatSummary();
        } else if (key.equals(getString(R.string.key_pref_notebook_date_format))) {
            setNotebookDateFormatSummary();
        } else if (key.equals(getString(R.string.key_pref_widget_date_format))) {
            setWidgetDateFormatSummary();
        } else if (key.equals(getString(R.string.key_pref_first_day_of_week))) {
            setFirstDayOfWeeks();
        }
    }

    private void setFirstDayOfWeeks() {
        ListPreference listPreference = findPreference(getString(R.string.key_pref_first_day_of_week));
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // getWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7), and slot 0 is empty.
        // The stored value must therefore be the text "1" to "7"; for example "2" gives Monday in
        // an English locale. A non-numeric or null value makes parseInt throw.
        listPreference.setSummary(weekdays[Integer.parseInt(listPreference.getValue())]);
    }

    private void setLongDateFormatSummary() {
        ListPreference listPreference = findPreference(getString(R.string.key_pref_long_date_format));
        // The summary is the stored pattern applied to the sample moment; for example "dd/MM/yyyy"
        // gives "31/12/" followed by the current year.
        listPreference.setSummary(DateFormat.format(listPreference.getValue(), cal.getTimeInMillis()));
    }

    private void setShortDateFormatSummary() {
        ListPreference listPreference = findPreference(getString(R.string.key_pref_short_date_format));
        listPreference.setSummary(DateFormat.format(listPreference.getValue(), cal.getTimeInMillis()));
    }

    private void setNotebookDateFormatSummary() {
        ListPreference listPreference = findPreference(getString(R.string.key_pref_notebook_date_format));
        listPreference.setSummary(DateFormat.format(listPreference.getValue(), cal.getTimeInMillis()));
    }

    private void setWidgetDateFormatSummary() {
        ListPreference listPreference = findPreference(getString(R.string.key_pref_widget_date_format));
        listPreference.setSummary(DateFormat.format(listPreference.getValue(), cal.getTimeInMillis()));
    }

    /**
     * Replaces each list's visible entries with the sample moment formatted by the matching
     * pattern from the value array, so entry i shows exactly what value i produces. The entries
     * keep the value array's order and count.
     */
    private void bindValues() {
        // Date in long format

        List<String> mLongDateFormat = Arrays.asList(getResources().getStringArray(R.array.opt_values_long_date_format));
        List<CharSequence> mLongDateEntries = new ArrayList<>();
        for (int i = 0; i < mLongDateFormat.size(); i++) {
            // Each pattern is rendered against the same sample moment as the summaries, so a
            // selected entry and the summary read alike.
            mLongDateEntries.add(DateFormat.format(mLongDateFormat.get(i), cal.getTimeInMillis()));
        }
        ListPreference mLongDateFormatPref = findPreference(getString(R.string.key_pref_long_date_format));
        mLongDateFormatPref.setEntries(mLongDateEntries.toArray(new CharSequence[]{}));

        // Date in short format

        List<String> mShortDateFormat = Arrays.asList(getResources().getStringArray(R.array.opt_values_short_date_format));
        List<CharSequence> mShortDateEntries = new ArrayList<>();
        for (int i = 0; i < mShortDateFormat.size(); i++) {
            mShortDateEntries.add(DateFormat.format(mShortDateFormat.get(i), cal.getTimeInMillis()));
        }
        ListPreference mShortDateFormatPref = findPreference(getString(R.string.key_pref_short_date_format));
        mShortDateFormatPref.setEntries(mShortDateEntries.toArray(new CharSequence[]{}));

        // Date in notebook format
        ListPreference mNotebookDateFormatPref = findPreference(getString(R.string.key_pref_notebook_date_format));
        // The notebook list reuses the short-format renderings, so its entry values must match the
        // short-format value array in count and order.
        mNotebookDateFormatPref.setEntries(mShortDateEntries.toArray(new CharSequence[]{}));

        // Date in widget format
        ListPreference mWidgetDateFormatPref = findPreference(getString(R.string.key_pref_widget_date_format));
        // The widget list reuses the short-format renderings too, under the same rule on its entry
        // values.
        mWidgetDateFormatPref.setEntries(mShortDateEntries.toArray(new CharSequence[]{}));
    }

}
