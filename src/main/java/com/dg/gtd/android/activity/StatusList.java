/*
 * Screen for choosing which task statuses the task list is filtered on. The chosen status values
 * live in mFilterIdList, read from a "|¬"-separated token string. That string comes from the
 * launching intent when opened from a widget, or from shared preferences otherwise. Each status
 * row shows a total and an overdue count loaded through TagDAOImpl, plus a check mark kept in step
 * with the list by statusCheckDecorator. On back, the list is turned back into tokens with
 * getTokens. It is either returned in the result intent (widget) or saved to preferences, and an
 * empty list means no filter.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StatusList extends AbstractCategoryActivity {
	public final static String NO_STATUS_FILTER_VALUE = "|¬0|¬";
	static final String TAG = StatusList.class.getSimpleName();

	/**
	 * Status values currently ticked. An empty list means "all", with no filtering.
	 */
	private List<Long> mFilterIdList;
	private SharedPreferences mPreferences;
	private boolean mFromWidget;
	private TagDAOImpl mDao;
	/**
	 * Maps a status value to a pair of counts: index 0 is the task count and index 1 is the
	 * overdue count. The key -1 holds the totals for the "all" row.
	 */
	private Map<Integer, Integer[]> mCountMap;

	private View.OnClickListener onStatusPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag of each row is its status value as a Long. The "all" row clears the list
			// instead.
			if (v.getId() != R.id.sel_all) {
				if (isMultipleChoiceEnabled()) {
					// In multiple-choice mode a tap toggles the status: remove returns false when
					// it was absent, and then it is added.
					if (!mFilterIdList.remove(((Long) v.getTag()))) {
						mFilterIdList.add((Long) v.getTag());
					}
				} else {
					mFilterIdList.clear();
					mFilterIdList.add((Long) v.getTag());
					// In single-choice mode one tap selects and leaves at once. The back callback
					// saves the new list.
					getOnBackPressedDispatcher().onBackPressed();
				}
			} else {
				mFilterIdList.clear();
			}
			statusCheckDecorator();
			if (v.getId() == R.id.sel_all) {
				getOnBackPressedDispatcher().onBackPressed();
			}
		}
	};
		
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {

		@Override
		public void handleOnBackPressed() {
			final String key = getString(R.string.key_pref_filter_on_status);
			final Intent intent = IntentUtility.getTrustedIntent(getIntent(),
					StatusList.this);
			// From a widget the filter goes back only in the result intent, and preferences are
			// untouched. Otherwise an empty list removes the preference key rather than storing an
			// empty string.
			if (mFromWidget) {
				intent.putExtra(key, getTokens(mFilterIdList));
			} else {
				if (mFilterIdList.isEmpty()) {
					mPreferences.edit().remove(key).commit();
				} else {
					mPreferences.edit().putString(key, getTokens(mFilterIdList))
							.commit();
				}
			}
			setResult(RESULT_OK, intent);
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.status);
		mPreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
        mFromWidget = getIntent().getBooleanExtra("flag_widget", false);
        String savedStatus = mFromWidget ? getIntent().getStringExtra(getString(R.string.key_pref_filter_on_status)) : mPreferences.getString(getString(R.string.key_pref_filter_on_status), "");
		mFilterIdList = new ArrayList<Long>();

		// StringTokenizer treats '|' and '¬' as separate delimiter characters, so "|¬2|¬5|¬"
		// yields "2" and "5". An empty string yields no ids.
		StringTokenizer idToken = new StringTokenizer(savedStatus, "|¬");
		while (idToken.hasMoreElements()) {
			Long id = Long.parseLong((String) idToken.nextElement());
			mFilterIdList.add(id);
		}
		mDao = new TagDAOImpl(this);
		loadCounters();
		prepareView();
		statusCheckDecorator();
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mDao.destroy();
		mDao = null;
		super.onDestroy();
	}

	private void loadCounters() {
		mCountMap = new HashMap<Integer, Integer[]>();
		final String countField = getString(R.string.Database_task_counter);
		final Integer[] counters = mDao.getCounters(countField, null);
		mCountMap.put(-1, counters);
		String countStatusField = getString(R.string.Database_status_counter);
		Cursor c = mDao.getCountersCursor(countStatusField, null);
		// Each cursor row adds one count. The STATUS column picks the status, column 0 picks the
		// slot (0 for total, 1 for overdue) and column 1 is the value. For example, a row with
		// status 2, slot 1 and value 4 makes mCountMap[2] = {0, 4} if no row for slot 0 follows.
		// Column 0 must be 0 or 1, or the array write goes out of bounds.
		c.moveToFirst();
		final Integer zero = Integer.valueOf(0);
		for (int i = 0; i < c.getCount(); i++) {
			int status = c.getInt(c.getColumnIndex(Task.Column.STATUS.value()));
			Integer[] foo = mCountMap.get(status);
			if (foo == null) {
				foo = new Integer[] { zero, zero };
				mCountMap.put(status, foo);
			}
			foo[c.getInt(0)] = c.getInt(1);
			c.moveToNext();
		}
		c.close();
	}

	private void prepareView() {
		Logger.d(TAG, "prepareView");
		View all = findViewById(R.id.sel_all);
		all.setOnClickListener(onStatusPress);
		all.setTag(Long.valueOf(-1));
		setCountersOnView(all, mCountMap.get(-1));
		Status[] statuses = Status.values();
		for (Status status : statuses) {
			// Each status row is found by turning the enum constant's name into a resource id. The
			// layout's ids must match the Status names, or findViewById returns null.
			View v = findViewById(getResources().getIdentifier(status.name(),"string", getPackageName()));
			v.setOnClickListener(onStatusPress);
			v.setTag(new Long(status.value()));
			setCountersOnView(v, mCountMap.get(status.value()));
		}
		final ImageView leftImage = (ImageView) findViewById(R.id.multipleSelection);
		leftImage
				.setImageResource(isMultipleChoiceEnabled() ? R.drawable.btn_check_on
						: R.drawable.btn_check_off);
	}

	/**
	 * Counters appear only when the total is above zero. A status with no cursor rows has a null
	 * pair and shows nothing.
	 */
	private void setCountersOnView(View view, Integer[] counters) {
		if (counters != null && counters[0] > 0) {
			final View counterLayout = view.findViewById(R.id.tagLayout);
			counterLayout.setVisibility(View.VISIBLE);
			final TextView tagCounter = (TextView) counterLayout.findViewById(R.id.tagCounter);
			tagCounter.setText(Integer.toString(counters[0]));
			tagCounter.setVisibility(View.VISIBLE);
			if (counters[1] > 0) {
				// The overdue background has a separate drawable for the dark theme.
				if(GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
					counterLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_counter_overdue_dark));
				} else {
					counterLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_counter_overdue));	
				}
				TextView overdueTagCounter = (TextView) counterLayout.findViewById(R.id.tagOverdueCounter);
				overdueTagCounter.setText(Integer.toString(counters[1]));
				overdueTagCounter.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Updates each row's check mark from mFilterIdList. allSelected becomes true as soon as any
	 * status is in the list. If none matches, the list is cleared, which drops stale ids such as
	 * -1 or values with no matching status. For example, a loaded list of {-1} becomes empty and
	 * the "all" row is checked.
	 */
	private void statusCheckDecorator() {		
		boolean allSelected = false;
		final Status[] statuses = Status.values();
		for (Status status : statuses) {
			final int resourceId = getResources().getIdentifier(status.name(), "string", getPackageName());
			if (mFilterIdList.contains((long) status.value())) {
				findViewById(resourceId).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				allSelected = true;
			} else {
				findViewById(resourceId).findViewById(R.id.sel_checked).setVisibility(View.INVISIBLE);
			}
		}
		if (!allSelected) {
			mFilterIdList.clear();
		}
		boolean emptyList = mFilterIdList.isEmpty();
		if (emptyList) {
			findViewById(R.id.sel_all).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sel_all).findViewById(R.id.sel_checked).setVisibility(View.INVISIBLE);
		}
	}

	public void clickHandler(View view) {
		switch (view.getId()) {
		// Flips the stored multiple-choice preference and updates its checkbox image. The mode is
		// read from preferences on every tap rather than kept in a field.
		case R.id.sel_multiple_choice:
			boolean multipleEnabled = isMultipleChoiceEnabled();
			mPreferences.edit().putBoolean(getString(R.string.key_pref_multiple_selection_status), !multipleEnabled).commit();
			ImageView leftImage = (ImageView) findViewById(R.id.multipleSelection);
			leftImage.setImageResource(!multipleEnabled ? R.drawable.btn_check_on : R.drawable.btn_check_off);
		}
	}

	@Override
	protected void onEditPress() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private boolean isMultipleChoiceEnabled() {
		// The default mode, used when the preference is not set, comes from a string resource
		// parsed as a boolean.
		return mPreferences.getBoolean(getString(R.string.key_pref_multiple_selection_status), Boolean.parseBoolean(getString(R.string.def_pref_multiple_selection)));
	}

	/**
	 * Writes each id with a leading separator and closes with one more: {2, 5} becomes "|¬2|¬5|¬".
	 * An empty list gives "", with no separator, which onCreate parses back to an empty list.
	 */
	public static String getTokens(List<Long> list) {
		StringBuilder tokens = new StringBuilder();
		for (Long id : list) {
			tokens.append("|¬").append(id);
		}
		if (tokens.length() > 0)
			tokens.append("|¬");
		return tokens.toString();
	}
}
