/*
 * Selects a list position in the page list, first asking for confirmation when the detail view
 * reports unsaved changes. The position is fixed when the command is built and used unchanged in
 * either path. Accepting selects it and clears the changed flag. Cancelling keeps the current
 * selection and the unsaved state of the detail view.
 */
package com.dg.gtd.android.notebook.fragment.command;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dg.cloud.dropbox.R;
import com.dg.gtd.android.notebook.fragment.PageListFragment;
import com.dg.gtd.android.notebook.fragment.ViewFragment;
import com.dg.gtd.common.Command;

public class SelectListItem implements Command {

	private final PageListFragment mPage;
	private final ViewFragment mDetail;
	private final int mPosition;

	public SelectListItem(PageListFragment page, ViewFragment detail, int position) {
		mPage = page;
		mDetail = detail;
		mPosition = position;
	}

	@Override
	public void execute() {
		if (mDetail.isChanged()) {
			// The dialog is created on the list fragment's activity, so that fragment must be
			// attached.
			new AlertDialog.Builder(mPage.getActivity()).setIcon(com.dg.gtd.android.lite.R.drawable.ic_warning)
					.setMessage(com.dg.gtd.android.lite.R.string.msg_lose_changes)
					.setPositiveButton(com.dg.gtd.android.lite.R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							mPage.selectListItem(mPosition);
							// The flag is reset only after the new item is selected, so the
							// abandoned edits are not reported again.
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
			mPage.selectListItem(mPosition);
		}
	}
}
