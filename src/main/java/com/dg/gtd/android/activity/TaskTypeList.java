/*
 * Lets the user pick a task type from seven buttons, each tagged with its TaskType value. The
 * current type arrives as an intent extra (-1 when absent) and is marked with a check. A press
 * moves the check, writes the new type into the activity's own intent and triggers back. The back
 * callback then returns that intent as RESULT_OK when the type changed or is a contact type.
 */
package com.dg.gtd.android.activity;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.md.AbstractFragmentActivity;

public class TaskTypeList extends AbstractFragmentActivity implements View.OnClickListener {
	final static String TAG = "TaskTypeList";

	/**
	 * mTypeBak keeps the type the screen opened with, so back can tell whether it changed.
	 */
	private int mType;
	private int mTypeBak;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate");
		setContentView(R.layout.activity_task_type);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.task_type_title);

		// With -1 no case in setCheck matches, so nothing starts checked.
		mType = getIntent().getIntExtra(Task.Column.TYPE.name(), -1);
		mTypeBak = mType;
		prepareView(findViewById(R.id.btn_normal), TaskType.TASK.value());
		prepareView(findViewById(R.id.btn_project), TaskType.PROJECT.value());
		prepareView(findViewById(R.id.btn_checklist), TaskType.CHECKLIST.value());

		prepareView(findViewById(R.id.btn_phone_call), TaskType.CALL.value());
		prepareView(findViewById(R.id.btn_return_call), TaskType.RETURN_CALL.value());
		prepareView(findViewById(R.id.btn_email), TaskType.EMAIL.value());
		prepareView(findViewById(R.id.btn_sms), TaskType.SMS.value());

		setCheck();

		getOnBackPressedDispatcher().addCallback(this, callback);

	}

	private void prepareView(View view, int type) {
		view.setOnClickListener(this);
		// The tag carries the TaskType value that onClick reads back as the new selection.
		view.setTag(type);

	}

	// cases are the task type values
	private void setCheck() {
		// The case numbers must match the TaskType values passed to prepareView in onCreate; any
		// other value checks nothing.
		switch (mType) {
			case 0:
				findViewById(R.id.btn_normal).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 1:
				findViewById(R.id.btn_project).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 2:
				findViewById(R.id.btn_checklist).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 5:
				findViewById(R.id.btn_phone_call).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 8:
				findViewById(R.id.btn_return_call).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 6:
				findViewById(R.id.btn_email).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;

			case 7:
				findViewById(R.id.btn_sms).findViewById(R.id.sel_checked).setVisibility(View.VISIBLE);
				break;
		}
	}

	private void uncheck() {
		// Works from the current mType, so it must run before onClick replaces it.
		switch (mType) {
			case 0:
				findViewById(R.id.btn_normal).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 1:
				findViewById(R.id.btn_project).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 2:
				findViewById(R.id.btn_checklist).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 5:
				findViewById(R.id.btn_phone_call).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 8:
				findViewById(R.id.btn_return_call).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 6:
				findViewById(R.id.btn_email).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;

			case 7:
				findViewById(R.id.btn_sms).findViewById(R.id.sel_checked).setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		uncheck();
		mType = (Integer) v.getTag();
		setCheck();
		// Stored in the activity's own intent because the back callback builds its result from
		// getIntent.
		getIntent().putExtra(Task.Column.TYPE.name(), mType);

		// A single press ends the screen by going through the back callback.
		getOnBackPressedDispatcher().onBackPressed();
	}

	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// A contact type returns a result even when the same type is pressed again; otherwise
			// an unchanged or -1 type sets no result, and the caller gets the default
			// RESULT_CANCELED.
			if ((mTypeBak != mType && mType > -1) || TaskType.isContact(mType)) {
				setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(),TaskTypeList.this));
			}

			// Disable this callback so that the activity will default to its own functionality.
			setEnabled(false);

			// Chain our call by calling the dispatcher again.
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

}
