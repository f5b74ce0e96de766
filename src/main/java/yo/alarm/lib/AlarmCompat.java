/*
 * Reports whether exact alarms can be scheduled: always before Android 12, and from then on only
 * when the system alarm service says the app may.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import rs.lib.RsSystemContext;

public class AlarmCompat {
	/**
	 * Exact alarms need the user's grant from Android 12 on.
	 */
	public static boolean isExactAlarmAvailable() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true;
		}
		AlarmManager am = (AlarmManager) RsSystemContext.geti().getContext().getSystemService(Context.ALARM_SERVICE);
		return am != null && am.canScheduleExactAlarms();
	}
}
