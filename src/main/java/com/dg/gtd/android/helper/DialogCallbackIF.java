/*
 * Callback for a dialog's positive button; request codes identify the sending dialog.
 */
package com.dg.gtd.android.helper;

public interface DialogCallbackIF {
	public static final int REQ_CODE_DURATION = 1;
	public static final int REQ_CODE_HIDE_UNTIL = 2;
	
	public void onClickDialogPositiveButton(int requestCode, DialogCallbackBean bean);
}
