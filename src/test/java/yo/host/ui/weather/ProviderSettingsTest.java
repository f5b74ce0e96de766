/*
 * Tests ProviderSettings against the location manager. After Paris is selected, init picks up that
 * location. setProviderId plus apply stores "foreca" for current and forecast weather, and
 * clearProviderId plus apply removes only the forecast choice.
 */
package yo.host.ui.weather;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProviderSettingsTest {
	/**
	 * Paris's location id, used both to select the location and to read its providers back.
	 */
	private static final String PARIS = "gn:2988507";

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void helpWizardProviderChangeReachesTheSelectedLocation() throws Exception {
		ModelTestSupport.setUp();
		ModelTestSupport.putLocation("2988507");
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		manager.selectLocation(PARIS);

		ProviderSettings settings = new ProviderSettings();
		settings.init();
		assertEquals(PARIS, settings.getInstance().getId());
		settings.setProviderId("foreca", "current");
		settings.setProviderId("foreca", "forecast");
		// apply writes the pending provider choices to the location.
		settings.apply();
		assertEquals("foreca", manager.findProviderId(PARIS, "current"));
		assertEquals("foreca", manager.findProviderId(PARIS, "forecast"));

		settings.clearProviderId("forecast");
		settings.apply();
		// After clearing, the forecast provider is unset while current weather still uses
		// "foreca".
		assertNull(settings.getInstance().getProviderId("forecast"));
		assertEquals("foreca", manager.findProviderId(PARIS, "current"));
	}
}
