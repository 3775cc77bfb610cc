/*
 * Shows one app-wide progress dialog built in code: a progress bar beside a message inside an
 * AlertDialog. The dialog and its bar live in static fields, so showDialog, setProgress,
 * isDialogVisible and dismissDialog all act on the same instance; the two shorter showDialog
 * overloads default to an indeterminate bar with no cancel listener.
 */
package com.dg.android.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ProgressDialogHelper {

    private static AlertDialog dialog;
    private static ProgressBar progressBar;

    public static void showDialog(Context context, String progressMesage) {
        showDialog(context, progressMesage, true, 0);
    }

    public static void showDialog(Context context, String progressMesage, boolean indeterminate, int max) {
        showDialog(context, progressMesage, indeterminate, max, null);
    }

    @SuppressLint("SetTextI18n")
    public static void showDialog(Context context, String progressMesage, boolean indeterminate, int max, DialogInterface.OnCancelListener listener) {
        // While a dialog is held, further calls change nothing, including message, max and
        // listener; call dismissDialog first to show a new one.
        if (dialog == null) {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            // Padding values are raw pixels, not density-independent units.
            ll.setPadding(30, 30, 30, 30);
            ll.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llParam.gravity = Gravity.CENTER;
            ll.setLayoutParams(llParam);

            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(indeterminate);
            progressBar.setPadding(0, 0, 30, 0);
            progressBar.setLayoutParams(llParam);
            // Only a determinate bar gets a range; e.g. max 50 with setProgress(25) shows it half
            // full.
            if (!indeterminate) {
                progressBar.setMax(max);
                progressBar.setProgress(0);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            TextView tvText = new TextView(context);
            tvText.setText(progressMesage);
            tvText.setTextSize(15);
            tvText.setLayoutParams(params);

            ll.addView(progressBar);
            ll.addView(tvText);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Back press or outside touch cancels and fires the listener, but leaves the static
            // field set.
            builder.setCancelable(true);
            builder.setView(ll);

            dialog = builder.create();
            dialog.setOnCancelListener(listener);
            dialog.show();

            // Window size is set after show, once the window exists, shrinking the dialog to wrap
            // its content.
            if (dialog != null && dialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        }
    }

    public static boolean isDialogVisible() {
        // isShowing makes a canceled dialog read as not visible even though the field is still
        // set.
        return dialog != null && dialog.isShowing();
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets the next showDialog build a fresh dialog.
            dialog = null;
        }
    }

    public static void setProgress(int progress) {
        // Does nothing until a dialog has been built.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
