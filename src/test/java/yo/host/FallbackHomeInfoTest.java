package yo.host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.activity.MainFragment;
import yo.activity.RunApp;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * A first run whose IP lookup and fallback home's info both fail (its own JVM: one main screen a
 * process).
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackHomeInfoTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theWaitScreenStaysUntilTheHomesInfoComesOnARetry() throws Exception {
		StandInServer.start(0);
		// the IP lookup, the home's info and its first retry fail; the next retry is answered
		StandInServer.failNext(3);
		MainFragment fragment = RunApp.start();
		assertEquals("Oxford", fragment.getAppController().getModel().getLocation().getInfo().getName());
		runClockUntil(30000, "the home's weather", () -> fragment.getAppController().getModel().getMomentModel().weather.have);
	}
}
