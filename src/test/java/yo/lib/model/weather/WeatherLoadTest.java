package yo.lib.model.weather;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTest {
	/**
	 * The cloud values that parsed current weather may report.
	 */
	private static final List<String> CLOUDS = Arrays.asList("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast");

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		// Each test starts online.
		setConnected(true);
	}

	/**
	 * Does not assert success, so a test can inspect a failed task.
	 */
	private static WeatherLoadTask load(String locationId, String requestId) {
		WeatherRequest request = new WeatherRequest(locationId, requestId);
		request.clientItem = "test";
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		ModelTestSupport.runUntilFinished(task);
		return task;
	}

	/**
	 * Looks up the cached entry for the location and request id without loading anything.
	 */
	private static WeatherCacheEntity entity(String locationId, String requestId) {
		return WeatherManager.geti().getCache().getEntity(new WeatherRequest(locationId, requestId), false);
	}

	/**
	 * Sets the state of the active network on its shadow, which the loads then see.
	 */
	private static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void currentAndForecastWeatherComeFromTheServer() {
		LocationInfo info = ModelTestSupport.putLocation("2643743");
		// Clears the location's provider for current weather, so the provider the server answers
		// with can be checked on the location.
		info.getServerInfo().setProviderId("current", null);
		WeatherLoadTask task = load("gn:2643743", "current");
		assertTrue("" + task.getError(), task.isSuccess());
		MomentWeather w = ((CurrentWeatherModel) entity("gn:2643743", "current").getWeatherModel()).weather;
		assertTrue(w.temperature.isProvided());
		assertTrue(CLOUDS.contains(w.sky.clouds.getValue()));
		assertEquals("foreca", w.providerId);
		assertTrue(w.updateTime.isProvided());
		// Loading current weather also fills a nowcasting entry that is not expired.
		assertNotNull("nowcasting comes with current weather", entity("gn:2643743", "nowcasting"));
		assertFalse(entity("gn:2643743", "nowcasting").isExpired());
		// A copy made through the entity's JSON form still holds weather.
		assertTrue("the weather read back from the disk cache's form", ((CurrentWeatherModel) reread(entity("gn:2643743", "current")).getWeatherModel()).weather.have);
		assertEquals("the server's provider is kept on the location", "foreca", info.getServerInfo().getProviderId("current"));

		task = load("gn:2643743", "forecast");
		assertTrue("" + task.getError(), task.isSuccess());
		ForecastWeatherModel f = (ForecastWeatherModel) entity("gn:2643743", "forecast").getWeatherModel();
		// The forecast has more than 48 intervals. Each ends where the next starts, so the
		// intervals leave no gaps or overlaps.
		assertTrue(f.intervals.size() > 48);
		for (int i = 0; i < f.intervals.size() - 1; i++) {
			WeatherInterval a = f.intervals.get(i);
			assertEquals(a.getEnd(), f.intervals.get(i + 1).getStart());
			assertTrue(a.getWeather().temperature.isProvided());
		}
		// The model's finish equals the end of the last interval.
		assertEquals(f.finish, f.intervals.get(f.intervals.size() - 1).getEnd());
		assertTrue(((ForecastWeatherModel) reread(entity("gn:2643743", "forecast")).getWeatherModel()).intervals.get(0).getWeather().have);
	}

	/**
	 * Makes a new entity from the entity's toJson output, to test the form kept in the disk cache.
	 */
	private static WeatherCacheEntity reread(WeatherCacheEntity entity) {
		WeatherCacheEntity copy = new WeatherCacheEntity();
		copy.readJson(entity.toJson());
		return copy;
	}

	@Test
	public void freshEntryNeedsNoNetworkAndExpiredOneIsReloaded() {
		ModelTestSupport.putLocation("2988507");
		assertTrue(load("gn:2988507", "current").isSuccess());
		// The server's request count after the first load is the baseline for the later checks.
		int requests = StandInServer.requestCount();

		setConnected(false);
		WeatherLoadTask cached = load("gn:2988507", "current");
		assertTrue(cached.isSuccess());
		// Offline, the fresh entry is served from the cache and no request reaches the server.
		assertEquals(requests, StandInServer.requestCount());

		WeatherCacheEntity e = entity("gn:2988507", "current");
		// Moving the download time back three hours makes the entry no longer up to date.
		e.setSuccessfulDownloadTime(System.currentTimeMillis() - 3 * 3600 * 1000L);
		assertFalse(e.isUpdated());
		WeatherLoadTask offline = load("gn:2988507", "current");
		// With the entry expired and no connection, the task fails with the "noConnection" error.
		assertEquals("noConnection", offline.getError().getId());

		setConnected(true);
		assertTrue(load("gn:2988507", "current").isSuccess());
		// Back online, exactly one more request reloads the entry.
		assertEquals(requests + 1, StandInServer.requestCount());
		assertTrue(entity("gn:2988507", "current").isUpdated());
	}

	@Test
	public void serverErrorIsKeptOnTheEntityAndRetried() {
		ModelTestSupport.putLocation("2950159");
		StandInServer.failNext(1);
		WeatherLoadTask failed = load("gn:2950159", "current");
		assertNotNull(failed.getError());
		assertNotNull(entity("gn:2950159", "current").getError());

		assertTrue(load("gn:2950159", "current").isSuccess());
		// A later successful load clears the stored error.
		assertNull(entity("gn:2950159", "current").getError());
	}
}
