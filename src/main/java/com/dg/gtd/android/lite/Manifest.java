/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class for use in code.
 */
package com.dg.gtd.android.lite;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE_ACTIVITY = "dgt.permission.PRIVATE_ACTIVITY";
        public static final String PRIVATE_PROVIDERS = "dgt.permission.PRIVATE_PROVIDERS";
        public static final String PRIVATE_WIDGET = "dgt.permission.PRIVATE_WIDGET";
    }
}
