/*
 * Exercises alarms through the content provider, AlarmStateManager and the shadowed system
 * AlarmManager. It covers scheduling the next ring relative to a given time, snoozing, dismissing
 * to the next day, and switching an alarm off. It also checks routing a fired ring to the alarm
 * service's listener or to a started activity, and a ring left fired across a restart. Each test
 * adds its own alarm and passes explicit Calendar times, so results do not depend on the real
 * clock.
 */
package yo.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.Alarm;
import yo.alarm.lib.provider.AlarmInstance;
import yo.host.HostApp;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a local time on the given day and time of a fixed month, with seconds and
     * milliseconds zeroed. This makes the millisecond comparisons of alarm times exact.
     */
    private static Calendar at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void snoozeMovesTheRingAndDismissSchedulesTheNextDay() {
        Alarm alarm = Alarm.addAlarm(app.getContentResolver(), new Alarm(7, 30));
        // 08:00 is past today's ring, so the first one is tomorrow at 07:30
        AlarmInstance first = AlarmStateManager.scheduleNext(app, alarm.id, at(10, 8, 0));
        assertEquals(at(11, 7, 30).getTimeInMillis(), first.getAlarmTime().getTimeInMillis());
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        // The system's next scheduled alarm triggers at the instance's time, so scheduleNext also
        // handed the ring to the system alarm service.
        assertEquals(first.getAlarmTime().getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

        AlarmStateManager.setChangeAlarmState(app, first, AlarmInstance.SNOOZE_STATE, at(11, 7, 31));
        AlarmInstance snoozed = AlarmInstance.getInstance(app.getContentResolver(), first.id);
        assertEquals(AlarmInstance.SNOOZE_STATE, snoozed.alarmState);
        // Snoozed at 07:31, the ring moves to 07:41, ten minutes later.
        assertEquals(at(11, 7, 41).getTimeInMillis(), snoozed.getAlarmTime().getTimeInMillis());

        // the dismiss broadcast the main screen sends
        Intent dismiss = AlarmStateManager.createStateChangeIntent(app, "DISMISS_TAG", snoozed, 7);
        // The tag given to createStateChangeIntent comes back as a category of the intent.
        assertTrue(dismiss.hasCategory("DISMISS_TAG"));
        // The new state is read back from the intent's extra; -1 is only the fallback if the extra
        // were absent.
        AlarmStateManager.setChangeAlarmState(app, snoozed, dismiss.getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, -1), at(11, 7, 42));
        // Dismissing deletes the instance, and exactly one new instance exists, for the following
        // day at 07:30.
        assertNull(AlarmInstance.getInstance(app.getContentResolver(), first.id));
        List<AlarmInstance> next = AlarmInstance.getInstancesByAlarmId(app.getContentResolver(), alarm.id);
        assertEquals(1, next.size());
        assertEquals(at(12, 7, 30).getTimeInMillis(), next.get(0).getAlarmTime().getTimeInMillis());

        // switched off: its pending ring goes away
        alarm.enabled = false;
        Alarm.updateAlarm(app.getContentResolver(), alarm);
        // Once the alarm is stored as disabled, scheduleNext returns null and leaves no instances
        // behind.
        assertNull(AlarmStateManager.scheduleNext(app, alarm.id, at(11, 8, 0)));
        assertTrue(AlarmInstance.getInstancesByAlarmId(app.getContentResolver(), alarm.id).isEmpty());
    }

    @Test
    public void aFiredAlarmGoesToTheMainScreenListenerOrLaunchesTheAlarmIntent() {
        Alarm alarm = Alarm.addAlarm(app.getContentResolver(), new Alarm(6, 0));
        AlarmInstance instance = AlarmStateManager.scheduleNext(app, alarm.id, at(10, 8, 0));
        AlarmService service = HostApp.getInstance().getAlarmManager();
        List<Long> heard = new ArrayList<>();
        // Collects the ids of instances the alarm service reports as started.
        service.onAlarmStarted.add(e -> heard.add(e.id));

        // At this point the service does not take the ring. Instead an activity is started with
        // the trigger action and the instance id under "_id", and the listener hears nothing.
        AlarmStateManager.setChangeAlarmState(app, instance, AlarmInstance.FIRED_STATE, at(11, 6, 0));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", launched.getAction());
        assertEquals(instance.id, launched.getLongExtra("_id", -1));
        assertTrue(heard.isEmpty());

        // With setInBackground(false) the same state change reaches the listener, no activity is
        // started, and the stored state stays fired.
        service.setInBackground(false);
        AlarmStateManager.setChangeAlarmState(app, instance, AlarmInstance.FIRED_STATE, at(11, 6, 0));
        assertEquals(List.of(instance.id), heard);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(AlarmInstance.FIRED_STATE, AlarmInstance.getInstance(app.getContentResolver(), instance.id).alarmState);
    }

    @Test
    public void aRingNobodyAnsweredBeforeARestartCountsAsMissedAndTheNextOneIsScheduled() throws Exception {
        Alarm alarm = Alarm.addAlarm(app.getContentResolver(), new Alarm(6, 0));
        AlarmInstance instance = AlarmStateManager.scheduleNext(app, alarm.id, at(10, 8, 0));
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        // the system fires the ring (no main screen hears it), then the device restarts
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmInstance.FIRED_STATE, AlarmInstance.getInstance(app.getContentResolver(), instance.id).alarmState);
        // setPackage limits the boot broadcast to this app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        runClockUntil(5000, "no ring scheduled after the restart", () -> shadowOf(am).peekNextScheduledAlarm() != null);
        // After the boot, the fired instance is gone. The next instance's time is what the system
        // alarm is set to.
        assertNull(AlarmInstance.getInstance(app.getContentResolver(), instance.id));
        List<AlarmInstance> next = AlarmInstance.getInstancesByAlarmId(app.getContentResolver(), alarm.id);
        assertEquals(next.get(0).getAlarmTime().getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }
}
