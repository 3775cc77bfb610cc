/*
 * Draws a divider under each row of a vertical RecyclerView. getItemOffsets reserves a gap of the
 * drawable's height below every item, and onDraw paints the drawable into that gap across the
 * list's width inside its padding.
 */
package com.dg.gtd.md;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable under every row of a vertical list, as tall as its intrinsic height.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Drawable mDivider;

	public DividerItemDecoration(Drawable divider) {
		mDivider = divider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// A drawable with no intrinsic height reports -1, so max turns that into 0 and no gap is
		// left.
		outRect.set(0, 0, 0, Math.max(mDivider.getIntrinsicHeight(), 0));
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Adding translationY keeps the divider with a row while it animates. For example,
			// bottom 200 with a shift of 12.4 gives top 212.
			int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
					+ Math.round(child.getTranslationY());
			mDivider.setBounds(left, top, right, top + Math.max(mDivider.getIntrinsicHeight(), 0));
			mDivider.draw(c);
		}
	}
}
