package yo.activity;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import stubs.server.StandInServer;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.Alarm;
import yo.alarm.lib.provider.AlarmInstance;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ring while the main screen is stopped but alive (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDuplicateWakeTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theRingsOwnMainScreenWakesTheDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starts the main screen; RunApp keeps its activity controller, which the next line pauses
		// and stops.
		RunApp.start();
		// another screen over it (the alarm list, Home): the main screen stops, it is not destroyed
		RunApp.controller.pause().stop();
		// The alarm's hour and minute are a minute ago. Its instance is created for the first ring
		// after two minutes ago, which is that past minute, so it is already due when fired.
		Calendar ago = Calendar.getInstance();
		ago.add(Calendar.MINUTE, -1);
		Alarm alarm = Alarm.addAlarm(app.getContentResolver(), new Alarm(ago.get(Calendar.HOUR_OF_DAY), ago.get(Calendar.MINUTE)));
		ago.add(Calendar.MINUTE, -1);
		AlarmInstance ring = AlarmInstance.addInstance(app.getContentResolver(), alarm.createInstanceAfter(ago));
		AlarmStateManager.setChangeAlarmState(app, ring, AlarmInstance.FIRED_STATE, Calendar.getInstance());
		// Firing the instance starts an activity; its intent is read back from the shadow
		// application.
		Intent started = shadowOf(app).getNextStartedActivity();
		// Only create runs on the second activity, so the lock and flag are checked as onCreate
		// leaves them.
		MainActivity second = Robolectric.buildActivity(MainActivity.class, started).create().get();
		assertTrue(second.isAlarmWakeLockHeld());
		// A nonzero mask means FLAG_TURN_SCREEN_ON is set on the window.
		assertNotEquals(0, second.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
