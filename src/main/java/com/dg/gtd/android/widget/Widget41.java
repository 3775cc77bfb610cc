/*
 * Widget provider variant whose getMaxRows reports a limit of eight rows.
 */
package com.dg.gtd.android.widget;

public class Widget41 extends WidgetProvider {
    @Override
    protected int getMaxRows() {
        return 8;
    }
}
