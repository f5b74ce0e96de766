/*
 * Tests the organizer's weather load controller, which loads weather for a location id, reports
 * each finished load through its loaded signal and keeps either display info or a failed flag for
 * that id. setUp collects every id the signal reports into myLoaded, and load() starts a load and
 * pumps the main looper until that id appears. One test compares the shown temperature with the
 * cached current weather. The other forces server failures and checks that the failed state stays
 * until removeFailedResults is called.
 */
package yo.host.ui.location.organizer;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.CurrentWeatherModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadControllerTest {
	private final WeatherLoadController myController = new WeatherLoadController();
	/**
	 * These are the ids reported by the loaded signal, in order, and load() polls this list.
	 */
	private final List<String> myLoaded = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		// The listener is added before any test starts a load, so no report is missed.
		myController.getWeatherLoadedSignal().add(myLoaded::add);
	}

	@After
	public void tearDown() {
		myController.dispose();
		StandInServer.stop();
	}

	private void load(String id) {
		myController.loadWeather(id);
		// A 20-second wall-clock bound makes a load that never reports fail the test instead of
		// hanging it.
		long deadline = System.currentTimeMillis() + 20000;
		while (!myLoaded.contains(id)) {
			// Idling the main looper runs any calls posted to it. The short sleep below leaves
			// time for other work between polls.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > deadline) fail("weather not loaded: " + id);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void favouriteShowsItsCurrentTemperature() {
		String id = ModelTestSupport.putLocation("2643743").getId();
		load(id);
		assertFalse(myController.isLoading(id));
		assertFalse(myController.isLoadFailed(id));
		// Reads the cached current weather under a request that carries the provider the location
		// manager resolves for this id.
		WeatherRequest request = new WeatherRequest(id, "current");
		request.providerId = HostApp.geti().getModel().getLocationManager().resolveProviderId(id, "current");
		CurrentWeatherModel model = (CurrentWeatherModel) WeatherManager.geti().getCache().getEntity(request, false).getWeatherModel();
		WeatherDisplay display = myController.getWeatherInfo(id);
		assertEquals(WeatherUtil.formatTemperature(model.weather, false), display.getTemperature());
		// The temperature must contain at least one digit, so an empty or text-only value fails.
		assertTrue(display.getTemperature().matches(".*\\d.*"));
	}

	@Test
	public void failedLoadIsKeptAsAnErrorUntilFailedResultsAreDropped() {
		String id = ModelTestSupport.putLocation("2988507").getId();
		// failNext(100) makes the next hundred server requests fail, so the load ends in the
		// failed state.
		StandInServer.failNext(100);
		load(id);
		assertTrue(myController.isLoadFailed(id));
		// A failed id has no display info.
		assertNull(myController.getWeatherInfo(id));
		myController.removeFailedResults();
		assertFalse(myController.isLoadFailed(id));
	}
}
