/*
 * Binds call log cursor rows to list items showing a call-direction icon, the contact name or
 * number, the number label and a date-time string. The constructor reads the time and date format
 * preferences once. newView inflates a row and tags it with a holder of its child views, and
 * bindView reads that holder back and fills it from the current row.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;

public class CallLogCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	static String TAG  = "CallLogCursorAdapter";

	/**
	 * Per-row values overwritten on every bindView call; they hold only the row being bound.
	 */
	private int mIconId;
	private int mCallType;
	private String mDuration;
	private String mNumber;
	private Long mDate;

	private String mCachedName;
	private String mCachedNumberType;
	private String mCachedNumberLabel;
	private String mTimePattern;
	private String mDatePattern;
	
	public CallLogCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
		
		// Set the time and date pattern
		SharedPreferences soundPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Falls back to the default stored as a string resource when the preference is unset.
		boolean use_24h = soundPrefs.getBoolean(context.getString(R.string.key_pref_time_format), Boolean.parseBoolean(context.getString(R.string.def_use_24h_format)));

		// 24-hour pattern by default; when the preference is off, a 12-hour pattern with an AM/PM
		// marker replaces it.
		mTimePattern = "kk:mm";

		if(!use_24h) {
			mTimePattern = "hh:mm aa";
		}

		// Short date pattern from preferences, with a string resource as default.
		mDatePattern = soundPrefs.getString(context.getString(R.string.key_pref_short_date_format),
				context.getString(R.string.def_short_date_format));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder holder = (ViewHolder) view.getTag();

		// Reset so a call type other than missed, incoming or outgoing leaves resource id 0.
		mIconId = 0;
		mCallType = cursor.getInt(cursor.getColumnIndexOrThrow(Calls.TYPE));
		if (mCallType == Calls.MISSED_TYPE) {
			mIconId = android.R.drawable.sym_call_missed;
		} else if (mCallType == Calls.INCOMING_TYPE) {
			mIconId = android.R.drawable.sym_call_incoming;
		} else if (mCallType == Calls.OUTGOING_TYPE) {
			mIconId = android.R.drawable.sym_call_outgoing;
		}

		// The date column is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		mDate = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(Calls.DATE)));
		int duration = cursor.getInt(cursor.getColumnIndexOrThrow(Calls.DURATION));
		mDuration = GuiHelper.renderDurationAbbrev(context, duration, " ", true);

		mNumber = cursor.getString(cursor.getColumnIndexOrThrow(Calls.NUMBER)).trim();
		// The trimmed number and cached name are kept on the holder alongside the row's views.
		holder.origNumber = mNumber;
		mCachedName = cursor.getString(cursor.getColumnIndexOrThrow(Calls.CACHED_NAME));
		holder.cachedName = mCachedName;
		mCachedNumberLabel = cursor.getString(cursor.getColumnIndexOrThrow(Calls.CACHED_NUMBER_LABEL));
		mCachedNumberType = Integer.toString( cursor.getInt(cursor.getColumnIndexOrThrow(Calls.CACHED_NUMBER_TYPE)) );

		// Update the views
		holder.icon.setImageResource(mIconId);

		// A non-blank cached name shows the name, with the number beneath it and the label only
		// when one is cached. Otherwise the number, or the unknown string for "-1", takes the
		// contact line and the other two lines are hidden.
		if(mCachedName != null && mCachedName.trim().length() > 0) {
			holder.contact.setText(mCachedName);
			holder.number.setText( mNumber );
			holder.number.setVisibility(View.VISIBLE);
			if(mCachedNumberLabel != null ) {
				holder.numberType.setText(mCachedNumberLabel);
				holder.numberType.setVisibility(View.VISIBLE);

			} else {
				holder.numberType.setVisibility(View.GONE);
			}
		} else {
			if(mNumber.equals("-1")) {
				holder.contact.setText(context.getString(R.string.unknown));
			} else {
				holder.contact.setText(mNumber);
			}
			holder.numberType.setVisibility( View.GONE );
			holder.number.setVisibility(View.GONE);
			
		}
		
		
		// Joins the preference-formatted date and the time pattern with a space.
		holder.date.setText(GuiHelper.formatDateOrNone(context, mDate, mDatePattern) + " " + DateFormat.format(mTimePattern, mDate));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = mInflater.inflate(R.layout.call_log_row, parent, false);

		ViewHolder holder = new ViewHolder();
		// hold returns the holder itself, so the tag is the filled holder that bindView casts
		// back.
		view.setTag(holder.hold(view));
		
		return view;
	}
	
	public static class ViewHolder {
		public String origNumber;
		public String cachedName;
		
		public ImageView icon;
		public TextView contact;
		public TextView numberType;
		public TextView number;
		public TextView date;

		public ViewHolder hold(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			contact = (TextView) view.findViewById(R.id.contact);
			 numberType = (TextView) view.findViewById( R.id.numberType );
			number = (TextView) view.findViewById(R.id.number);
			date = (TextView) view.findViewById(R.id.date);
			return this;
		}
	}
}
