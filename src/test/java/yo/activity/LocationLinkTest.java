package yo.activity;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;

/**
 * A weather link from another app opens the main screen on its place, on a fresh install and
 * while the app runs (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationLinkTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private static Intent link(String geonameId) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather.example/weather.php?location_id=" + geonameId));
	}

	private static void waitForPlace(MainFragment fragment, String name) {
		AppModel model = fragment.getAppController().getModel();
		ModelTestSupport.runClockUntil(60000, name + " shown", () -> !fragment.getAppController().getAppView().waitScreen.isVisible()
				&& model.getLocation().getInfo() != null && model.getLocation().getInfo().formatTitle().startsWith(name));
	}

	@Test
	public void aWeatherLinkForAPlaceNotStoredOpensItColdAndWarm() throws Exception {
		Intent paris = link("2988507");
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(paris, 0).activityInfo.name);
		MainFragment fragment = RunApp.start(paris);
		waitForPlace(fragment, "Paris");
		// home is found meanwhile, as on a first launch
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		ModelTestSupport.runClockUntil(30000, "home known", () -> LocationInfoCollection.geti().get(manager.resolveHomeId()) != null);

		// warm: the link comes to the running screen
		RunApp.controller.pause().newIntent(link("2950159")).resume();
		waitForPlace(fragment, "Berlin");
	}
}
