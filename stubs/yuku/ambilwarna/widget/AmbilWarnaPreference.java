// Stand-in for the "yuku.ambilwarna" colour picker library (not served by any registry here).
package yuku.ambilwarna.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A colour preference: a click asks for the colour as #AARRGGBB (or #RRGGBB) and stores it as an
 * int under the preference's key.
 */
public class AmbilWarnaPreference extends Preference {

	private int value;

	public AmbilWarnaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restoreValue) {
			persistInt(value);
		}
	}

	@Override
	protected void onClick() {
		final EditText input = new EditText(getContext());
		input.setText(String.format("#%08X", value));
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							int color = Color.parseColor(input.getText().toString().trim());
							if (callChangeListener(color)) {
								value = color;
								persistInt(color);
								notifyChanged();
							}
						} catch (IllegalArgumentException ignored) {
							// not a colour: the stored value stays
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
