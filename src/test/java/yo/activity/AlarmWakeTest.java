package yo.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import com.android.deskclock.AlarmInitReceiver;

import rs.lib.display.PointD;
import rs.lib.gl.ui.Button;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.Alarm;
import yo.alarm.lib.provider.AlarmInstance;
import yo.app.App;
import yo.app.location.header.AlarmPromptModel;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ringing alarm over the main screen (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmWakeTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theAlarmIntentWakesTheScreenAndShowsThePromptWhoseDismissEndsTheRing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device's screen-off timeout
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10000);
		// a ring of a minute ago starts the main screen with the alarm intent
		AlarmInstance instance = ringOfAMinuteAgo(app);
		AlarmStateManager.setChangeAlarmState(app, instance, AlarmInstance.FIRED_STATE, Calendar.getInstance());
		Intent ring = shadowOf(app).getNextStartedActivity();

		MainFragment fragment = RunApp.start(ring);
		MainActivity activity = (MainActivity) fragment.getActivity();
		assertTrue(activity.isAlarmWakeLockHeld());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		int flags = activity.getWindow().getAttributes().flags;
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		AlarmPromptModel prompt = fragment.getAppController().getView().screen.getAlarmPromptModel();
		runClockUntil(15000, "timed out", () -> prompt.isActive() && prompt.getPanel().isWorldVisible());
		// a time change keeps the ring whose prompt is open
		AlarmInitReceiver.initAlarms(app);
		assertEquals(AlarmInstance.FIRED_STATE, AlarmInstance.getInstance(app.getContentResolver(), instance.id).alarmState);

		// a finger on Dismiss, through the GL view as the user's
		Button dismiss = (Button) prompt.getPanel().getChildAt(1);
		PointD at = ClipRectUtils.localToGlobal(dismiss, new PointD(dismiss.getWidth() / 2, dismiss.getHeight() / 2));
		touch(fragment, MotionEvent.ACTION_DOWN, at);
		touch(fragment, MotionEvent.ACTION_UP, at);
		runClockUntil(15000, "timed out", () -> dismissSent(app) != null);

		Intent sent = dismissSent(app);
		assertEquals(AlarmInstance.DISMISSED_STATE, sent.getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, -1));
		assertEquals(instance.id, AlarmInstance.getId(sent.getData()));
		assertFalse(prompt.getPanel().isVisible());
		// the state manager takes the dismissed ring off the list
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AlarmInstance.getInstance(app.getContentResolver(), instance.id));

		// the lock goes once the screen has drawn no change for the screen-off timeout (the
		// playing scene draws a change each frame; here it sleeps)
		App glApp = fragment.getAppController();
		glApp.getThreadController().post(() -> glApp.getStageController().requestSleep());
		long dismissed = System.currentTimeMillis();
		runClockUntil(40000, "the wake lock stays held", () -> !lock.isHeld());
		assertTrue(System.currentTimeMillis() - dismissed >= 10000);
		assertFalse(activity.isAlarmWakeLockHeld());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// the next ring comes while the main screen is in front, then another alarm's ring: the first is snoozed
		// and the prompt takes the second; Snooze in its notification closes the prompt and the notification
		AlarmInstance next = AlarmInstance.getInstancesByAlarmId(app.getContentResolver(), instance.alarmId).get(0);
		AlarmStateManager.setChangeAlarmState(app, next, AlarmInstance.FIRED_STATE, Calendar.getInstance());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		runClockUntil(15000, "timed out", () -> prompt.isActive() && shadowOf(nm).getNotification(2000) != null);
		AlarmInstance other = ringOfAMinuteAgo(app);
		AlarmStateManager.setChangeAlarmState(app, other, AlarmInstance.FIRED_STATE, Calendar.getInstance());
		runClockUntil(15000, "the first ring stays fired", () -> AlarmInstance.getInstance(app.getContentResolver(), next.id).alarmState == AlarmInstance.SNOOZE_STATE);
		shadowOf(nm).getNotification(2000).actions[0].actionIntent.send();
		runClockUntil(15000, "the prompt stays", () -> !prompt.isActive());
		assertNull(shadowOf(nm).getNotification(2000));
		assertEquals(AlarmInstance.SNOOZE_STATE, AlarmInstance.getInstance(app.getContentResolver(), other.id).alarmState);

		// with the screen closed, a ring nobody answers: a start from the launcher counts it missed and registers its
		// alarm's next ring
		RunApp.controller.pause().stop().destroy();
		AlarmInstance unanswered = ringOfAMinuteAgo(app);
		AlarmStateManager.setChangeAlarmState(app, unanswered, AlarmInstance.FIRED_STATE, Calendar.getInstance());
		RunApp.start();
		assertNull(AlarmInstance.getInstance(app.getContentResolver(), unanswered.id));
		long following = AlarmInstance.getInstancesByAlarmId(app.getContentResolver(), unanswered.alarmId).get(0).getAlarmTime().getTimeInMillis();
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == following));
	}

	/**
	 * A new alarm's ring of a minute ago.
	 */
	private static AlarmInstance ringOfAMinuteAgo(Application app) {
		Calendar ago = Calendar.getInstance();
		ago.add(Calendar.MINUTE, -1);
		Alarm alarm = Alarm.addAlarm(app.getContentResolver(), new Alarm(ago.get(Calendar.HOUR_OF_DAY), ago.get(Calendar.MINUTE)));
		ago.add(Calendar.MINUTE, -1);
		return AlarmInstance.addInstance(app.getContentResolver(), alarm.createInstanceAfter(ago));
	}

	private static Intent dismissSent(Application app) {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.hasCategory("DISMISS_TAG")) return sent;
		}
		return null;
	}

	private static void touch(MainFragment fragment, int action, PointD at) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
		fragment.getAppController().getView().surfaceView.onTouchEvent(e);
		e.recycle();
	}
}
