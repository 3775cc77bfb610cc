/*
 * Holds the constants that activities, receivers and services share. It keeps integer codes in
 * numeric bands, string keys for intent extras and flags, action and category strings, and one
 * content URI. It extends DgtIntent, so callers can reach those inherited members through this
 * class as well.
 */
package com.dg.gtd.android.intent;

import android.net.Uri;

import com.dg.common.constant.DgtIntent;

public class GtdIntentList extends DgtIntent {
    /**
     * These codes sit in bands. The 100s are for the footer and filter refresh, the 200s for list,
     * context, tag and goal edits, and 300 and 400 are the quick task and preferences.
     */
    public static final int REQ_CODE_FOOTER_SETTINGS = 100;
    public static final int REQ_CODE_FOOTER_CONTEXTS = 101;
    public static final int REQ_CODE_FOOTER_TAGS = 102;
    public static final int REQ_CODE_FOOTER_STATUS = 103;
    public static final int REQ_CODE_FOOTER_SEARCH = 104;
    public static final int REQ_CODE_REFRESH_FILTERS = 110;

    public static final int REQ_CODE_QUICK_TASK = 300;
    public static final int REQ_CODE_PREFERENCES = 400;

    public static final int REQ_CODE_EDIT_CUSTOM_LIST = 200;
    public static final int REQ_CODE_EDIT_CONTEXT = 210;
    public static final int REQ_CODE_EDIT_TAG = 220;
    public static final int REQ_CODE_EDIT_GOAL = 230;

    /**
     * Project and checklist edits start the 1000s, bulk actions use the 2000s, and the date and
     * time pickers use 501 to 505.
     */
    public static final int REQ_CODE_EDIT_PROJECT = 1001;
    public static final int REQ_CODE_EDIT_CHECKLIST = 1002;

    public static final int REQ_CODE_BULK_MOVE = 2000;
    public static final int REQ_CODE_BULK_SCHEDULE = 2001;

    public static final int REQ_CODE_CALENDAR_DUE_DATE = 501;
    public static final int REQ_CODE_CALENDAR_START_DATE = 502;
    public static final int REQ_CODE_CALENDAR_HIDE_UNTIL = 503;
    public static final int REQ_CODE_CALENDAR_REMIND = 504;
    public static final int REQ_CODE_TIME_REMIND = 505;

    public static final int VOICE_RECOGNITION_REQUEST_CODE = 8000;

    /**
     * This shares its value with REQ_CODE_EDIT_PROJECT. It is a dialog id, not a request code, so
     * it is matched in a different place.
     */
    public static final int DIALOG_ID_DELETE  = 1000;

    public static final String EXTRA_REFRESH_FILTERS_KEY = "EXTRA_REFRESH_FILTERS_KEY";
    public static final String NAV_SHOW_NAVBAR = "nav_show_navbar";
    public static final String NAV_GOTO = "nav_goto";
    public static final String NAV_CURSOR_POS = "nav_cursor_pos";
    public static final String NAV_CURSOR_COUNT = "nav_cursor_count";

    public static final String FLAG_EDIT = "flag_edit";
    public static final String FLAG_IMMEDIATE = "flag_immediate";
    public static final String FLAG_WIDGET = "flag_widget";
    public static final String FLAG_TOGGLED_TO_PARENT_TASK_TYPE = "flag_toggled_to_parent_task_type";
    public static final String FLAG_SKIP_TASK_TYPE_CHOICE = "flag_skip_task_type_choice";
    public static final String FLAG_QUICK_TASK = "flag_quick_task";

    public static final String CATEGORY_TASKLIST = "dgt.intent.category.TASKLIST";
    public static final String ACTION_QUICK_ADD = "com.dgt.gtd.intent.action.ACTION_QUICK_ADD";

    public static final String UTILITY_SERVICE = "com.dg.gtd.sync.UTILITY_SERVICE";
    /**
     * This is a string key for an extra, not one of the integer codes above.
     */
    public static final String REQUEST_CODE = "requestCode";


    public static final String ALARM_ALERT_ACTION = "com.dg.intent.action.ALARM_ALERT";
    public static final String AUTOMATIC_BACKUP = "com.dg.intent.action.AUTOMATIC_BACKUP";

    /**
     * The URI is parsed once, when the class loads. It uses the content scheme with authority
     * com.dg.gtd.provider.generic and path task.
     */
    public static final Uri GENERIC_TASK_CONTENT_URI = Uri.parse("content://com.dg.gtd.provider.generic/task");


}
