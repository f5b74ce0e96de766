package yo.app.model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppModelTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/**
	 * With the time moved on, the place switched to shows its forecast when the forecast is the last
	 * of its weather to arrive, after the moment model was brought up to date without it.
	 */
	@Test
	public void aChosenMomentShowsTheForecastThatArrivesLast() throws Exception {
		ModelTestSupport.setUp();
		AppModel app = new AppModel("test");
		Location location = app.getLocation();
		MomentModel model = app.getMomentModel();
		// Paris, 3 hours on
		ModelTestSupport.putLocation("2988507");
		location.setId("gn:2988507");
		location.apply();
		app.setPlay(true);
		model.moment.setLocalTime(model.moment.getLocalTime() + 3 * 3600000L);
		model.apply();
		ModelTestSupport.runUntil("no weather in Paris", () -> model.weather.have);

		// Berlin: its current weather is at hand and its forecast fails once, to come with the retry (5 s on);
		// meanwhile the switch brings the moment model up to date, as the main screen's select task does
		ModelTestSupport.putLocation("2950159");
		WeatherRequest request = location.getManager().createWeatherRequest("gn:2950159", "current", null);
		request.clientItem = "test";
		WeatherLoadTask current = new WeatherLoadTask(request);
		current.start();
		ModelTestSupport.runUntilFinished(current);
		int requests = StandInServer.requestCount();
		StandInServer.failNext(1);
		location.setId("gn:2950159");
		location.apply();
		ModelTestSupport.runUntil("the forecast does not fail", () -> StandInServer.requestCount() > requests && location.weather.current.have()
				&& location.weather.getWeatherTask() == null);
		model.apply();
		assertFalse(model.weather.have);
		ModelTestSupport.runClockUntil(20000, "Berlin's forecast does not show", () -> model.weather.have);
	}
}
