/*
 * Result bean for a hide-until dialog; hideUntilDue starts true.
 */
package com.dg.gtd.android.helper;

public class HideUntilBean extends DialogCallbackBean {
    public int hideCode;
    public boolean hideUntilDue = true;
    public long hideUntil;
}
