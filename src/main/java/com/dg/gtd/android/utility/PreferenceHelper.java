/*
 * Reads the app's named preferences file and a per-widget font size stored in it, falling back to
 * a default held in string resources.
 */
package com.dg.gtd.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.lite.R;

public class PreferenceHelper {
	
	public static SharedPreferences getSharedPreferences(Context context) {
		return PrefsHelper.getSettings(context, "com.dg.gtd.android.lite_preferences");
	}
	
	public static int getWidgetFontSize(Context context, int widgetId) {
		final String defFontSize = context.getString(R.string.def_pref_widget_font_size);
		// The default comes from a string resource, so it must hold a plain integer or parseInt
		// throws.
		final int tmpDefValue = Integer.parseInt(defFontSize);
		final String preferenceKeyFontSize = context.getString(R.string.key_widget_font_size);
		final SharedPreferences preferences =
				context.getSharedPreferences("com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
		
		int returnValue = tmpDefValue;
		
		try {
			// The key is the font size key with the widget id appended, so each widget has its own
			// entry. A stored value that is not an int throws ClassCastException, and the parsed
			// default is kept.
			returnValue = preferences.getInt(preferenceKeyFontSize + widgetId, tmpDefValue);
		} catch(ClassCastException cce) {
            /* eat it */
		}
		
		return returnValue;
	}
}
