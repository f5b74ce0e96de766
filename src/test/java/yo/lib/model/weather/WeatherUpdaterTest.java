package yo.lib.model.weather;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterTest {

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		ModelTestSupport.putLocation("3117735");
	}

	/**
	 * Lets ms pass on the wall clock (download times) and on the looper clock (timers) together.
	 */
	private static void pass(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Lets time pass until the server has had the given number of requests (slow machines included).
	 */
	private static void waitForRequests(int count, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (StandInServer.requestCount() < count && System.currentTimeMillis() < deadline) {
			pass(20);
		}
		assertEquals(count, StandInServer.requestCount());
	}

	@Test
	public void serverErrorsAreRetriedAfterTheRetryDelays() throws Exception {
		Location location = new Location(new LocationManager(), "updaterTest");
		WeatherUpdater updater = new WeatherUpdater(location);
		updater.name = "test";
		// download times are kept to the second, so a retry comes up to 1 s before its delay
		updater.setServerRetryIntervals(new int[] {2, 4, 60});
		int start = StandInServer.requestCount();
		StandInServer.failNext(2);
		updater.setRequest(new WeatherRequest("gn:3117735", "current"));
		updater.run(true);
		waitForRequests(start + 1, 5000);
		long failedAt = System.currentTimeMillis();
		waitForRequests(start + 2, 8000);
		assertTrue("retried after the first delay", System.currentTimeMillis() - failedAt >= 1000);
		long failedAgainAt = System.currentTimeMillis();
		waitForRequests(start + 3, 12000);
		assertTrue("the next retry waits longer", System.currentTimeMillis() - failedAgainAt >= 3000);
		pass(1500);
		assertEquals("fresh weather, nothing more to load", start + 3, StandInServer.requestCount());
		updater.dispose();
	}
}
