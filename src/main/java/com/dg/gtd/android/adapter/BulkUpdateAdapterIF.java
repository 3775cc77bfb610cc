/*
 * Contract for adapters that switch bulk-update mode on and off.
 */
package com.dg.gtd.android.adapter;

public interface BulkUpdateAdapterIF {
	public void enableBulkUpdate();
	public void disableBulkUpdate();
}
