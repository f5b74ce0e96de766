/*
 * Posts one ongoing, top-priority notification for a ringing alarm instance. Tapping it, or its
 * full-screen intent, opens the main activity with the alarm intent. Its two actions broadcast a
 * snooze or dismiss state change to AlarmStateManager. cancel() removes it only if show() posted
 * it; after dispose() both calls do nothing.
 */
package yo.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;

import rs.lib.locale.Platform;

import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmInstance;

/**
 * The notification of a ringing alarm, with snooze and dismiss actions.
 */
public class AlarmNotifier {
	private static final String CHANNEL_ID = "alarm";
	/**
	 * The id is fixed, so showing another instance replaces the current notification.
	 */
	private static final int NOTIFICATION_ID = 2000;

	private Context myContext;
	private boolean myIsShown;

	public AlarmNotifier(Context context) {
		myContext = context.getApplicationContext();
	}

	public void show(AlarmInstance instance) {
		if (myContext == null) return;
		NotificationManager nm = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 a notification needs a channel. Creating a channel that already
			// exists has no effect, so each show() can call this.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, Platform.translate("Alarm Clock"), NotificationManager.IMPORTANCE_HIGH));
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// The instance id, cut to int, is the request code, so each instance gets its own content
		// PendingIntent.
		PendingIntent content = PendingIntent.getActivity(myContext, (int) instance.id,
			AlarmService.createAlarmIntent(myContext, instance), flags);
		Intent snooze = AlarmStateManager.createStateChangeIntent(myContext, "SNOOZE_TAG", instance, AlarmInstance.SNOOZE_STATE);
		Intent dismiss = AlarmStateManager.createStateChangeIntent(myContext, "DISMISS_TAG", instance, AlarmInstance.DISMISSED_STATE);
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(instance.getAlarmTime().getTime());
		// Request codes 1 and 2, together with the different categories on the intents, keep the
		// snooze and dismiss PendingIntents apart.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
			.setContentTitle(Platform.translate("Alarm Clock"))
			.setContentText(time)
			.setCategory(NotificationCompat.CATEGORY_ALARM)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setOngoing(true)
			.setContentIntent(content)
			.setFullScreenIntent(content, true)
			.addAction(0, Platform.translate("Snooze"), PendingIntent.getBroadcast(myContext, 1, snooze, flags))
			.addAction(0, Platform.translate("Dismiss"), PendingIntent.getBroadcast(myContext, 2, dismiss, flags));
		nm.notify(NOTIFICATION_ID, builder.build());
		myIsShown = true;
	}

	public void cancel() {
		if (myContext == null || !myIsShown) return;
		NotificationManager nm = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		myIsShown = false;
	}

	public void dispose() {
		myContext = null;
	}
}
