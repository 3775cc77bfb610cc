package com.dg.gtd.md.helper;

/**
 * Adapter side of drag to reorder: SimpleItemTouchHelperCallback reports each move here.
 */
public interface ItemTouchHelperAdapter {

	/**
	 * A dragged row passed over another one. Returns true when the move was made.
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);

	/**
	 * The drag has ended and the row has settled, so the final order can be stored.
	 */
	void onInteractionOver();
}
