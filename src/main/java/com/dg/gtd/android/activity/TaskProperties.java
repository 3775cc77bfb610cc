/*
 * Shows a task's created, modified, alarm and completed times, and lets the user change the
 * completed time with a date picker followed by a time picker. The task is loaded by the id in the
 * launching intent. The chosen date waits in mPendingCompleted until a time is picked; then it is
 * stored on the task, saved through TaskManager.update and redisplayed. Back returns the completed
 * time to the caller.
 */
package com.dg.gtd.android.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.Calendar;

public class TaskProperties extends AbstractFragmentActivity {

	private static final int DIALOG_ID_TIME = 1;
	private static final int DIALOG_ID_DATE = 0;

	private Task mTask;
	private TaskDAOImpl mDao;
	/**
	 * Holds the picked date combined with the old time of day until the time picker returns;
	 * renderCompletedDate resets it to the saved value.
	 */
	private long mPendingCompleted;

	private String mDatePattern;
	private String mTimePattern;
	/**
	 * Selects the time pattern and also sets the time picker's 24-hour display.
	 */
	private boolean mH24;

	private View.OnClickListener onCompletedPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reachable only once renderCompletedDate has attached this listener, that is, when
			// the task has a completed time.
			showDialog(DIALOG_ID_DATE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_properties);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.task_properties);

		loadPreferences();

		mDao = new TaskDAOImpl(this);
		// A missing extra gives id 0; if no task is found, the labels keep their layout text and
		// the back callback sets no result.
		mTask = mDao.findById(getIntent().getLongExtra(Task.Column.ID.name(), 0));
		if (mTask != null) {

			((TextView) findViewById(R.id.created)).setText(GuiHelper.formatDateOrNone(this, mTask.getCreated(),
					mDatePattern) + " @ "
					+ GuiHelper.formatTimeOrNone(this, mTask.getCreated(), true, mTimePattern));

			((TextView) findViewById(R.id.modified)).setText(GuiHelper.formatDateOrNone(this, mTask.getModified(),
					mDatePattern) + " @ "
					+ GuiHelper.formatTimeOrNone(this, mTask.getModified(), true, mTimePattern));

			// The alarm row is shown only for featured types; with no alarm set, its text keeps
			// the layout default.
			if (TaskType.isFeatured(mTask.getType())) {
				if (mTask.getAlarm() > 0) {
					((TextView) findViewById(R.id.alarm)).setText(GuiHelper.formatDateOrNone(this, mTask.getAlarm(),
							mDatePattern) + " @ "
							+ GuiHelper.formatTimeOrNone(this, mTask.getAlarm(), true, mTimePattern));
				}
			} else {
				findViewById(R.id.group2).setVisibility(View.GONE);
			}

			// Without a completed time, only the inactive button is shown and no listener is
			// attached, so the time cannot be set from here.
			if (mTask.getCompleted() > 0) {
				renderCompletedDate();
			} else {
				findViewById(R.id.btn_completed_dis).setVisibility(View.VISIBLE);
			}

		}

		getOnBackPressedDispatcher().addCallback(this, callback);

	}

	@Override
	protected void onDestroy() {
		mDao.destroy();
		super.onDestroy();
	}

	private void renderCompletedDate() {
		mPendingCompleted = mTask.getCompleted();
		View completedBtn = findViewById(R.id.btn_completed);
		completedBtn.setVisibility(View.VISIBLE);
		completedBtn.setOnClickListener(onCompletedPress);
		((TextView) findViewById(R.id.completed)).setText(GuiHelper.formatDateOrNone(this, mTask.getCompleted(),
				mDatePattern) + " @ "
				+ GuiHelper.formatTimeOrNone(this, mTask.getCompleted(), true, mTimePattern));
	}

	private void loadPreferences() {
		SharedPreferences sharePreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
		mH24 = sharePreferences.getBoolean(getString(R.string.key_pref_time_format),
				Boolean.parseBoolean(getString(R.string.def_use_24h_format)));
		mTimePattern = mH24 ? "kk:mm" : "hh:mm aa";

		mDatePattern = sharePreferences.getString(getString(R.string.key_pref_short_date_format),
				getString(R.string.def_short_date_format));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		Calendar calendar = Calendar.getInstance();
		// Both pickers are seeded from the stored completed time, not from mPendingCompleted.
		calendar.setTimeInMillis(mTask.getCompleted());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		switch (id) {
			case DIALOG_ID_DATE:
				// Calendar months are zero-based, matching what DatePickerDialog expects.
				dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
				break;

			case DIALOG_ID_TIME:
				dialog = new TimePickerDialog(this, mTimeSetListener, hour, minute, mH24);
				break;

		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// showDialog reuses dialogs after their first creation, so each reopening reseeds them
		// with the task's current completed time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mTask.getCompleted());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		switch (id) {
			case DIALOG_ID_DATE:
				((DatePickerDialog) dialog).updateDate(year, month, day);
				break;

			case DIALOG_ID_TIME:
				((TimePickerDialog) dialog).updateTime(hour, minute);
				break;

		}
	}

	/**
	 * callback received when the date is set.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// Starting from the existing value keeps the old time of day, seconds and
			// milliseconds; only year, month and day are replaced.
			calendar.setTimeInMillis(mTask.getCompleted());

			calendar.set(year, monthOfYear, dayOfMonth);
			mPendingCompleted = calendar.getTimeInMillis();
			// The date is not saved yet; if the time dialog is dismissed, the task keeps its old
			// completed time.
			showDialog(DIALOG_ID_TIME);
		}
	};

	/**
	 * callback received when the time is set.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mPendingCompleted);

			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			// Example: stored day 10 at 09:15, then day 12 and 18:30 are picked, giving day 12 at
			// 18:30 with the old seconds kept.
			mTask.setCompleted(calendar.getTimeInMillis());

			TaskManager.update(TaskProperties.this, mDao, mTask, false, false);

			// Redisplays the saved time and resets mPendingCompleted to it.
			renderCompletedDate();
		}
	};
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// The completed time is returned even if it was not edited.
			if (mTask != null) {
				Intent i = IntentUtility.getTrustedIntent(getIntent(), TaskProperties.this);
				i.putExtra(Task.Column.COMPLETED.name(), mTask.getCompleted());
				setResult(RESULT_OK, i);
			}
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

}
