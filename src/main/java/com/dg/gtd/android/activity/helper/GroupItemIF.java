package com.dg.gtd.android.activity.helper;

import android.view.View;

/**
 * Provides the listener for deleting a group item.
 */
public interface GroupItemIF {

	/**
	 * Implementations return the listener attached to a group item's delete control.
	 */
	View.OnClickListener getOnDeletePress();
}
