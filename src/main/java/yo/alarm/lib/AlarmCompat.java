package yo.alarm.lib;

import android.os.Build;

public class AlarmCompat {
	/**
	 * AlarmManager.setExact() is there from KitKat on; older systems only set inexact alarms.
	 */
	public static boolean isExactAlarmAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
