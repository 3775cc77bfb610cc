/*
 * Fills the general settings screen: summaries for language and theme, and titles that show the
 * recently-added and recently-modified day counts. bindViews attaches number-picker dialogs (0 to
 * 100 days) that write those two counts. onSharedPreferenceChanged re-renders whichever text its
 * key affects. A language or theme change also shows a notice that cannot be dismissed without
 * pressing OK, and on OK the theme notice sends a content change on the restart URI. Every reader
 * and writer shares the one preference store, mPreferences.
 */
package com.dg.gtd.android.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.dg.android.common.Logger;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.provider.UiNotifyChangeProvider;

import java.util.Locale;
import java.util.StringTokenizer;

public class GeneralSettingsFragment extends AbstractSettingsFragment {

    @Override
    protected String getPreferenceFilename() {
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    protected int getPreferenceXml() {
        return R.xml.prefs_general;
    }

    @Override
    public void onCreateSettingsFragment(Bundle b, String rootKey) {
        setLanguage();
        setTheme();
        setRecentlyAdded();
        setRecentlyModified();
        bindViews();
    }

    private void setLanguage() {
        // An empty value means no language has been chosen, so the device locale string stands in,
        // for example "pt_BR".
        String lang_index = mPreferences.getString(getString(R.string.key_pref_language), "");
        if (lang_index.equals("")) {
            Locale locale = Locale.getDefault();
            lang_index = locale.toString();
        }

        String lang_val = "";
        String[] entries = getResources().getStringArray(R.array.pref_language_entries);
        String[] values = getResources().getStringArray(R.array.pref_language_values);
        // First pass looks for an exact match. The loop runs over entries.length, so values must
        // be at least as long as entries.
        for (int i = 0; i < entries.length; i++) {
            if (values[i].equals(lang_index)) {
                lang_val = entries[i];
                lang_index = values[i];
                break;
            }
        }
        // Second pass is used only when nothing matched and the locale has a region. It retries
        // with the language part alone, so "pt_BR" is tried as "pt".
        if ("".equals(lang_val) && lang_index.contains("_")) {
            StringTokenizer stringTokenizer = new StringTokenizer(lang_index, "_");
            String token = stringTokenizer.nextToken();
            for (int i = 0; i < entries.length; i++) {
                if (values[i].equals(token)) {
                    lang_val = entries[i];
                    lang_index = values[i];
                    break;
                }
            }
        }
        // Last pass falls back to the "en" entry; if values has no "en", the summary is left
        // empty.
        if ("".equals(lang_val)) {
            for (int i = 0; i < entries.length; i++) {
                if (values[i].equals("en")) {
                    lang_val = entries[i];
                    lang_index = values[i];
                    break;
                }
            }
        }
        Preference preference = findPreference(getString(R.string.key_pref_language));
        preference.setSummary(lang_val);
    }

    private void setTheme() {
        String theme = mPreferences.getString(getString(R.string.key_pref_theme),
                getString(R.string.def_pref_theme));
        // A stored theme found nowhere in the values array leaves the summary empty.
        String theme_val = "";
        String[] entries = getResources().getStringArray(R.array.pref_theme_entries);
        String[] values = getResources().getStringArray(R.array.pref_theme_values);
        for (int i = 0; i < entries.length; i++) {
            if (values[i].equals(theme)) {
                theme_val = entries[i];
                break;
            }
        }
        Preference preference = findPreference(getString(R.string.key_pref_theme));
        preference.setSummary(theme_val);
    }

    private void setRecentlyAdded() {
        Preference preference = findPreference(getString(R.string.key_pref_recently_added));
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.recently_added)).append(" (");
        builder.append(getString(R.string.lbl_days)).append("): ");
        // The default comes from a resource string through Integer.valueOf, so it must be numeric.
        // A stored 7 gives a title of the form "<recently added> (<days>): 7".
        builder.append(mPreferences.getInt(getString(R.string.key_pref_recently_added),
                Integer.valueOf(getString(R.string.def_pref_recently_changed))));
        preference.setTitle(builder.toString());
    }

    private void setRecentlyModified() {
        Preference preference = findPreference(getString(R.string.key_pref_recently_modified));
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.recently_modified)).append(" (");
        builder.append(getString(R.string.lbl_days)).append("): ");
        // Uses the same shared default resource as the recently-added title.
        builder.append(mPreferences.getInt(getString(R.string.key_pref_recently_modified),
                Integer.valueOf(getString(R.string.def_pref_recently_changed))));
        preference.setTitle(builder.toString());
    }

    /**
     * Two nearly identical listeners differ only in preference key and message. Each dialog allows
     * 0 to 100 days, so zero is a valid choice here, unlike the 1-minute minimum for missed calls.
     */
    private void bindViews() {
        Preference preference = findPreference(getString(R.string.key_pref_recently_added));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View vg = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                builder.setTitle(getString(R.string.lbl_days));
                builder.setMessage(getString(R.string.recently_added));
                builder.setView(vg);
                final NumberPicker numberPicker = vg.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(100);
                // Seeds the picker with the stored count, or the shared default, so the dialog
                // opens on the current setting.
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_recently_added),
                        Integer.parseInt(getString(R.string.def_pref_recently_changed))));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Logger.d(TAG, "onValueChange: " + newVal);
                    }
                });
                builder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        // Unlike the missed-call dialog, this handler does not rebuild the title;
                        // setRecentlyAdded runs from onSharedPreferenceChanged when the change for
                        // this key arrives.
                        mPreferences.edit().putInt(getString(R.string.key_pref_recently_added), numberPicker.getValue()).apply();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });

        preference = findPreference(getString(R.string.key_pref_recently_modified));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View vg = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                builder.setTitle(getString(R.string.lbl_days));
                builder.setMessage(getString(R.string.recently_modified));
                builder.setView(vg);
                final NumberPicker numberPicker = vg.findViewById(R.id.dialog_number_picker);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(100);
                numberPicker.setValue(mPreferences.getInt(getString(R.string.key_pref_recently_modified),
                        Integer.parseInt(getString(R.string.def_pref_recently_changed))));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Logger.d(TAG, "onValueChange: " + newVal);
                    }
                });
                builder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        // Likewise, setRecentlyModified refreshes the title through
                        // onSharedPreferenceChanged, not here.
                        mPreferences.edit().putInt(getString(R.string.key_pref_recently_modified), numberPicker.getValue()).apply();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The superclass handling runs before the key-specific updates below.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.equals(getString(R.string.key_pref_language))) {
            // The summary is refreshed first, so it already shows the new language behind the
            // notice.
            setLanguage();
            // setCancelable(false) means only the OK button closes this notice.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.msg_apply_language))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (key.equals(getString(R.string.key_pref_theme))) {
            setTheme();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.msg_apply_theme))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Observers registered on the restart URI receive this change.
                            // getActivity must still be non-null when OK is pressed.
                            getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (key.equals(getString(R.string.key_pref_recently_added))) {
            setRecentlyAdded();
        } else if (key.equals(getString(R.string.key_pref_recently_modified))) {
            setRecentlyModified();
        }
    }
}
