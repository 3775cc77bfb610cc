/*
 * Empty Activity subclass adding no behaviour to the platform Activity.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;

public class Outline extends Activity {
}
