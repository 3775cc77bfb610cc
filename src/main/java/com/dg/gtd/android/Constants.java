package com.dg.gtd.android;

import android.net.Uri;

import com.dg.common.constant.DgtIntent;

public interface Constants {

    String FOLDER_AUTHORITY = "com.dg.gtd.provider.folder";
    String CONTEXT_AUTHORITY = "com.dg.gtd.provider.context";
    String TASK_AUTHORITY = "com.dg.gtd.provider.task";
    String TAG_AUTHORITY = "com.dg.gtd.provider.tag";
    String GENERIC_PROVIDER_AUTHORITY = "com.dg.gtd.provider.generic";

    Uri FOLDER_CONTENT_URI = Uri.parse("content://" + FOLDER_AUTHORITY + "/folder");
    Uri CONTEXT_CONTENT_URI = Uri.parse("content://" + CONTEXT_AUTHORITY + "/context");
    Uri TASK_CONTENT_URI = Uri.parse("content://" + TASK_AUTHORITY + "/task");
    Uri TAG_CONTENT_URI = Uri.parse("content://" + TAG_AUTHORITY + "/tag");
    Uri TASK_GENERIC_CONTENT_URI = Uri.parse("content://" + GENERIC_PROVIDER_AUTHORITY + "/task");
    Uri NOTEBOOK_CONTENT_URI = Uri.parse("content://" + GENERIC_PROVIDER_AUTHORITY + "/notebook");
    /**
     * This authority is written out in full rather than taken from a constant, and its path is the
     * enum constant name of PREFERENCES.
     */
    Uri GENERIC_TOODLEDO_CONTENT_URI = Uri.parse("content://com.dg.gtd.toodledo.provider.generic/" + DgtIntent.Operation.PREFERENCES.name());
}
