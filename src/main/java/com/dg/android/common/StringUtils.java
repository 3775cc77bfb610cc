/*
 * Blank-tolerant string helpers that treat null, empty and whitespace-only input alike as empty,
 * returning null, "" or a default for it and the trimmed text otherwise.
 */
package com.dg.android.common;

import android.text.TextUtils;

public class StringUtils {
    /**
     * Same as nullToEmpty: "  x " gives "x" and null gives "".
     */
    public static String trim(final CharSequence s) {
        return nullToEmpty(s);
    }

    public static String emptyToNull(final CharSequence s) {
        // Unlike the others, a non-blank value comes back untrimmed, so " a " stays " a ".
        return TextUtils.isEmpty(s) || s.toString().trim().length() == 0 ? null : s.toString();
    }

    public static String nullToEmpty(final CharSequence s) {
        return TextUtils.isEmpty(s) || s.toString().trim().length() == 0 ? "" : s.toString().trim();
    }

    public static String emptyToDefault(final CharSequence s, final String defaultStr) {
        return TextUtils.isEmpty(s) || s.toString().trim().length() == 0 ? defaultStr : s.toString().trim();
    }

    public static boolean isEmpty(final CharSequence s) {
        return TextUtils.isEmpty(s) || s.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(final CharSequence s) {
        return !isEmpty(s);
    }
}
