package com.dg.gtd.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

import java.util.Calendar;

/**
 * Calendar grid adapter
 * 
 *
 */
public class CalendarAdapter extends BaseAdapter {

	static final String TAG = "CalendarAdapter";

	private LayoutInflater mInflater;
	private Calendar mSelMonth; // gets the selected month
	private Calendar mDueDate; // gets the current due date
	private Calendar mToday; // gets the current date
	private Calendar mIncrDate; // the increased date
	/**
	 * Number of grid cells, always a whole number of weeks (a multiple of 7).
	 */
	private int mDays;
	private boolean mMondayFirst;
	
	private Context mContext;
	public View selectedDay;

	/**
	 * dueTime is in epoch milliseconds. With 0 or less, the grid opens on the current month.
	 */
	public CalendarAdapter(Context context, long dueTime, boolean mondayFirst) {

		mContext = context;
		
		// Pointer to the layout inflater
		mInflater = LayoutInflater.from(context);

		// Assign due date
		mDueDate = DateHelper.getToday();
		// Assign selected month
		mSelMonth = DateHelper.getToday();
		// Assign today's date
		mToday    = DateHelper.getToday();

		// Assign due date
		mDueDate.setTimeInMillis(dueTime);
		
		// May be assigned when a due date is already set
		if(dueTime > 0) {
			
			// Assign the current selected month
			mSelMonth.setTimeInMillis(dueTime);
		}

		mMondayFirst = mondayFirst;

		// Force the grid to updated
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {

		Logger.d(TAG, "notifyDataSetChanged");
		
		// Increase to get the first day
		// Overwrite the increase date with the selected month date to have the correct month pointer
		// set day to 01
		Calendar day1 = DateHelper.getToday();
		day1.setTimeInMillis(mSelMonth.getTimeInMillis());
		day1.set(Calendar.DAY_OF_MONTH, 01);

		// Here is where we do the magic to set the first day to the first
		// monday or sunday to be displayed on the calendar
		// We always select the localized METHOD DAY CALENDAR.SUNDAY = 1, CALENDAR.MONDAY = 2
		int first_day_modifier;
		if(mMondayFirst) {
			first_day_modifier = Calendar.MONDAY;
		} else {
			first_day_modifier = Calendar.SUNDAY;
		}
		
		// Steps back from the 1st to the nearest week start. For example, if the 1st is a
		// Wednesday and weeks start on Monday, the grid begins two days earlier; if the 1st is
		// already a week start, no step is taken.
		while(day1.get(Calendar.DAY_OF_WEEK) != first_day_modifier) {
			day1.add(Calendar.DATE, -1);
		}
		

		// get the starting date
		mIncrDate = DateHelper.getToday();
		mIncrDate.setTimeInMillis(day1.getTimeInMillis());
		// clear all times

		mIncrDate.set(Calendar.HOUR_OF_DAY, 0);
		mIncrDate.set(Calendar.MINUTE, 0);
		mIncrDate.set(Calendar.SECOND, 0);
		mIncrDate.set(Calendar.MILLISECOND, 0);

		// get last day of month
		Calendar day_last = DateHelper.getToday();
		day_last.setTimeInMillis(mSelMonth.getTimeInMillis());
		day_last.set(Calendar.DAY_OF_MONTH, 01);
		// Add 1 month to the already set first day to get the last day
		day_last.add(Calendar.MONTH, 1);
		// Remove one day so we get the very last day
		day_last.add(Calendar.DATE, -1);

		// set all times from the day last to start of a day
		day_last.set(Calendar.HOUR_OF_DAY, 00);
		day_last.set(Calendar.MINUTE, 00);
		day_last.set(Calendar.SECOND, 00);
		day_last.set(Calendar.MILLISECOND, 00);

		mDays = 0;

		// calculate how many days will need to create on
		while (mIncrDate.before(day_last) || mIncrDate.compareTo(day_last) == 0) {
			mIncrDate.add(Calendar.DATE, 7);
			mDays += 7;
		}

		// Reset increase date to original value
		mIncrDate = DateHelper.getToday();
		mIncrDate.setTimeInMillis(day1.getTimeInMillis());

		super.notifyDataSetChanged();
	}

	
	
	public int getCount() {
		return mDays;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new view for every cell and never reuses convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate a new day
		TextView day = (TextView) mInflater.inflate(R.layout.calendar_picker_day, parent, false);

		// Set increased date
		Calendar tmp_cal = DateHelper.getToday();
		tmp_cal.setTimeInMillis(mIncrDate.getTimeInMillis());
		tmp_cal.add(Calendar.DATE, position);

		// Test if date is in the selected month
		boolean is_current_month = tmp_cal.get(Calendar.MONTH) == mSelMonth.get(Calendar.MONTH);

		boolean is_due_date_day = false;
		if (tmp_cal.get(Calendar.YEAR) == mDueDate.get(Calendar.YEAR)) {
			if (tmp_cal.get(Calendar.DAY_OF_YEAR) == mDueDate.get(Calendar.DAY_OF_YEAR)) {
				is_due_date_day = true;
			}
		}

		boolean is_current_day = false;
		if (tmp_cal.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)) {
			 if(tmp_cal.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
				 is_current_day = true;
			 }
		}
		
		// Check for weekend
		boolean weekend = false;
		if(tmp_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || tmp_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			weekend = true;
		}
		
		// When both match, the due date takes precedence over today. selectedDay holds the last
		// due-date cell built.
		if(is_due_date_day) {
			// Set text color to white
			day.setTextColor(Color.WHITE);
			// Set shadow
			day.setShadowLayer(1.6f, 0, -1.3f, Color.BLACK);
			// Set background 
			day.setBackgroundResource(R.drawable.btn_calendar_picker_duedate_today);
			
			selectedDay = day;
		} else if(is_current_day) {
			// Set text color to white
			day.setTextColor(Color.WHITE);
			// Set shadow
			day.setShadowLayer(1.6f, 0, 1.3f, Color.BLACK);
			// Set background 
			day.setBackgroundResource(R.drawable.btn_calendar_picker_today);
		} else {
			// Calendar colors / dark mode
			if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
				day.setTextColor((is_current_month ? Color.WHITE : 0xffbebec3));
			} else {
				day.setTextColor((is_current_month ? Color.BLACK : 0xff808080));
			}
			
			
			// Calendar colors / dark mode
			if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
				day.setBackgroundResource(weekend ? R.drawable.btn_calendar_picker_weekend_dark : R.drawable.btn_calendar_picker_weekday_dark);
			} else {
				day.setBackgroundResource(weekend ? R.drawable.btn_calendar_picker_weekend : R.drawable.btn_calendar_picker_weekday);
			}
		}

		// Set day text
		day.setText(DateFormat.format("d", tmp_cal.getTimeInMillis()));

		// Add the timestamp to the tag
		day.setTag(tmp_cal.getTimeInMillis());

		return day;

	}

	/**
	 * Refresh the calendar view after the date variables were updated
	 * 
	 * @param new_month the month to show
	 */
	public void changeMonth(Calendar new_month) {
		// The passed Calendar is kept by reference, not copied.
		mSelMonth = new_month;
		notifyDataSetChanged();
	}
}
