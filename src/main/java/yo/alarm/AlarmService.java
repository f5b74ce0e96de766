package yo.alarm;

import android.content.Context;
import android.content.Intent;

import rs.lib.Logger;
import rs.lib.event.Signal;

import yo.alarm.lib.provider.AlarmInstance;

/**
 * Hands a fired alarm to the app: to the main screen's listener when it is in front, otherwise
 * it launches the main activity with the alarm intent, which turns the screen on.
 */
public class AlarmService {
	public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

	public Signal<AlarmInstance> onAlarmStarted = new Signal<>();
	// A snooze or dismiss, e.g. from the notification, for the main screen to close its prompt.
	public Signal<AlarmInstance> onAlarmFinished = new Signal<>();

	private boolean myIsInBackground = true;
	// The fired instance whose prompt the main screen holds (or, started by its ring, is to show), -1 for none.
	private long myPromptedId = -1;

	public void setInBackground(boolean value) {
		myIsInBackground = value;
	}

	public boolean isInBackground() {
		return myIsInBackground;
	}

	public long getPromptedId() {
		return myPromptedId;
	}

	public void setPromptedId(long value) {
		myPromptedId = value;
	}

	public void onAlarmFired(Context context, AlarmInstance instance) {
		Logger.logDebug("AlarmService.onAlarmFired(), " + instance + ", inBackground=" + myIsInBackground);
		if (!myIsInBackground && onAlarmStarted.hasListeners()) {
			onAlarmStarted.dispatch(instance);
			return;
		}
		context.startActivity(createAlarmIntent(context, instance));
	}

	public static Intent createAlarmIntent(Context context, AlarmInstance instance) {
		Intent intent = new Intent(ACTION_ALARM_TRIGGERED);
		intent.setClassName(context, "yo.activity.MainActivity");
		intent.putExtra("_id", instance.id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		return intent;
	}
}
