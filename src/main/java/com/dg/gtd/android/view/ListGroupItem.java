/*
 * Builds one row of a grouped list by stacking several layout pieces into a LinearLayout, then
 * remembers the row's database id and view id. The getters later find the row under a given parent
 * by that view id and return one of its child views. Static factories return the 150 ms sliding
 * animations used when moving between views.
 */
package com.dg.gtd.android.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.gtd.android.activity.helper.GroupItemIF;
import com.dg.gtd.android.lite.R;

public class ListGroupItem {
	private long listDbId;
	private int selectorViewId;
	private static final long duration = 150L;
	public static final int KEY_SELECTOR_ID = 1;
	
	/**
	 * selectorViewId must be the id set on the inflated row, since every getter looks the row up
	 * by it.
	 */
	public ListGroupItem(long listDbId, int selectorViewId) {
		this.listDbId = listDbId;
		this.selectorViewId = selectorViewId;
	}
	
	public long getListDbId() {
		return listDbId;
	}
	
	public int getSelectorViewId() {
		return selectorViewId;
	}
	
	public LinearLayout getSelectorView(View groupParent) {
		final LinearLayout selectorView = (LinearLayout) groupParent.findViewById(selectorViewId);
		
		return selectorView; 
	}
	
	public ImageView getEditIconView(View groupParent) {
		// If the row is not under groupParent, findViewById returns null and the next call throws;
		// the cast throws if the child has another type.
		final View selectorView = groupParent.findViewById(selectorViewId);
		final ImageView returnValue = (ImageView) selectorView.findViewById(R.id.sel_edit_icon);

		return returnValue; 
	}
	
	public ListColor getIconView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final ListColor returnValue = (ListColor) selectorView.findViewById(R.id.sel_icon);

		return returnValue;
	}
	
	public TextView getLabelView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final TextView returnValue = (TextView) selectorView.findViewById(R.id.sel_label);

		return returnValue; 
	}
	
	public View getCounterView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final View returnValue = selectorView.findViewById(R.id.tagLayout);

		return returnValue; 
	}
	
	public TextView getDeleteButtonView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final TextView returnValue = (TextView) selectorView.findViewById(R.id.sel_delete);

		return returnValue; 
	}
	
	public View getChevronView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final View returnValue = selectorView.findViewById(R.id.sel_chevron);
		
		return returnValue; 
	}
	
	public View getCheckedView(View groupParent) {
		final View selectorView = groupParent.findViewById(selectorViewId);
		final View returnValue = selectorView.findViewById(R.id.sel_checked);
		
		return returnValue; 
	}
	
	/* Install the views inside a group list view */
	public static ListGroupItem inflateListGroupItem(Activity activity,
			String type,
			long dbId, 
			int parent, 
			int itemPosition, 
			int itemsCount, 
			boolean newItem) {
		LinearLayout groupListView = (LinearLayout) activity.findViewById(parent);
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		//Inflate layers which form list items
		int viewId0 = 0;
		boolean hasDivider = false;
		
		// The background piece depends on where the row sits. With 3 items, position 0 gets the
		// top piece, 1 the middle and 2 the bottom, and dividers follow rows 0 and 1. A lone item
		// uses the single piece and has no divider.
		if(itemsCount != 1) {
			if (itemPosition == 0) {
				viewId0 = R.layout.group_list_infl_0_top;
				hasDivider = true;
			} else if (itemPosition >= itemsCount-1) {
				viewId0 = R.layout.group_list_infl_0_bottom;
			} else {
				viewId0 = R.layout.group_list_infl_0_middle;
				hasDivider = true;
			}
		} else {
			viewId0 = R.layout.group_list_infl_0_single;
		}
		
		// Inflated without attaching so the layers can be stacked first; it is added to the group
		// explicitly below.
		LinearLayout infl0 = (LinearLayout) inflater.inflate(viewId0, groupListView, false);
		// Each later inflate with attachToRoot true appends to the row, so layer order follows
		// call order.
		inflater.inflate(R.layout.group_list_infl_1, infl0, true);
		if (type.equals("tag")) {
			inflater.inflate(R.layout.group_list_infl_2b, infl0, true);
		} else if (type.equals("goal")) {
			inflater.inflate(R.layout.group_list_infl_2c, infl0, true);
		} else {
			inflater.inflate(R.layout.group_list_infl_2, infl0, true);
		}
		
		inflater.inflate(R.layout.group_list_infl_3, infl0, true);
		inflater.inflate(R.layout.group_list_infl_4, infl0, true);

		// Context and tag rows get an extra layer before the final one.
		if(type.equals("context") || type.equals("tag"))  
			inflater.inflate(R.layout.group_list_infl_5b, infl0, true);

		inflater.inflate(R.layout.group_list_infl_5, infl0, true);
		
		if (newItem) {
			// A new-item row hides its color icon.
			infl0.findViewById(R.id.sel_icon).setVisibility(View.INVISIBLE);
		}

		// Added before the divider so the divider is placed right after this row.
		groupListView.addView(infl0);
		
		//Inflate divider
		if (hasDivider) {
			inflater.inflate(R.layout.group_list_infl_divider, groupListView, true);
		}
		
		// A new-item row gets a fixed id. Other rows use their position as id, and their delete
		// button carries the type and the activity's delete listener, so the activity must
		// implement GroupItemIF.
		if (newItem) {
			infl0.setId(R.id.addNewList);
		} else {
			infl0.setId(itemPosition);
			infl0.findViewById(R.id.sel_delete).setTag(type); 
			infl0.findViewById(R.id.sel_delete).setOnClickListener(
					((GroupItemIF)activity).getOnDeletePress());
		}
		
		// The database id is stored as the row's tag, boxed as a Long.
		infl0.setTag(dbId);

		// The returned item holds the id just set on the row, which its getters later use to find
		// it.
		return new ListGroupItem(dbId, infl0.getId());
	}
	
	public static Animation inFromRightAnimation() {

		// Offsets are fractions of the parent's width: +1.0 starts one full parent width to the
		// right and slides to 0 over 150 ms, speeding up as it goes.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;

	}
	
	public static Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outToLeft.setDuration(duration);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}
	
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
}
