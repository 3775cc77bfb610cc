/*
 * Empty activity subclass that adds no behavior to Activity.
 */
package com.dg.gtd.android.widget;

import android.app.Activity;

public class WidgetProxyActivity extends Activity {
}
