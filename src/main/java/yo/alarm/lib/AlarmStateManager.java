/*
 * Receives the state-change broadcasts it builds itself, looks up the instance named by the
 * intent's data URI, and applies the requested state. A fired instance is stored and handed to the
 * app's alarm service. A snooze moves the instance ten minutes past now, stores it and registers
 * it again. A dismiss or miss cancels and deletes the instance, then has scheduleNext keep one
 * future ring for its alarm.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import rs.lib.Logger;

import yo.alarm.lib.provider.Alarm;
import yo.alarm.lib.provider.AlarmInstance;
import yo.host.HostApp;

/**
 * Moves alarm instances between their states: scheduled, fired, snoozed, dismissed or missed.
 * A snooze reschedules the same instance; a dismiss or miss removes it and schedules the next
 * ring of its alarm while the alarm is enabled.
 */
public class AlarmStateManager extends BroadcastReceiver {
	public static final String CHANGE_STATE_ACTION = "yo.alarm.CHANGE_STATE";
	public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
	public static final int SNOOZE_MINUTES = 10;

	private static final String LOG = "AlarmStateManager";

	public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
		Intent intent = new Intent(context, AlarmStateManager.class);
		intent.setAction(CHANGE_STATE_ACTION);
		intent.setData(AlarmInstance.getContentUri(instance.id));
		// The tag category makes the fire, snooze and dismiss intents for one instance differ,
		// because categories count when PendingIntents are matched.
		intent.addCategory(tag);
		intent.putExtra(ALARM_STATE_EXTRA, state);
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!CHANGE_STATE_ACTION.equals(intent.getAction()) || intent.getData() == null) {
			return;
		}
		AlarmInstance instance = AlarmInstance.getInstance(context.getContentResolver(), AlarmInstance.getId(intent.getData()));
		if (instance == null) {
			Logger.logWithTag(LOG, "onReceive(), no instance for " + intent.getData());
			return;
		}
		int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
		setChangeAlarmState(context, instance, state, Calendar.getInstance());
	}

	public static void setChangeAlarmState(Context context, AlarmInstance instance, int state, Calendar now) {
		Logger.logWithTag(LOG, "setChangeAlarmState(), " + instance + ", state=" + state);
		ContentResolver cr = context.getContentResolver();
		switch (state) {
			case AlarmInstance.FIRED_STATE:
				instance.alarmState = AlarmInstance.FIRED_STATE;
				AlarmInstance.updateInstance(cr, instance);
				HostApp.getInstance().getAlarmManager().onAlarmFired(context, instance);
				break;
			case AlarmInstance.SNOOZE_STATE:
				// now is cloned so the caller's Calendar stays unchanged; for example, a snooze at
				// 07:00 sets the ring to 07:10.
				Calendar time = (Calendar) now.clone();
				time.add(Calendar.MINUTE, SNOOZE_MINUTES);
				instance.setAlarmTime(time);
				instance.alarmState = AlarmInstance.SNOOZE_STATE;
				AlarmInstance.updateInstance(cr, instance);
				registerInstance(context, instance);
				HostApp.getInstance().getAlarmManager().onAlarmFinished.dispatch(instance);
				break;
			case AlarmInstance.DISMISSED_STATE:
			case AlarmInstance.MISSED_STATE:
				unregisterInstance(context, instance);
				AlarmInstance.deleteInstance(cr, instance.id);
				// scheduleNext runs after the delete, so the finished instance is no longer among
				// the instances it finds.
				scheduleNext(context, instance.alarmId, now);
				HostApp.getInstance().getAlarmManager().onAlarmFinished.dispatch(instance);
				break;
			default:
				Logger.logSevere("AlarmStateManager, unexpected state " + state);
		}
	}

	/**
	 * Makes sure an enabled alarm has its next ring scheduled; a disabled one has none.
	 */
	public static AlarmInstance scheduleNext(Context context, long alarmId, Calendar now) {
		ContentResolver cr = context.getContentResolver();
		Alarm alarm = Alarm.getAlarm(cr, alarmId);
		// If the alarm is enabled, the first stored instance is returned unchanged. Otherwise
		// every stored instance is cancelled and deleted, and null is returned.
		for (AlarmInstance old : AlarmInstance.getInstancesByAlarmId(cr, alarmId)) {
			if (alarm != null && alarm.enabled) {
				return old;
			}
			unregisterInstance(context, old);
			AlarmInstance.deleteInstance(cr, old.id);
		}
		if (alarm == null || !alarm.enabled) {
			return null;
		}
		// The new instance is the alarm's next ring after now. It is stored before it is
		// registered, so its id exists when the fire PendingIntent is built from it.
		AlarmInstance instance = AlarmInstance.addInstance(cr, alarm.createInstanceAfter(now));
		registerInstance(context, instance);
		return instance;
	}

	public static void registerInstance(Context context, AlarmInstance instance) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long time = instance.getAlarmTime().getTimeInMillis();
		PendingIntent operation = createFireIntent(context, instance);
		// From Android 6 the exact alarm may also fire during Doze idle. Before Android 6,
		// setExact is used. Without the exact-alarm grant a plain set is used, which the system
		// may deliver late.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AlarmCompat.isExactAlarmAvailable()) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
		} else if (AlarmCompat.isExactAlarmAvailable()) {
			am.setExact(AlarmManager.RTC_WAKEUP, time, operation);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, time, operation);
		}
	}

	public static void unregisterInstance(Context context, AlarmInstance instance) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The cancel matches the registration because createFireIntent rebuilds an equal intent
		// with the same request code.
		am.cancel(createFireIntent(context, instance));
	}

	private static PendingIntent createFireIntent(Context context, AlarmInstance instance) {
		Intent intent = createStateChangeIntent(context, "FIRE_TAG", instance, AlarmInstance.FIRED_STATE);
		// FLAG_UPDATE_CURRENT lets a snooze's new registration reuse the instance's existing
		// PendingIntent.
		return PendingIntent.getBroadcast(context, (int) instance.id, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
