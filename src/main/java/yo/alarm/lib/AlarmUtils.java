package yo.alarm.lib;

import androidx.core.app.NotificationManagerCompat;

import rs.lib.RsSystemContext;

public class AlarmUtils {
	/**
	 * True when the user has turned the app's notifications off, so no alarm notification can be
	 * shown.
	 */
	public static boolean isNotificationSuppressed() {
		return !NotificationManagerCompat.from(RsSystemContext.geti().getContext()).areNotificationsEnabled();
	}
}
