/*
 * Static helpers for the foreground location permissions: checks for a location fix accept either
 * fine or coarse access.
 */
package yo.host;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {
	public static String[] getLocationPermissions() {
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	}

	/**
	 * Either of the location permissions is enough for a location fix.
	 */
	public static boolean isLocationGranted(Context context) {
		// Returns on the first granted permission; false only when both are denied.
		for (String permission : getLocationPermissions()) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}
}
