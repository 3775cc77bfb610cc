package com.dg.gtd.android.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.md.AbstractFragmentActivity;

/**
 * Base of the category screens (contexts, tags, statuses). The action bar holds one button that
 * toggles edit mode: it reads "edit" in view mode and "done" while editing, and each press calls
 * onEditPress. Home goes through the back dispatcher, so the subclass's back callback still sets
 * the result.
 */
public abstract class AbstractCategoryActivity extends AbstractFragmentActivity {

	private MenuItem mEditButton;

	/**
	 * Called by the edit button; the subclass switches between view and edit mode.
	 */
	protected abstract void onEditPress();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mEditButton = menu.add(Menu.NONE, R.id.action_edit, Menu.NONE, R.string.btn_edit);
		mEditButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			onEditPress();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * true while editing: the button then reads "done"; false gives "edit" back.
	 */
	protected void setEditButton(boolean editing) {
		if (mEditButton != null) {
			mEditButton.setTitle(editing ? R.string.btn_done : R.string.btn_edit);
		}
	}
}
