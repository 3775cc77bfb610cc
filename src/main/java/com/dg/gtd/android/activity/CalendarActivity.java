/*
 * Month-grid date picker that hands a chosen date back to its caller. The caller's intent supplies
 * a title and an optional starting date in milliseconds. The same intent is sent back with
 * KEY_CURR_DATE set to the picked date, or 0 when the user picks none. mCal is one Calendar shared
 * by the month header, the grid adapter and the shortcut buttons, so month navigation moves it and
 * then refreshes both. Tapping a grid day or a shortcut ends the screen with RESULT_OK, while the
 * stock-picker menu item ends it with RESULT_CANCELED and a flag for the caller.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.adapter.CalendarAdapter;
import com.dg.gtd.android.adapter.CalendarWeekdaysAdapter;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.Calendar;

public class CalendarActivity extends AbstractFragmentActivity {

	/**
	 * Extra read on entry for the starting date and written on exit with the picked date; 0 means
	 * no date.
	 */
	public static final String KEY_CURR_DATE = "KEY_CURR_DATE";
	/**
	 * Extra set to true when the user asks for the stock date picker instead of this screen.
	 */
	public static final String KEY_STOCK_CALENDAR = "KEY_STOCK_CALENDAR";
	public static final String KEY_TITLE = "KEY_TITLE";
	
	private CalendarAdapter mCalAdapter;
	private TextView mCurrMonth;
	private TextView mDueDate;
	private Calendar mCal;
	private Intent mIntent;
	private long mDate;
	private String mDateLongPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getCharSequenceExtra(KEY_TITLE));
		
		init();
	}

	/**
	 * Wires the views, reads preferences and builds a new grid adapter; onActivityResult calls it
	 * again so changed settings take effect.
	 */
	private void init() {
		mIntent = getIntent();
		mDueDate = (TextView) findViewById(R.id.dueDate);
		mCurrMonth = (TextView) findViewById(R.id.currMonth);
		
		((View) findViewById(R.id.prevMonth)).setOnClickListener(onPrevPress);
		((View) findViewById(R.id.nextMonth)).setOnClickListener(onNextPress);
		((View) findViewById(R.id.btn_today)).setOnClickListener(onTodayPress);
		((View) findViewById(R.id.btn_tomorrow))
				.setOnClickListener(onTomorrowPress);
		((View) findViewById(R.id.btn_next_week))
				.setOnClickListener(onNextWeekPress);
		((View) findViewById(R.id.btn_none)).setOnClickListener(onNonePress);

		SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
        // The preference is stored as a string, and a non-numeric value would make parseInt throw.
        // Only the value 2, which is also the default, is told apart, as a boolean passed to both
        // adapters.
        int firstDayOfWeek = Integer.parseInt(prefs.getString(getString(R.string.key_pref_first_day_of_week), "2"));
        
        GridView weekdayGrid = (GridView) findViewById(R.id.gridWeekdays);
        weekdayGrid.setAdapter(new CalendarWeekdaysAdapter(CalendarActivity.this, 2 == firstDayOfWeek));
        
        mDateLongPattern = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE).getString(getString(R.string.key_pref_long_date_format), getString(R.string.def_long_date_format));
		
        // A missing extra or 0 leaves mCal at today and the due-date label unchanged.
        mDate = mIntent.getLongExtra(KEY_CURR_DATE, 0);
        // Get current java.util.Calendar instance 
		mCal = DateHelper.getToday(); 
		if (mDate > 0) {
			// Update the date
			mCal.setTimeInMillis(mDate);
			mDueDate.setText(DateFormat.format(mDateLongPattern, mDate));
		}
		
		bindView();
		// The adapter gets mDate rather than mCal, so with no starting date it receives 0.
		mCalAdapter = new CalendarAdapter(this, mDate, 2 == firstDayOfWeek);

		// Get and set up the gridview
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(mCalAdapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// set the background of the selected day to highlight
				v.setBackgroundResource(R.drawable.btn_calendar_picker_duedate_today);

				// Reset the previously selected day (if any)
				if (mCalAdapter.selectedDay != null) {
					mCalAdapter.selectedDay.setBackgroundDrawable(null);
				}

				// Each grid cell carries its date in milliseconds as a Long tag, which becomes the
				// new selection.
				mDate = ((Long) v.getTag()).longValue();
				// Update the calendar instance
				mCal.setTimeInMillis(mDate);

				bindView();
				// A tap both selects and returns, so there is no separate confirm step.
				returnResult();
			}
		});
	}

	private void bindView() {
		mCurrMonth.setText(DateFormat.format("MMMM yyyy", mCal.getTimeInMillis()));
	}

	/**
	 * The month arrows change only the shown month, not mDate, so nothing is returned until a day
	 * is tapped.
	 */
	private OnClickListener onNextPress = new OnClickListener() {
		public void onClick(View v) {
			mCal.add(Calendar.MONTH, 1);
			mCalAdapter.changeMonth(mCal);
			bindView();
		}
	};
	private OnClickListener onPrevPress = new OnClickListener() {
		public void onClick(View v) {
			mCal.add(Calendar.MONTH, -1);
			mCalAdapter.changeMonth(mCal);
			bindView();
		}
	};
	private OnClickListener onTodayPress = new OnClickListener() {
		public void onClick(View v) {
			// Get current java.util.Calendar instance 
			mCal = DateHelper.getToday();
			// The shortcuts replace mCal and return at once without refreshing the grid.
			mDate = mCal.getTimeInMillis();
			returnResult();
		}
	};
	private OnClickListener onTomorrowPress = new OnClickListener() {
		public void onClick(View v) {
			// Get current java.util.Calendar instance 
			mCal = DateHelper.getToday(); 
			// Adding to DAY_OF_MONTH rolls over into the next month and year, e.g. the 31st
			// becomes the 1st of the next month.
			mCal.add(Calendar.DAY_OF_MONTH, 1);
			mDate = mCal.getTimeInMillis();
			returnResult();
		}
	};
	private OnClickListener onNextWeekPress = new OnClickListener() {
		public void onClick(View v) {
			// Get current java.util.Calendar instance 
			mCal = DateHelper.getToday();
			mCal.add(Calendar.DAY_OF_MONTH, 7);
			mDate = mCal.getTimeInMillis();
			returnResult();
		}
	};
	private OnClickListener onNonePress = new OnClickListener() {
		public void onClick(View v) {
			// 0 is the no-date value, matching the mDate > 0 check on entry.
			mDate = 0;
			returnResult();
		}
	};

	/**
	 * Reuses the incoming intent, so the caller's other extras travel back with the new date; the
	 * screen is left through the back dispatcher rather than finish().
	 */
	private void returnResult() {
		mIntent.putExtra(KEY_CURR_DATE, mDate);
		setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, this));
		getOnBackPressedDispatcher().onBackPressed();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Runs for any result. It re-reads preferences after settings, and it also resets mDate
		// from the intent.
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_calendar, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_prefs:
				startActivityForResult(new Intent(this, SettingsActivityCompat.class), 0);
				break;
			// Moves the view to today's month only; mDate and the result stay untouched.
			case R.id.btn_goto_today:
				// Get current java.util.Calendar instance 
				mCal = DateHelper.getToday();
				// Update the instance in the adapter
				mCalAdapter.changeMonth(mCal);
				bindView();
				break;
			case R.id.btn_date_picker_dialog:
				// mDate is not written here, so KEY_CURR_DATE still holds whatever value the
				// caller sent.
				mIntent.putExtra(KEY_STOCK_CALENDAR, Boolean.TRUE);
				setResult(RESULT_CANCELED, IntentUtility.getTrustedIntent(mIntent, this));
				finish();
				break;
			default:
				return false;
		}

		return true;
	}
}
