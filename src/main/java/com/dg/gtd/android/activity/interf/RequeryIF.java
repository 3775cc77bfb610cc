/*
 * Declares a single no-argument requery callback for implementers to provide.
 */
package com.dg.gtd.android.activity.interf;

public interface RequeryIF {
	void requery();
}
