/*
 * Lets the user edit one text value passed in through intent extras and returns the trimmed result
 * to the caller under VALUE_KEY with RESULT_OK. COMMENT_FLAG picks the mode. Comment mode shows
 * the footer with a timestamp button and offers an autolink toggle. The other mode hides both and
 * treats Enter as confirmation. The OK item, Enter in single-line mode and the back key all go
 * through the back dispatcher, so the registered callback stores the result before the activity
 * closes. Cancel finishes without setting a result.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.Calendar;

public class TextArea extends AbstractFragmentActivity implements View.OnClickListener {
	static final String TAG = "TextArea";
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String COMMENT_FLAG = "COMMENT_FLAG";
	public static final String VALUE_KEY = "VALUE_KEY";
	public static final String ENTITY_TYPE = "ENTITY_TYPE";
	public static final String CHECKLIST_ITEM = "CHECKLIST_ITEM";
	

	/**
	 * Starts off for each new instance and is changed only from the menu, which is offered in
	 * comment mode only.
	 */
	private boolean autolink = false;
	private EditText mTextArea;
	private Intent mIntent;
	/**
	 * Both patterns are read once in onCreate, so preference changes made while this screen is
	 * open are not picked up.
	 */
	private String mTimePattern;
	private String mDateShortPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate");
		setContentView(R.layout.activity_text_area);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setPrefs();
		setListeners();

		mIntent = getIntent();
		// The caller must pass a string resource id; with the default 0, getText cannot resolve a
		// resource and throws.
		int resId = mIntent.getIntExtra(TITLE_KEY, 0);
		String title = getText(resId).toString();
		getSupportActionBar().setTitle(title);

		mTextArea = findViewById(R.id.textArea);

		if (mIntent.getBooleanExtra(COMMENT_FLAG, false)) {
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
			GuiHelper.setCapitalWords(TextArea.this, mTextArea, null);
		} else {
			findViewById(R.id.footer).setVisibility(View.GONE);
			// Registered before the initial text is set below, so a starting value that already
			// contains a newline takes the strip-and-return path at once.
			mTextArea.addTextChangedListener(inputTextWatcher);
			GuiHelper.setCapitalWords(TextArea.this, mTextArea, mIntent.getStringExtra(ENTITY_TYPE));
		}

		mTextArea.setText(mIntent.getStringExtra(VALUE_KEY));
		mTextArea.setHint(title);
		mTextArea.requestFocus();

		// Tied to this activity's lifecycle; it intercepts back presses so the result is set
		// before the activity finishes.
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	private void setPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Boolean.parseBoolean gives true only for the text true in any letter case, so any other
		// default resource value selects the 12-hour pattern.
		mTimePattern = prefs.getBoolean(getString(R.string.key_pref_time_format),
				Boolean.parseBoolean(getString(R.string.def_use_24h_format)))
				? "kk:mm"
				: "hh:mm aa";

		mDateShortPattern = prefs.getString(getString(R.string.key_pref_short_date_format),
				getString(R.string.def_short_date_format));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_textarea, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In comment mode the autolink item is synced with the current flag; otherwise it is
		// hidden.
		if (mIntent.getBooleanExtra(COMMENT_FLAG, false)) {
			MenuItem menuItem = menu.findItem(R.id.menu_autolink);
			prepareMenu(menuItem);
		} else {
			menu.findItem(R.id.menu_autolink).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.btn_cancel) {
			finish();
			return true;
		} else if (id == R.id.btn_ok) {
			// Routed through the dispatcher rather than finish() so the back callback writes the
			// result first.
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		} else if (id == R.id.menu_autolink) {
			autolink = !autolink;
			prepareMenu(item);
			return true;
		} else if (id == R.id.menu_goto_start) {
			mTextArea.setSelection(0);
			return true;
		} else if (id == R.id.menu_goto_end) {
			mTextArea.setSelection(mTextArea.getText().toString().length());
			return true;
		} else {
			return false;
		}
	}

	private void prepareMenu(MenuItem menuItem) {
		if (autolink) {
			menuItem.setIcon(R.drawable.btn_toggle_on);
			menuItem.setTitle(R.string.menu_autolink_on);
			mTextArea.setAutoLinkMask(Linkify.ALL);
		} else {
			menuItem.setIcon(R.drawable.btn_toggle_off);
			menuItem.setTitle(R.string.menu_autolink_off);
			mTextArea.setAutoLinkMask(0);
		}
		// Re-sets the text so the new autolink mask is applied
		mTextArea.setText(mTextArea.getText().toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setListeners() {
		findViewById(R.id.textArea).setOnFocusChangeListener(onFocusChanged);
	}
	

	/**
	 * Inserts the current date and time at the cursor position when the
	 * timestamp button is pressed.
	 */
	public void clickHandler(View view) {
		// Any view id other than the timestamp button inserts this question mark.
		String text = "?";
		switch (view.getId()) {
			case R.id.btn_timestamp:
				Calendar calendar = Calendar.getInstance();
				// Date and time come from the same millisecond value, giving text shaped as date,
				// space, @, space, time.
				text = GuiHelper.formatDateOrNone(TextArea.this, calendar.getTimeInMillis(), mDateShortPattern) + " @ "
						+ GuiHelper.formatTimeOrNone(TextArea.this, calendar.getTimeInMillis(), true, mTimePattern);
				break;
		}
		int cursorPos = mTextArea.getSelectionStart();
		mTextArea.getText().insert(cursorPos, text);
	}

	@Override
	public void onClick(View v) {

	}

	private TextWatcher inputTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			String editTextStr = s.toString();
			if (editTextStr.contains("\n")) {
				// Removed before setText so the replacement text does not re-enter this watcher
				// and later edits cannot trigger a second return.
				mTextArea.removeTextChangedListener(inputTextWatcher);

				/* Strips whitespace and <ENTER> character */
				String text = editTextStr.trim().replaceAll("\n", "");

				mTextArea.setText(text);
				getOnBackPressedDispatcher().onBackPressed();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	// Returns the entered text to the caller
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			mIntent.putExtra(VALUE_KEY, mTextArea.getText().toString().trim());
			setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, TextArea.this));
			// Disabling this callback before re-dispatching lets the dispatcher fall through to
			// the default back handling, which closes the activity; while still enabled, the
			// re-dispatch would land here again.
			this.setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};
	
	private View.OnFocusChangeListener onFocusChanged = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Gaining focus shows the soft keyboard and losing it hides it.
				GuiHelper.setFocusWithKb(v.getContext(), v);
			} else {
				GuiHelper.hideKb(v.getContext(), v);
			}
		}
	};

	
}
