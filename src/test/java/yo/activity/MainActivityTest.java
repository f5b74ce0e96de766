package yo.activity;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.appindexing.FirebaseUserActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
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

		// after a stop and a start the location's view action starts again: home, then a second place
		viewActionAfterRestart(fragment, "http://weather.example/weather.php");
		LocationManager locations = HostApp.geti().getModel().getLocationManager();
		String paris = ModelTestSupport.putLocation("2988507").getId();
		locations.selectLocation(paris);
		locations.apply();
		viewActionAfterRestart(fragment, "http://weather.example/weather.php?location_id=" + paris);

		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue("a duplicate launch closes", second.isFinishing());
	}

	private static void viewActionAfterRestart(MainFragment fragment, String url) {
		ModelTestSupport.runUntil("the view action of " + url, () -> hasViewAction(url));
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(fragment.getActivity());
		instrumentation.callActivityOnStop(fragment.getActivity());
		assertFalse(hasViewAction(url));
		instrumentation.callActivityOnRestart(fragment.getActivity());
		instrumentation.callActivityOnStart(fragment.getActivity());
		instrumentation.callActivityOnResume(fragment.getActivity());
		ModelTestSupport.runUntil("the view action started again", () -> hasViewAction(url));
	}

	private static boolean hasViewAction(String url) {
		return FirebaseUserActions.getInstance().getActive().stream().anyMatch(a -> a.url.equals(url));
	}
}
