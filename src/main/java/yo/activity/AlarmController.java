/*
 * Drives the on-screen alarm prompt for the main fragment. A ring arrives as an intent or an
 * instance, the instance is loaded and shown as a notification, and the prompt model is started;
 * its answer snoozes or dismisses the alarm by broadcasting a state change intent. alarmInstance
 * holds the ring being shown and is cleared once that ring is answered, times out or is finished
 * elsewhere. After a dismissal or an outside finish, while the alarm wake lock is held, a timer
 * keeps the screen on for the screen-off timeout, measured from the host's last frame.
 */
package yo.activity;

import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.alarm.AlarmNotifier;
import yo.alarm.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmUtils;
import yo.alarm.lib.provider.AlarmInstance;
import yo.app.App;
import yo.app.location.header.AlarmPromptModel;
import yo.host.HostApp;

public class AlarmController {
	private AlarmNotifier alarmNotifier;
	private Timer snoozeTimer;
	/**
	 * The ring being shown, or null; the result, timeout and finish handlers check it so that a
	 * late callback does nothing.
	 */
	private AlarmInstance alarmInstance;
	private final MainFragment host;
	/**
	 * Screen-off timeout from system settings, or one minute when the setting can't be read.
	 */
	private long timeoutMillis;
	private EventListener<AlarmInstance> alarmFinishedListener = this::onAlarmFinished;
	private EventListener alarmPromptListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onPromptFinished((Event)event);
		}

		public void onPromptFinished(Event e) {
			Logger.logFormattedIfDebug(LOG, "onAlarmPromptFinish");			
			AlarmPromptModel model = getAppModel().getView().screen.getAlarmPromptModel();
			// Each ring adds this listener again in subscribePrompt, so removing it here gives one
			// answer per ring.
			model.onFinish.remove(alarmPromptListener);
			// The code is read on the thread that fired the event and handed to the UI thread as a
			// value.
			final int resultCode = model.resultCode;
			getMainActivity().runOnUiThread(()->{
				handlePromptResult(resultCode);				
			});
		}

		private void handlePromptResult(int resultCode) {
			// The fragment may have been disposed, or the ring finished elsewhere, before this UI
			// callback runs.
			if (host.isDisposed()) return;
			if (alarmInstance == null) {
				return;
			}
			// 1 - snooze, 2 - dismiss
			if (resultCode == 1) {
				snoozeAlarm();
				// A snooze closes the activity; a dismissal keeps it open and starts the wake lock
				// timer instead.
				getMainActivity().finish();
			} else if (resultCode == 2) {
				dismissAlarm();
			}

		}
	};

	private EventListener timeoutListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onTimeoutEvent((Event)event);
		}

		public void onTimeoutEvent(Event e) {
			if (snoozeTimer == null) {
				return;
			}
			clearTimer();
			if (getMainActivity().isAlarmWakeLockHeld()) {
				// Time since the host drew its last frame. For example, with a 60000 ms timeout
				// and 45000 ms elapsed the timer restarts for the remaining 15000 ms, while 60000
				// ms or more releases the lock.
				long ms = System.currentTimeMillis() - host.getLastFrameTime();

				if (ms >= timeoutMillis) {
					getMainActivity().releaseAlarmWakeLock();
					return;
				}
				startTimer(timeoutMillis - ms);
			}
		}
	};

	public AlarmController(MainFragment host) {
		this.host = host;
		alarmNotifier = new AlarmNotifier(host.getActivity());
		timeoutMillis = Settings.System.getLong(getMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
		if (timeoutMillis == -1) timeoutMillis = TimeUnit.MINUTES.toMillis(1);
		// Added here and removed in dispose.
		HostApp.getInstance().getAlarmManager().onAlarmFinished.add(alarmFinishedListener);
		// a screen started by a ring shows its prompt once the app is ready
		Intent intent = getMainActivity().getIntent();
		if (AlarmService.ACTION_ALARM_TRIGGERED.equals(intent.getAction())) {
			// An intent without the id extra records -1, the same value dispose uses when no
			// prompt is held.
			HostApp.getInstance().getAlarmManager().setPromptedId(intent.getLongExtra("_id", -1));
		}
	}

	public void dispose() {
		Logger.logFormattedIfDebug(LOG, "dispose");
		alarmNotifier.cancel();
		alarmNotifier.dispose();
		HostApp.getInstance().getAlarmManager().onAlarmFinished.remove(alarmFinishedListener);
		// the screen closes: the prompt it held for a fired alarm is gone
		HostApp.getInstance().getAlarmManager().setPromptedId(-1);
	}

	public void handleAlarmIntent(Intent intent) {
		if (!HostApp.getInstance().isModelLoaded()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}
		if (!intent.hasExtra("_id")) {
			Logger.logWithTag(LOG, "handleAlarmIntent(), alarm intent has NO alarm instance id");
			return;
		}
		handleAlarmStart(intent.getLongExtra("_id", -1));
	}

	public void handleAlarmInstance(AlarmInstance alarmInstance) {
		if (!HostApp.getInstance().isModelLoaded()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}
		handleAlarmStart(alarmInstance.id);
	}

	private void handleAlarmStart(long alarmInstanceId) {
		Logger.logWithTag(LOG, "handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
		// another ring while a prompt is up: the one it showed is snoozed, as an unanswered ring is
		if (alarmInstance != null && alarmInstance.id != alarmInstanceId) {
			getMainActivity().sendBroadcast(AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, 4));
		}
		// If no instance comes back for the id, alarmInstance stays null and nothing is shown.
		alarmInstance = AlarmInstance.getInstance(getMainActivity().getContentResolver(), alarmInstanceId);
		if (alarmInstance == null) {
			return;
		}
		HostApp.getInstance().getAlarmManager().setPromptedId(alarmInstanceId);

		// A suppressed notification is skipped, but the prompt model is still started below.
		if (!AlarmUtils.isNotificationSuppressed()) {
			getMainActivity().runOnUiThread(()->{
				showAlarmPrompt();
			});
		}
		getAppModel().getThreadController().post(()->{
			return subscribePrompt();
		});
	}

	private void showAlarmPrompt() {
		alarmNotifier.show(alarmInstance);
	}

	private Unit subscribePrompt() {
		if (host.isDisposed()) {
			return null;
		}
		AlarmPromptModel model = getAppModel().getView().screen.getAlarmPromptModel();
		model.onFinish.add(alarmPromptListener);
		model.start();
		return null;
	}

	public void cancelTimer() {
		clearTimer();
	}

	public void onAlarmTimedOut() {
		// A timeout releases the lock at once and treats the ring as unanswered: it is snoozed and
		// the prompt is cancelled.
		if (getMainActivity().isAlarmWakeLockHeld()) {
			getMainActivity().releaseAlarmWakeLock();
		}
		if (alarmInstance != null) {
			snoozeAlarm();
			getAppModel().getThreadController().post(()->{
				return processPrompt();
			});
		}
	}

	/**
	 * The ringing alarm was snoozed or dismissed elsewhere, e.g. in its notification: the prompt
	 * and the notification close as after an answer on screen.
	 */
	private void onAlarmFinished(AlarmInstance instance) {
		// Finishes of other instances, or finishes arriving while no ring is shown, are ignored.
		if (alarmInstance == null || alarmInstance.id != instance.id) return;
		alarmInstance = null;
		alarmNotifier.cancel();
		// The screen stays on for one more screen-off timeout, as after a dismissal on screen.
		if (getMainActivity().isAlarmWakeLockHeld()) startTimer(timeoutMillis);
		getAppModel().getThreadController().post(()->{
			return processPrompt();
		});
	}

	private Unit processPrompt() {
		finishPrompt();
		return null;
	}

	private void finishPrompt() {
		if (host.isDisposed()) {
			return;
		}
		AlarmPromptModel model = getAppModel().getView().screen.getAlarmPromptModel();
		if (model.isActive()) model.cancel();
	}

	private void dismissAlarm() {
		Logger.logWithTag(LOG, "dismissAlarm()");
		alarmNotifier.cancel();
		// The intent is built before alarmInstance is cleared, because building it needs the
		// instance.
		Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, 7);
		alarmInstance = null;
		getMainActivity().sendBroadcast(intent);
		if (getMainActivity().isAlarmWakeLockHeld()) {
			startTimer(timeoutMillis);
		}
	}

	private void startTimer(long delayMillis) {
		// Any running timer is cleared first, so at most one timer ticks the listener.
		clearTimer();
		snoozeTimer = new Timer(delayMillis, 1);
		snoozeTimer.onTick.add(timeoutListener);
		snoozeTimer.start();
	}

	private void clearTimer() {
		if (snoozeTimer != null) {
			snoozeTimer.stop();
			snoozeTimer.onTick.remove(timeoutListener);
			snoozeTimer = null;
		}
	}

	private void snoozeAlarm() {
		Logger.logWithTag(LOG, "snoozeAlarm()");
		alarmNotifier.cancel();
		// A snooze releases the wake lock at once, unlike a dismissal, which keeps the screen on
		// for a timeout.
		if (getMainActivity().isAlarmWakeLockHeld()) getMainActivity().releaseAlarmWakeLock();

		Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, 4);
		alarmInstance = null;
		getMainActivity().sendBroadcast(intent);
	}

	private MainActivity getMainActivity() {
		return ((MainActivity)host.getActivity());
	}

	private App getAppModel() {
		return host.getAppController();
	}

	private static final String LOG = "MainAlarmController";
}
