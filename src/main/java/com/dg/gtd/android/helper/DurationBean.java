/*
 * Carries duration values from a dialog in public int fields.
 */
package com.dg.gtd.android.helper;

public class DurationBean extends DialogCallbackBean {
    public int duration;
    public int days;
    public int hours;
    public int minutes;
}
