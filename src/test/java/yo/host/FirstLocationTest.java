package yo.host;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.activity.MainFragment;
import yo.activity.RunApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

@RunWith(RobolectricTestRunner.class)
public class FirstLocationTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void firstLocationComesFromTheIpWithoutPlayServices() throws Exception {
		int port = StandInServer.start(0);
		YoServer.geti().setServerUrl("http://127.0.0.1:" + port);
		assertTrue(HostApp.geti().isModelLoaded());
		LocationManager locationManager = HostApp.geti().getModel().getLocationManager();
		assertNull(locationManager.getIpLocationInfo());

		LocationInfoDownloadTask task = locationManager.startIpLocationDetectTask();
		long deadline = System.currentTimeMillis() + 10000;
		// The loop idles the main looper every 10 ms so callbacks posted there can run, and gives
		// up after 10 seconds. One more idle after the loop runs anything posted as the task
		// finished.
		while (!task.isFinished() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The task's error text is the assertion message, so a failure shows why the lookup
		// failed.
		assertTrue("" + task.getError(), task.isSuccess());
		assertNotNull(locationManager.getIpLocationInfo());
		String ipId = locationManager.getIpLocationInfo().getLocationId();

		locationManager.addFirstAutoDetectedLocation(LocationInfoCollection.geti().get(ipId));
		assertEquals(ipId, locationManager.resolveHomeId());
		// Making the IP location the first one also gives it a landscape id.
		assertNotNull(HostApp.geti().getModel().findLandscapeId(ipId));
	}

	@Test
	public void failedIpLookupStartsOnTheFallbackHome() throws Exception {
		StandInServer.start(0);
		// the start's first request is the IP lookup
		StandInServer.failNext(1);
		MainFragment fragment = RunApp.start();
		LocationManager locationManager = HostApp.geti().getModel().getLocationManager();
		// The failed lookup leaves no IP info behind.
		assertNull(locationManager.getIpLocationInfo());
		Location location = fragment.getAppController().getModel().getLocation();
		assertEquals(Location.ID_HOME, location.getId());
		// The location keeps the generic home id, while its resolved id is the normalized id of
		// the home it stands for.
		assertEquals(LocationUtil.normalizeId(locationManager.resolveHomeId()), location.getResolvedId());
		assertNotNull(location.getInfo().getName());
		// the home's weather comes, kept under the id its info is stored under
		runClockUntil(30000, "the home's weather", () -> fragment.getAppController().getModel().getMomentModel().weather.have);
	}
}
