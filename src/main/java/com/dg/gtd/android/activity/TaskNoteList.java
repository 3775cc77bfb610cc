/*
 * Shows the notes attached to one task as inflated rows, rebuilding every row from the DAO after
 * each add, edit or delete. Adding and editing go through the TextArea activity, and deleting goes
 * through a confirmation dialog. The id of the note being edited or deleted is kept in mNoteId
 * between the click and the returning result or dialog press, and it survives recreation. Each
 * note's text can be cycled between one line, the row limit from preferences, and unlimited,
 * starting from the view-mode preference. Pressing back reports RESULT_OK to the caller.
 */
package com.dg.gtd.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.List;

public class TaskNoteList extends AbstractFragmentActivity {

	/**
	 * REQ_CODE_DELETE is passed to showDialog as a dialog id; the other three are
	 * startActivityForResult request codes matched in onActivityResult.
	 */
	private static final int REQ_CODE_DELETE = 3;
	private static final int REQ_CODE_EDIT = 2;
	private static final int REQ_CODE_NEW = 1;
	private static final int REQ_CODE_PREF = 4;

	/**
	 * These four fields are reused for every row; setLength(0) clears the builder per note, and
	 * the view fields refer only to the last row built.
	 */
	StringBuilder mSb = new StringBuilder();
	LinearLayout mGroupItem;
	TextView mTimestamp;
	TextView mNote;

	private long mTaskId;
	/**
	 * Set by the selector or delete press and read later by updateTaskNote or the delete dialog,
	 * so it must outlive the trip to TextArea; onSaveInstanceState keeps it across recreation.
	 */
	private long mNoteId;
	private TaskNoteDAOImpl mDao;
	private LayoutInflater mInflater;
	private ViewGroup mGroupOfNotes;
	private String mTimePattern;
	private String mDateLongPattern;
	private int mMaxlines;
	/**
	 * Initial window state (0, 1 or 2) that toggleWindow gives a freshly built note.
	 */
	private int mViewMode;

	private View.OnClickListener onSelectorPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's note id comes from the tag set in prepareView, and the text sent for
			// editing is read from the note view inside the pressed selector.
			mNoteId = (Long) v.getTag();
			Intent i = new Intent(TaskNoteList.this, TextArea.class);
			i.putExtra("VALUE_KEY", ((TextView) v.findViewById(R.id.note)).getText().toString());
			i.putExtra("TITLE_KEY", R.string.title_notes);
			i.putExtra("COMMENT_FLAG", true);

