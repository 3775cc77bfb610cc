package com.dg.gtd.md.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag for a row, e.g. when its drag handle is touched.
 */
public interface OnDragStartListener {

	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
