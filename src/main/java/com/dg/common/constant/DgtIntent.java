/*
 * Gathers the string and number keys the app and its plugins share: package names, intent actions,
 * extra keys and content provider authorities. It also defines the enums that name background
 * operations and cloud services. Operation and CloudingService can turn a plain string, such as an
 * intent extra, back into a constant through a linear lookup that returns null when nothing
 * matches.
 */
package com.dg.common.constant;

public class DgtIntent {
    /**
     * Constant that hold the complete GTD package name.
     *
     */
    public static final String PKG_NAME_GTD = "com.dg.gtd.android.lite";
    /**
     * Package names of the related plugin apps, kept next to the main package name so checks for
     * installed plugins can use them.
     */
    public static final String PKG_NAME_GTD_TOODLEDO = "com.dg.gtd.toodledo.demo";
    public static final String PKG_NAME_GTD_VALUE_PACK = "com.dg.gtd.vp";
    public static final String PKG_NAME_GTD_PURE_PLUGIN = "com.dg.gtd.plugin.pure";

    /**
     * Constant that hold the complete AndFTP package name.
     *
     */
    public static final String PKG_NAME_ANDFTP = "lysesoft.andftp";

    /**
     * Include-stopped-packages flag (same value as the one declared in the Intent class).
     *
     */
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;


    /**
     * The authority for the generic provider.
     */
    public static final String GENERIC_AUTHORITY = "content://com.dg.gtd.provider.generic/";

    /**
     * Constants that represent the intent filter for widget actions.
     *
     */
    public static final String WIDGET_CLICK="WIDGET_CLICK";
    public static final String WIDGET_BADGE_CLICK="WIDGET_BADGE_CLICK";
    /**
     * Operations a service can be asked to perform, identified only by the constant names.
     */
    public enum ServiceOperations
    {
        CancelNotification
        , UpdateFloatingTasks;
    }

    /**
     * Each operation carries a string name and a numeric id. The ids run from 1 to 21 in
     * declaration order, except VIEW_CHANGELOG, which uses 99. Lookup goes by the string name, not
     * by the enum constant name.
     */
    public enum Operation
    {
        BACKUP_BEFORE_SYNC("backup_before_sync", 1)
        , AUTHENTICATE("authenticate", 2)
        , SYNCHRONIZE("synchronize", 3)
        , RESET_SYNCHRONIZE("reset_synchronize", 4)
        , AUTO_SYNCHRONIZE("auto_sync", 5)
        , CLEAN_SETTINGS("clean_settings", 6)
        , CLEAR_TIMESTAMPS("clear_timestamps", 7)
        , CLEAR_CREDENTIALS("clear_credentials", 8)
        , SYNC_BACKGROUND("sync_background", 9)
        , RESTORE("restore", 10)
        , GET_RESTORE_FILES("get_restore_files", 11)
        , BACKUP("backup", 12)
        , PREFERENCES("prefs", 13)
        , SET_UUID("set_uuid", 14)
        , UPDATE_PARENT_DUEDATE("updateParentDuedate", 15)
        , UPDATE_LAST_MANUAL_SYNC_DATE("updateLastManualSyncDate", 16)
        , UPDATE_LAST_AUTO_SYNC_DATE("updateLastAutoSyncDate", 17)
        , SET_NEXT_ALARM("setNextAlarm", 18)
        , FIX_INCONSISTENCES("fixInconsistences", 19)
        , SYNC_SETTINGS("syncSettings", 20)
        , UNREGISTER_SERVICE("unregisterService", 21)
        , VIEW_CHANGELOG("changelog", 99);


        public int getOperationId() {
            return opId;
        }
        public String getOperationName() {
            return opName;
        }

        private String opName;
        private int opId;

        private Operation(String opName, int opId)
        {
            this.opName = opName;
            this.opId = opId;
        }

        /**
         * Scans values() in declaration order and returns the first operation whose string name
         * matches exactly; the match is case-sensitive. "auto_sync" gives AUTO_SYNCHRONIZE, while
         * "AUTO_SYNC" and "AUTO_SYNCHRONIZE" both give null. An unknown name gives null, so
         * callers must check the result.
         */
        public static Operation operationLookup(String operationName)
        {
            Operation res = null;
            Operation[] arr = Operation.values();
            for (Operation o : arr)
            {
                // equals is called on the stored name, so a null argument compares false and
                // yields null instead of throwing.
                if (o.getOperationName().equals(operationName))
                {
                    res = o;
                    break;
                }
            }
            return res;
        }
    }

