package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theLauncherOpensHomeWithItsLandscapeAndWeatherAndASecondLaunchCloses() throws Exception {
		MainFragment fragment = RunApp.start();
		AppModel model = fragment.getAppController().getModel();
		// without Play services home is the place the server finds for the IP
		assertEquals(Location.ID_HOME, model.getLocation().getId());
		assertEquals(HostApp.geti().getModel().getLocationManager().getIpLocationInfo().getLocationId(), model.getLocation().getResolvedId());
		assertEquals("com.yowindow.village", fragment.getAppController().getAppView().stageView.yoStage.getLandscape().info.getId());
		RunApp.waitForWeather(model);
		assertFalse("the wait screen faded out", fragment.getAppController().getAppView().waitScreen.isVisible());
		assertNotEquals("?", WeatherUtil.formatTemperature(model.getMomentModel().weather, true));

		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue("a duplicate launch closes", second.isFinishing());
	}
}