			startActivityForResult(i, REQ_CODE_EDIT);
		}
	};

	private View.OnClickListener onWindowPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The window button sits two levels below the row that holds the note view, so this
			// climb depends on that nesting in the row layout.
			TextView tv = ((TextView) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.note));
			toggleWindow(tv);
		}
	};


	private View.OnClickListener onDeletePress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mNoteId = (Long) v.getTag();
			// The dialog is built once and reused, but its OK handler reads mNoteId at click time,
			// so it deletes the most recently pressed note.
			showDialog(REQ_CODE_DELETE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before any result or dialog can read it.
			mNoteId = savedInstanceState.getLong("NOTE_ID_KEY", 0);
		}
		setContentView(R.layout.activity_task_note);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.menu_notes);

		mGroupOfNotes = (ViewGroup) findViewById(R.id.groupOfNotes);

		mInflater = LayoutInflater.from(this);

		mDao = new TaskNoteDAOImpl(this);

		// getting Task.Column.ID
		mTaskId = getIntent().getLongExtra(Task.Column.ID.name(), 0);

		// finish only asks for the activity to close; the setup below still runs.
		if (mTaskId == 0) {
			finish();
		}

		// Must precede prepareView, which uses the patterns, row limit and view mode loaded here.
		setPrefs();

		prepareView();

		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("NOTE_ID_KEY", mNoteId);
	}

	@Override
	protected void onDestroy() {
		mDao.destroy();
		mDao = null;
		super.onDestroy();
	}

	private void setPrefs() {
		// Each timestamp gets a 24-hour pattern or a 12-hour pattern with an AM/PM marker, chosen
		// by the time-format preference.
		SharedPreferences sharePreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
		mTimePattern = sharePreferences.getBoolean(getString(R.string.key_pref_time_format),
				Boolean.parseBoolean(getString(R.string.def_use_24h_format))) ? "kk:mm"
				: "hh:mm aa";
		mDateLongPattern = sharePreferences.getString(getString(R.string.key_pref_long_date_format),
				getString(R.string.def_long_date_format));
		mMaxlines = sharePreferences.getInt(getString(R.string.key_pref_task_max_note_rows),
				Integer.parseInt(getString(R.string.def_pref_task_max_note_rows)));
		// The view mode is stored as a string and parsed; the default "2" gives unlimited lines in
		// toggleWindow.
		mViewMode = Integer.parseInt(sharePreferences.getString(getString(R.string.key_pref_additional_task_view_mode),
				"2"));

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		// Make sure the request was successful
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQ_CODE_NEW:
					String noteTitle = data.getStringExtra("VALUE_KEY");
					addTaskNote(noteTitle);
					break;

				case REQ_CODE_EDIT:
					noteTitle = data.getStringExtra("VALUE_KEY");
					updateTaskNote(noteTitle);
					break;

				case REQ_CODE_PREF:
					setPrefs();
					// Rebuilding creates new note views without tags, so every note returns to the
					// newly loaded view mode.
					prepareView();
					break;
			}
		}
	}

	/**
	 * adds a text to the db and the ui
	 */
	private void addTaskNote(String noteTitle) {
		// Blank or whitespace-only text is dropped; otherwise the text is stored untrimmed.
		if (noteTitle.trim().length() > 0) {
			TaskNote note = new TaskNote();
			note.setTitle(noteTitle);
			note.setTaskId(mTaskId);
			mDao.insert(note);

			prepareView();
		}
	}

	private void updateTaskNote(String noteTitle) {
		if (noteTitle.trim().length() > 0) {
			// A blank edit leaves the stored note unchanged rather than emptying it.
			TaskNote note = mDao.findById(mNoteId);
			note.setTitle(noteTitle);
			mDao.update(note);

			prepareView();
		}
	}

	/**
	 * loads items from db into ui
	 */
	private void prepareView() {

		// Clearing first makes each call a full rebuild from the database, never an append.
		mGroupOfNotes.removeAllViews();

		List<TaskNote> list = mDao.findByTaskId(mTaskId);
		for (TaskNote taskNote : list) {
			mSb.setLength(0);
			// Timestamp reads as "date @ time", both from the note's modified time.
			mSb.append(GuiHelper.formatDateOrNone(this, taskNote.getModified(), mDateLongPattern)).append(" @ ")
					.append(GuiHelper.formatDateOrNone(this, taskNote.getModified(), mTimePattern));
			// Inflated with attachToRoot false so the row can be configured and then added
			// explicitly.
			mGroupItem = (LinearLayout) mInflater.inflate(R.layout.task_note_row, mGroupOfNotes, false);
			mTimestamp = (TextView) (mGroupItem).findViewById(R.id.timestamp);
			mTimestamp.setText(mSb.toString());

			mNote = (TextView) mGroupItem.findViewById(R.id.note);
			mNote.setText(taskNote.getTitle());
			mNote.setMaxLines(mMaxlines);

			mGroupOfNotes.addView(mGroupItem);

			// The note id tag lets the shared selector and delete listeners know which note was
			// pressed.
			mGroupItem.findViewById(R.id.selector).setTag(taskNote.getId());
			mGroupItem.findViewById(R.id.selector).setOnClickListener(onSelectorPress);

			mGroupItem.findViewById(R.id.btn_del_note).setTag(taskNote.getId());
			mGroupItem.findViewById(R.id.btn_del_note).setOnClickListener(onDeletePress);

			mGroupItem.findViewById(R.id.btn_window).setOnClickListener(onWindowPress);

			// A fresh note view has no tag, so this first call applies mViewMode rather than
			// advancing a state.
			toggleWindow(mNote);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog = null;
		switch (id) {
			case REQ_CODE_DELETE:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_warning)
						.setTitle(getString(R.string.msg_delete_note_title)).setMessage(getString(R.string.msg_delete_note))
						.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Deleting needs only the id, so a bare TaskNote carrying mNoteId
								// is enough.
								TaskNote p = new TaskNote();
								p.setId(mNoteId);
								mDao.delete(p);
								prepareView();
								dialog.dismiss();
							}
						}).setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked cancel */
								dialog.dismiss();
							}
						}).create();
				break;

		}

		// Ids other than REQ_CODE_DELETE yield null.
		return dialog;
	}

	/**
	 * cycles the note window: 0 = single line, 1 = max rows from prefs, 2 = unlimited
	 */
	private void toggleWindow(TextView mTextView) {
		// The note view's tag holds its current window state; null means it has not been set yet.
		Integer toggleState = (Integer) mTextView.getTag();
		if (toggleState == null) {
			toggleState = mViewMode;
		} else {
			// Cycles 0 → 1 → 2 → 0. With mMaxlines 3, a one-line note becomes three lines, then
			// unlimited, then one line again. When mMaxlines is 1 or less, state 1 would look the
			// same as 0, so 0 jumps straight to 2.
			switch (toggleState) {
				case 1:
					toggleState = 2;
					break;

				case 0:
					if (mMaxlines > 1) {
						toggleState = 1;
					} else {
						toggleState = 2;
					}
					break;

				case 2:
					toggleState = 0;
					break;
			}
		}

		// Values outside 0–2 leave both the line limit and the tag untouched.
		switch (toggleState) {
			case 1:
				mTextView.setMaxLines(mMaxlines);
				mTextView.setTag(1);
				break;

			case 2:
				mTextView.setMaxLines(Integer.MAX_VALUE);
				mTextView.setTag(2);
				break;

			case 0:
				mTextView.setMaxLines(1);
				mTextView.setTag(0);
				break;

			default:
				break;
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_tasknotes, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i = null;
		int menuItemId = item.getItemId();
		// A new note starts from empty text, and its result arrives as REQ_CODE_NEW.
		if (menuItemId == R.id.btn_new_note) {
			i = new Intent(this, TextArea.class);
			i.putExtra("VALUE_KEY", "");
			i.putExtra("TITLE_KEY", R.string.title_notes);
			i.putExtra("COMMENT_FLAG", true);
			startActivityForResult(i, REQ_CODE_NEW);
		} else if (menuItemId == R.id.menu_prefs) {
			startActivityForResult(new Intent(this, SettingsActivityCompat.class), REQ_CODE_PREF);
		}

		return true;
	}


	/**
	 * Sets RESULT_OK, then disables itself and dispatches back again so the default handling
	 * finishes the activity.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			setResult(RESULT_OK);

			// Disable this callback so that the activity will default to its own functionality.
			setEnabled(false);

			// Chain our call by calling the dispatcher again.
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

}
