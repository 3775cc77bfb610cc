// Stand-in for the "kankan.wheel" Android wheel widget library (not served by any registry here).
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items a wheel shows, as text.
 */
public abstract class AbstractWheelTextAdapter {

	protected final Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);
}
