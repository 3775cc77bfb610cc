/*
 * Draws a row of small coloured dots, one per page, with the current page's dot in a different
 * colour and size. The host must call setNumPages before setCurrentPage, because the page count
 * starts at zero and every index is rejected until it is set. Sizes and margin are converted to
 * pixels once, at construction. Dot colours depend on whether the app theme is the dark style.
 */
package com.dg.gtd.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

public class PagerControlWithDots extends LinearLayout implements
		IPagerControl {
	private static final String TAG = PagerControlWithDots.class
			.getSimpleName();
	private static final int COLOR_LIGHT = -2104086;
	private static final int COLOR_DARK = -1;
	private static final int COLOR_LIGHT_DISABLED = -5786684;
	private static final int COLOR_DARK_DISABLED = 2011028957;
	/**
	 * Starts at -1 so that the first valid setCurrentPage, including page 0, differs from it and
	 * builds the dots.
	 */
	private int mCurrentPage = -1;
	private int mNumPages;
	private float density;

	private int selectedColor;
	private int unselectedColor;
	private int selectedSize = 7;
	private int unselectedSize = 7;
	private int margin = 2;

	public PagerControlWithDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDot();
	}

	private void initDot() {
		density = getResources().getDisplayMetrics().density;
		// Sizes are in density-independent units and are truncated to whole pixels; at density
		// 1.5, size 7 becomes 10 and margin 2 becomes 3.
		margin = (int) (margin * density);
		selectedSize = (int) (selectedSize * density);
		unselectedSize = (int) (unselectedSize * density);
		if (GuiHelper.getTheme(getContext()) == R.style.DGThemeDark) {
			selectedColor = COLOR_DARK;
			unselectedColor = COLOR_DARK_DISABLED;
		} else {
			selectedColor = COLOR_LIGHT;
			unselectedColor = COLOR_LIGHT_DISABLED;
		}
	}

	@Override
	public void setNumPages(int numPages) {
		if(numPages <= 0) {
			throw new IllegalArgumentException("numPages must be positive");
		}
		mNumPages = numPages;

	}

	@Override
	public int getNumPages() {
		return mNumPages;
	}

	@Override
	public void setCurrentPage(int currentPage) {
		if (currentPage < 0 || currentPage >= mNumPages) {
			throw new IllegalArgumentException("currentPage parameter out of bounds");
		}

		// On each change, all children are removed and mNumPages new dots are added; with 5 pages
		// and page 2, dots 0, 1, 3 and 4 use the unselected colour and size.
		if (mCurrentPage != currentPage) {
			mCurrentPage = currentPage;
			removeAllViews();
			for (int i = 0; i < mNumPages; i++) {
				if (i == mCurrentPage) {
					addView(createDot(selectedColor, selectedSize));
				} else {
					addView(createDot(unselectedColor, unselectedSize));
				}
			}
		}
	}

	private View createDot(int color, int size) {
		ListColor dot = new ListColor(getContext());
		LayoutParams layoutParams = new LayoutParams(size, size);
		// Margins are horizontal only, so adjacent dots sit 2 * margin apart.
		layoutParams.setMargins(margin, 0, margin, 0);
		dot.setLayoutParams(layoutParams);
		dot.setColor(color);
		return dot;
	}

	@Override
	public void setPosition(int position) {
	}

}
