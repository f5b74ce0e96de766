/*
 * Checks whether a permission is granted by passing the question unchanged to PermissionUtil.
 */
package rs.lib.android.util;

import android.content.Context;

import rs.lib.android.PermissionUtil;

public class HostPermissionUtil {
	public static boolean checkPermission(Context context, String permission) {
		return PermissionUtil.isGranted(context, permission);
	}
}
