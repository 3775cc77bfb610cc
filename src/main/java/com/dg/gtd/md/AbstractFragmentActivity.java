/*
 * Base activity that applies the app's theme before the window is created, draws content edge to
 * edge, and sets the configured locale on the base context before it is attached.
 */
package com.dg.gtd.md;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dg.android.common.UiHelper;
import com.dg.gtd.android.GtdApplication;
import com.dg.gtd.android.helper.GuiHelper;

public abstract class AbstractFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be set before super.onCreate so that it applies to every view inflated
		// from then on.
		super.setTheme(GuiHelper.getThemeMd(this));
		super.onCreate(savedInstanceState);
		UiHelper.applyEdgeToEdge(this, android.R.id.content);
	}
	
    @Override
    protected void attachBaseContext(Context base) { 
    	GtdApplication.setConfigLocale(base);
        super.attachBaseContext(base); 
    }
}
