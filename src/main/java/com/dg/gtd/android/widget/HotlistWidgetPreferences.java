/*
 * Configuration screen shown when a hotlist widget is placed. It reads the widget id from the
 * launching intent and builds a single-checkbox preference screen whose key is suffixed with that
 * id. It reports success only when the user leaves with back, and at that point it also broadcasts
 * a widget update.
 */
package com.dg.gtd.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;

public class HotlistWidgetPreferences extends AppCompatPreferenceActivity {
    static final String TAG = HotlistWidgetPreferences.class.getSimpleName();
    private SharedPreferences mPreferences;
    /**
     * Stays INVALID when the intent has no extras or the extras lack the widget id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Set the result to CANCELED.  The widget placement is cancelled unless
        // the user leaves through the back button.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        setPreferenceScreen(createPreferenceHierarchy());
        mPreferences = getPreferenceScreen().getSharedPreferences();
    }

    @Override
    public void onBackPressed() {
        Intent resultValue = new Intent();
        // The widget id is echoed back in the result, alongside RESULT_OK, as the widget host
        // expects from a configuration activity.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        IntentUtils.sendBroadcastWidgetUpdate(this);
        super.onBackPressed();
    }

    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        {
            CheckBoxPreference preference = new CheckBoxPreference(this);
            // Suffixing the key with the widget id stores a separate setting per widget instance.
            // For example, widget 42 gets the key string followed by "42".
            preference.setKey(getString(R.string.key_widget_hotlist_label) + mAppWidgetId);
            // Boolean.valueOf yields true only for "true", ignoring case. Any other resource text
            // makes the default false.
            preference.setDefaultValue(Boolean.valueOf(getString(R.string.def_pref_widget_hotlist_label)));
            preference.setTitle(R.string.widget_hotlist_label);
            root.addPreference(preference);
        }
        return root;
    }
}
