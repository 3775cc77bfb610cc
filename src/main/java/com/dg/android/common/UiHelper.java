package com.dg.android.common;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Static view helpers shared by the screens.
 */
public class UiHelper {

    private UiHelper() {
    }

    /**
     * Pads the view by the system bars it lies under, so its content stays clear of them.
     */
    public static void applyEdgeToEdge(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    /**
     * Colour value of a theme attribute of the context's theme.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * A message with one button that closes it.
     */
    public static void showDialog(Activity activity, int messageResId, int buttonResId) {
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(buttonResId, null)
                .create()
                .show();
    }
}
