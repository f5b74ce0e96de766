/*
 * Checks that Timer ticks on the main looper after each full delay and stops itself after its
 * repeat count. It also checks that a stop from a tick listener ends ticking until reset and
 * start.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	@Before
	public void registerMainController() {
		new MainThreadController(new Handler(Looper.getMainLooper()));
	}

	@Test
	public void ticksOnTheMainLooperUntilTheRepeatLimit() {
		// A delay of 1000 ms and at most 3 ticks.
		Timer timer = new Timer(1000, 3);
		int[] ticks = {0};
		timer.onTick.add(e -> ticks[0]++);
		timer.start();

		// One millisecond short of the delay, no tick has come yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(0, ticks[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, ticks[0]);
		// Ten more seconds would fit ten ticks, but the limit stops the timer at 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(3, ticks[0]);
		assertFalse(timer.isRunning());
	}

	@Test
	public void listenerStoppingTheTimerEndsTheTicks() {
		Timer timer = new Timer(500);
		int[] ticks = {0};
		timer.tickEvent.add(e -> {
			ticks[0]++;
			// Stopping inside the second tick keeps the count at 2 for the rest of the 5 s.
			if (ticks[0] == 2) timer.stop();
		});
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, ticks[0]);

		// After reset and start, one 500 ms delay gives one more tick.
		timer.reset();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, ticks[0]);
	}
}
