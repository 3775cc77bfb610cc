/*
 * Hands a new cursor to the page list through setListAdapter, guarded by a confirmation dialog
 * when the detail view reports unsaved changes. Accepting swaps the cursor and clears the changed
 * flag, while cancelling leaves the list on its current cursor. Without pending changes, the
 * cursor is passed straight through.
 */
package com.dg.gtd.android.notebook.fragment.command;

import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.dg.cloud.dropbox.R;
import com.dg.gtd.android.notebook.fragment.PageListFragment;
import com.dg.gtd.android.notebook.fragment.ViewFragment;
import com.dg.gtd.common.Command;

public class ChangeCursor implements Command {

	private final PageListFragment mPage;
	private final ViewFragment mDetail;
	private final Cursor mCursor;

	public ChangeCursor(PageListFragment page, ViewFragment detail, Cursor cursor) {
		mPage = page;
		mDetail = detail;
		mCursor = cursor;
	}

	@Override
	public void execute() {
		if (mDetail.isChanged()) {
			// The dialog needs the list fragment to be attached to an activity at this point.
			new AlertDialog.Builder(mPage.getActivity()).setIcon(com.dg.gtd.android.lite.R.drawable.ic_warning)
					.setMessage(com.dg.gtd.android.lite.R.string.msg_lose_changes)
					.setPositiveButton(com.dg.gtd.android.lite.R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							mPage.setListAdapter(mCursor);
							// The flag is cleared after the swap, so the edits just discarded will
							// not trigger the same warning again.
							mDetail.setChanged(false);
							dialoginterface.dismiss();
						}
					})
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							dialoginterface.dismiss();
						}
					}).create().show();
		} else {
			mPage.setListAdapter(mCursor);
		}
	}
}
