/*
 * Widget provider variant whose getMaxRows reports a limit of thirty rows.
 */
package com.dg.gtd.android.widget;

public class Widget43 extends WidgetProvider {
    @Override
    protected int getMaxRows() {
        return 30;
    }
}
