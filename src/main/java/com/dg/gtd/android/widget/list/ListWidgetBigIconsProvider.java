/*
 * List widget variant that keeps all of ListWidgetProvider's update and click handling, changing
 * only the layout and the component class used for lookups and click broadcasts.
 */
package com.dg.gtd.android.widget.list;

import com.dg.gtd.android.lite.R;

public class ListWidgetBigIconsProvider extends ListWidgetProvider {
    @SuppressWarnings("unused")
    private static final String TAG = "ListWidgetBigIconsProvider";

    @Override
    protected Class getWidgetClass() {
        return ListWidgetBigIconsProvider.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_widget_big_icons;
    }
}
