/*
 * Forwards a menu item to both a page list and its detail view, asking the user first when the
 * detail view reports unsaved changes. Confirming lets both fragments handle the item and clears
 * the changed flag. Cancelling only closes the dialog. With no pending changes, both fragments
 * handle the item at once without a prompt.
 */
package com.dg.gtd.android.notebook.fragment.command;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.dg.cloud.dropbox.R;
import com.dg.gtd.android.notebook.fragment.PageListFragment;
import com.dg.gtd.android.notebook.fragment.ViewFragment;
import com.dg.gtd.common.Command;

public class AddPage implements Command {

	private final PageListFragment mPage;
	private final ViewFragment mDetail;
	private final MenuItem mItem;

	public AddPage(PageListFragment page, ViewFragment detail, MenuItem item) {
		mPage = page;
		mDetail = detail;
		mItem = item;
	}

	@Override
	public void execute() {
		if (mDetail.isChanged()) {
			// The dialog is built on the list fragment's activity, so that fragment must be
			// attached when execute runs.
			new AlertDialog.Builder(mPage.getActivity()).setIcon(com.dg.gtd.android.lite.R.drawable.ic_warning)
					.setMessage(com.dg.gtd.android.lite.R.string.msg_lose_changes)
					.setPositiveButton(com.dg.gtd.android.lite.R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							// The list handles the item before the detail view. The flag is reset
							// only after both have run, so the discarded edits do not prompt again
							// on the next command.
							mPage.clickHandler(mItem);
							mDetail.clickHandler(mItem);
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
			mPage.clickHandler(mItem);
			mDetail.clickHandler(mItem);
		}
	}
}
