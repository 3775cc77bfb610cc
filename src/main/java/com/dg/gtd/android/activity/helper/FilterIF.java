package com.dg.gtd.android.activity.helper;

/**
 * Implemented by screens that must react when a filter is removed.
 */
public interface FilterIF {

	/**
	 * When a given filter is removed this method is called
	 */
	void onFilterRemoved();
}
