/*
 * Receives shared text through the AUTO_SEND action, then either stores a task at once or opens
 * the task editor with the text prefilled, finishing in both cases. Other actions are handed to
 * handleIntent. mDao exists only after a direct insert and is released in onDestroy.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;

public class PublicEntryPoint extends Activity {

	static final String TAG = PublicEntryPoint.class.getSimpleName();
	private TaskDAOImpl mDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		if ("com.google.android.gm.action.AUTO_SEND".equals(action))
			handleNoteToSelf();
		else
			handleIntent(action);
	}

	private void handleNoteToSelf() {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// This preference, defaulting to a string resource, chooses between two paths. One inserts
		// a task from Dashboard's template with the text as title; the other opens TaskDetailExt
		// with the text as subject.
		boolean doNotify = mPreferences
				.getBoolean(
						getString(R.string.key_pref_events_immediate_note_to_self),
						Boolean.parseBoolean(getString(R.string.def_pref_events_immediate_note_to_self)));
		String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (doNotify) {
			Task task = Dashboard.getTaskTemplate(this);
			task.setTitle(text);
			mDao = new TaskDAOImpl(PublicEntryPoint.this);
			mDao.insert(task);
			Toast.makeText(this, R.string.created, Toast.LENGTH_SHORT).show();
		} else {
			final Intent intent = new Intent(this, TaskDetailExt.class);
			intent.putExtra(Intent.EXTRA_SUBJECT, text);
			startActivity(intent);
		}

		finish();
		return;
	}

	@Override
	protected void onDestroy() {
		if (mDao != null) {
			mDao.destroy();
			mDao = null;
		}
		super.onDestroy();
	}

	private void handleIntent(String action) {
	}

}
