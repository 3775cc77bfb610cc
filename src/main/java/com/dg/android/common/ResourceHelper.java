/*
 * Looks up a string resource by its name at run time; getIdentifier returns 0 for an unknown name,
 * so getString throws and "n/a" comes back after logging.
 */
package com.dg.android.common;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {

    private static final String TAG = "ResourceHelper";

    public static String getStringFromKey(Context context, String name) {
        String value;
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            value = context.getString(id);
        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, String.format("Resource key not found: %s", name), e);
            value = "n/a";
        }
        return value;
    }

}
