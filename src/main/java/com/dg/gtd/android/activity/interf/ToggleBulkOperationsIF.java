/*
 * Declares a callback that receives an int size through toggleBulkOperations.
 */
package com.dg.gtd.android.activity.interf;

public interface ToggleBulkOperationsIF {
	void toggleBulkOperations(final int size);
}
