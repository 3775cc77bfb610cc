package com.dg.gtd.android.notebook;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.gtd.android.activity.TextArea;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.md.AbstractFragmentActivity;

/**
 * Edits a note as plain multi-line text in the text area screen. TITLE_KEY (a string) is the
 * title and hint, VALUE_KEY the text; back or OK returns the text under VALUE_KEY with RESULT_OK,
 * cancel returns nothing. This editor has no formatting footer and no tablet layout, so
 * FOOTER_TYPE_KEY and IS_TABLET change nothing.
 */
public class RichTextEditorActivity extends AbstractFragmentActivity {
	static final String TAG = "RichTextEditorActivity";

	private EditText mTextArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_area);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		String title = getIntent().getStringExtra(TextArea.TITLE_KEY);
		getSupportActionBar().setTitle(title);
		// The footer holds the comment timestamp button of the text area, which notes do not use.
		findViewById(R.id.footer).setVisibility(View.GONE);

		mTextArea = findViewById(R.id.textArea);
		mTextArea.setText(getIntent().getStringExtra(TextArea.VALUE_KEY));
		mTextArea.setHint(title);
		mTextArea.requestFocus();

		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_textarea, menu);
		menu.findItem(R.id.menu_autolink).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.btn_cancel) {
			finish();
			return true;
		} else if (id == R.id.btn_ok) {
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		} else if (id == R.id.menu_goto_start) {
			mTextArea.setSelection(0);
			return true;
		} else if (id == R.id.menu_goto_end) {
			mTextArea.setSelection(mTextArea.getText().length());
			return true;
		}
		return false;
	}

	/**
	 * Turns the line breaks of a note into HTML breaks, for Html.fromHtml and for the note's web
	 * view. The web view (toRTE) renders HTML even when HTML support is off; the note is then plain
	 * text, so its markup characters are escaped first.
	 */
	public static String formatBreak(final Context context, final String text, final boolean toRTE) {
		String html = text;
		if (toRTE && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.key_pref_html_support),
				Boolean.parseBoolean(context.getString(R.string.def_pref_html_support)))) {
			html = TextUtils.htmlEncode(text);
		}
		return html.replace("\n", "<br/>");
	}

	// Returns the edited text to the caller
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			getIntent().putExtra(TextArea.VALUE_KEY, mTextArea.getText().toString());
			setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(), RichTextEditorActivity.this));
			this.setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};
}