    public enum CloudingService
    {
        Toodledo
        , Dropbox
        , FTP;

        /**
         * Unlike Operation, this matches the enum constant name itself and ignores case, so
         * "dropbox" and "DROPBOX" both give Dropbox. A null or unknown name gives null.
         */
        public static CloudingService serviceLookup(String serviceName)
        {
            CloudingService res = null;
            CloudingService[] arr = CloudingService.values();
            for (CloudingService s : arr)
            {
                if (s.name().equalsIgnoreCase(serviceName))
                {
                    res = s;
                    break;
                }
            }
            return res;
        }
    }

    // Clouding service constants
    public static final String CLOUDING_SERVICE = "CLOUDING_SERVICE";
    /** Holds the clouding service operation to execute. */
    public static final String CLOUDING_OPERATION = "operation";
    /** Holds the clouding service alias. */
    public static final String CLOUDING_SERVICE_ALIAS = "service";
    /** Holds the clouding service file name. */
    public static final String CLOUDING_FILE_NAME = "file_name";
    /** Holds the zip required flag. */
    public static final String CLOUDING_ZIP_REQUIRED = "zip_required";

    /**
     * Action strings for the plugin services and the value pack entry point.
     */
    public static final String ACTION_GTD_TOODLEDO_SERVICE = "com.dg.gtd.toodledo.SERVICE";
    public static final String ACTION_ARG = "com.dg.gtd.action.argument";
    public static final String ACTION_GTD_VALUE_PACK = "com.dg.gtd.vp.MAIN";
    public static final String ACTION_GTD_VP_SYNC_SERVICE = "com.dg.gtd.vp.sync.SERVICE";
    // sync utility service
    public static final String ACTION_GTD_UTILITY_SERVICE = "com.dg.gtd.sync.UTILITY_SERVICE";
    /**
     * Action string for the sync alarm alert.
     */
    public static final String SYNC_ALARM_ALERT_ACTION = "com.dg.intent.action.SYNC_ALARM_ALERT";

    public static final String WIDGET_FORCE_UPDATE = "com.dg.intent.action.FORCE_WIDGET_UPDATE";

    public static final String MARKET_PACKAGE_DETAILS_PREFIX = "market://details?id=";


    // ACTION BAR SEARCH
    public static final String LOCATOR_FILTER_PRIVATE = "com.dg.gtd.LOCATOR_FILTER_PRIVATE";
    /**
     * Public counterpart of LOCATOR_FILTER_PRIVATE for action bar search.
     */
    public static final String LOCATOR_FILTER = "com.dg.gtd.LOCATOR_FILTER";

    // DROPBOX
    public static final String DROPBOX_PROVIDER_AUTHORITY = "com.dg.gtd.vp.dropbox.provider";

    // TOODLEDO
    public static final String TOODLEDO_PROVIDER_AUTHORITY = "com.dg.gtd.toodledo.provider.generic";
    /**
     * Toodledo plugin main action, alongside the provider authority above.
     */
    public static final String ACTION_GTD_TOODLEDO = "com.dg.gtd.toodledo.MAIN";

    // main actions of the application and its plugins
    public static final String DGT_GTD_MAIN_ACTION = "com.dg.gtd.MAIN";
    /**
     * Main actions of the value pack's FTP and Dropbox parts.
     */
    public static final String ACTION_GTD_VP_FTP = "com.dg.gtd.vp.ftp.MAIN";
    public static final String ACTION_GTD_VP_DROPBOX = "com.dg.gtd.vp.dropbox.MAIN";

    // provider constants
    public static final String PURE_PROVIDER_AUTHORITY = "dgt.gtd.plugin.pure.dataprovider";

    // for external query
    public static final String VIEW_HOTLIST_ACTION ="com.dg.gtd.android.activity.ACTION_VIEW_HOTLIST";
    /**
     * Actions other apps can send to view, edit, complete, insert or delete an item.
     */
    public static final String VIEW_ACTION = "com.dg.gtd.android.activity.ACTION_VIEW";
    public static final String EDIT_ACTION = "com.dg.gtd.android.activity.ACTION_EDIT";
    public static final String COMPLETE_ACTION = "com.dg.gtd.android.activity.ACTION_COMPLETE";
    public static final String INSERT_ACTION = "com.dg.gtd.android.activity.ACTION_INSERT";
    public static final String DELETE_ACTION = "com.dg.gtd.android.activity.ACTION_DELETE";

}
