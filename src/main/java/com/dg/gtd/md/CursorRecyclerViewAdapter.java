package com.dg.gtd.md;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row. Subclasses bind a row in
 * onBindViewHolder(holder, cursor), with the cursor already moved to that row. A requery of the
 * cursor redraws the list.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	protected Context mContext;

	private Cursor mCursor;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetChanged();
		}
	};

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		if (mCursor != null) {
			mCursor.registerDataSetObserver(mObserver);
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	/**
	 * Returns the shared cursor moved to the position, or null when there is no such row.
	 */
	public Object getItem(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor;
		}
		return null;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		mCursor.moveToPosition(position);
		onBindViewHolder(holder, mCursor);
	}

	public abstract void onBindViewHolder(VH holder, Cursor cursor);
}
