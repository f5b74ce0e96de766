/*
 * Checks under Robolectric's main looper that DateChangeMonitor fires onChange only when an
 * applied Moment change moves it to another day. It also checks that TimerQueue runs its actions
 * by delay and skips a removed one.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class DateChangeMonitorTest {

	@Before
	public void registerMainController() {
		// The controller is built over the main looper's Handler for its side effect; the instance
		// itself is dropped.
		new MainThreadController(new Handler(Looper.getMainLooper()));
	}

	@Test
	public void firesOnlyWhenTheDayChanges() {
		Moment m = new Moment();
		DateChangeMonitor monitor = new DateChangeMonitor(m);
		int[] changes = new int[1];
		monitor.onChange.add(e -> changes[0]++);
		long today = m.getLocalDayStart();
		// An hour past today's start is still the same day, so no change fires.
		m.setLocalTime(today + 3600000);
		m.apply();
		assertEquals(0, changes[0]);
		// Two days on fires exactly one change, on apply.
		m.setLocalDay(today + 2 * 86400000L);
		m.apply();
		assertEquals(1, changes[0]);
		monitor.dispose();
	}

	@Test
	public void queueRunsActionsInTimeOrder() {
		TimerQueue q = new TimerQueue();
		List<String> log = new ArrayList<>();
		q.add(300, () -> log.add("c"));
		q.add(100, () -> log.add("a"));
		Runnable removed = () -> log.add("x");
		q.add(200, removed);
		q.add(200, () -> log.add("b"));
		q.remove(removed);
		// After 150 ms only the 100 ms action has run. By 350 ms the other 200 ms action and the
		// 300 ms one have also run, and the removed action never runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(List.of("a"), log);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(List.of("a", "b", "c"), log);
	}
}
