// Stand-in for the "kankan.wheel" Android wheel widget library (not served by any registry here).
package kankan.wheel.widget;

/**
 * Told each time the wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
