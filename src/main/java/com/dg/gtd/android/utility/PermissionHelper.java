package com.dg.gtd.android.utility;

import android.os.Build;

/**
 * Runtime permissions the app may prompt for.
 */
public class PermissionHelper {

	private PermissionHelper() {
	}

	/**
	 * A permission, the message shown before it is requested and the first API level that asks
	 * for it at run time.
	 */
	public static class PermissionInfo {
		public final String permission;
		public final int messageResId;
		public final int minSdk;

		public PermissionInfo(String permission, int messageResId, int minSdk) {
			this.permission = permission;
			this.messageResId = messageResId;
			this.minSdk = minSdk;
		}

		/**
		 * Only a permission this device asks for at run time can be requested.
		 */
		public static boolean isEligible(PermissionInfo permissionInfo) {
			return permissionInfo != null && Build.VERSION.SDK_INT >= permissionInfo.minSdk;
		}
	}
}
