package com.dg.gtd.android.activity;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets managed dialogs run the framework's own code. The stock shadow builds them through
 * onCreateDialog(int), while Android calls onCreateDialog(int, Bundle), which the editors override.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, real).removeDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, real).dismissDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);

		@Direct
		void dismissDialog(int id);
	}
}
