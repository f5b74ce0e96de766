package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import rs.lib.Logger;

import yo.alarm.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.Alarm;
import yo.alarm.lib.provider.AlarmInstance;
import yo.host.HostApp;

/**
 * Puts the alarms back into the system alarm manager, which forgets them on reboot and on a
 * time or time-zone change.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug("AlarmInitReceiver, action=" + intent.getAction());
		final PendingResult result = goAsync();
		new Thread(() -> {
			initAlarms(context);
			result.finish();
		}).start();
	}

	/**
	 * An instance whose time has passed while nobody was there to hear it counts as missed, and
	 * its alarm moves on to the next ring; a fired one too, unless the main screen in front holds
	 * its prompt. Every enabled alarm ends with one scheduled instance.
	 */
	public static void initAlarms(Context context) {
		ContentResolver cr = context.getContentResolver();
		Calendar now = Calendar.getInstance();
		AlarmService service = HostApp.getInstance().getAlarmManager();
		for (AlarmInstance instance : AlarmInstance.getInstances(cr, null)) {
			if (instance.alarmState == AlarmInstance.FIRED_STATE && !service.isInBackground() && service.getPromptedId() == instance.id) {
				continue;
			}
			if (instance.getAlarmTime().before(now)) {
				AlarmStateManager.setChangeAlarmState(context, instance, AlarmInstance.MISSED_STATE, now);
			} else {
				AlarmStateManager.registerInstance(context, instance);
			}
		}
		for (Alarm alarm : Alarm.getAlarms(cr, null)) {
			AlarmStateManager.scheduleNext(context, alarm.id, now);
		}
	}
}
