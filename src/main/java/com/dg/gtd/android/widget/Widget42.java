/*
 * Widget provider variant whose getMaxRows reports a limit of eighteen rows.
 */
package com.dg.gtd.android.widget;

public class Widget42 extends WidgetProvider {
    @Override
    protected int getMaxRows() {
        return 18;
    }
}
