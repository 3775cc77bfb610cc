/*
 * Supplies the seven weekday header cells for the calendar picker. Labels are fetched once in the
 * constructor, ordered by the Monday-first flag. getView reuses a recycled cell when one is given,
 * sets the label for its position and gives weekend positions a theme-specific background.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

/**
 * Calendar weekday header adapter
 * 
 *
 */
public class CalendarWeekdaysAdapter extends BaseAdapter {

	static final String TAG = "CalendarWeekdaysAdapter";

	private LayoutInflater  mInflater;
	private boolean         mMondayFirst;
	private String[]        mWeekdays;

	private Context         mContext;

	public CalendarWeekdaysAdapter(Context context, boolean mondayFirst) {

		mContext = context;
		
		// Pointer to the layout inflater
		mInflater = LayoutInflater.from(context);

		mMondayFirst = mondayFirst;
		
		// Fetched once using the configuration locale; getView indexes it by positions 0 to 6, so
		// it needs at least seven entries.
		mWeekdays = DateHelper.getWeekDays(mMondayFirst, context.getResources().getConfiguration().locale, true);
		
	}

	/**
	 * One cell per weekday, independent of any data.
	 */
	public int getCount() {
		return 7;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflate a new weekday if necessary
		TextView weekday;
		// Inflates only when the grid supplies no recycled cell.
		if(convertView == null) {
			weekday = (TextView) mInflater.inflate(R.layout.calendar_weekdays, parent, false);
		} else {
			weekday = (TextView) convertView;
		}

		
		// Weekend representation
		if(mMondayFirst) {
			// With Monday first, positions 5 and 6 are Saturday and Sunday.
			if(position > 4) {
				// Calendar colors / dark mode
				if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
					weekday.setBackgroundResource(R.drawable.calendar_picker_weekend_dark);
				} else {
					weekday.setBackgroundResource(R.drawable.calendar_picker_weekend);
				}
			}
		} else {
			// With Sunday first, position 0 is Sunday and 6 is Saturday.
			if(position == 0 || position == 6) {
				// Calendar colors / dark mode
				if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
					weekday.setBackgroundResource(R.drawable.calendar_picker_weekend_dark);
				} else {
					weekday.setBackgroundResource(R.drawable.calendar_picker_weekend);
				}
			}
		}
				
		// Set day text
		weekday.setText(mWeekdays[position]);
		
		return weekday;
	}
}
