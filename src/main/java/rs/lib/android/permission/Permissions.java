/*
 * Reports whether a runtime permission is granted by handing the check to PermissionUtil.
 */
package rs.lib.android.permission;

import android.content.Context;

import rs.lib.android.PermissionUtil;

public class Permissions {
	public static boolean isGranted(Context context, String permission) {
		return PermissionUtil.isGranted(context, permission);
	}
}
