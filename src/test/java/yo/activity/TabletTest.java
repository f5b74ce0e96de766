/*
 * Starts the main screen under a 1024 by 600 tablet configuration in landscape and checks that
 * DeviceMetrics sees a tablet. It then waits for the weather, opens the menu and checks that the
 * menu offers Locations.
 */
package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.DeviceMetrics;
import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * A tablet held in landscape (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
public class TabletTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theMainScreenOpensInItsTabletForm() throws Exception {
		MainFragment fragment = RunApp.start();
		assertTrue(DeviceMetrics.isTablet && !DeviceMetrics.isPhone);
		RunApp.waitForWeather(fragment.getAppController().getModel());
		fragment.getDialogController().showMenu();
		// Menu rows are compared by their text, so this depends on the "Locations" label.
		assertTrue("a landscape tablet reaches the locations from the menu", MainMenuTest.rows(fragment).contains("Locations"));
	}
}
