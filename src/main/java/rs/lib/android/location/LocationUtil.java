/*
 * Reports whether location is switched on in system settings, using the compat check on the system
 * location manager.
 */
package rs.lib.android.location;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class LocationUtil {
	/**
	 * Whether location is switched on in the system settings.
	 */
	public static boolean isLocationServiceEnabled(Context context) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// A missing location service reads as location switched off instead of failing on null.
		if (lm == null) return false;
		return LocationManagerCompat.isLocationEnabled(lm);
	}
}
