package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServer;
import yo.host.ui.options.SettingsActivity;
import yo.radar.RadarActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's ways to the other screens (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theMainScreenOpensSettingsAndRadar() throws Exception {
		MainFragment fragment = RunApp.start();
		ShadowActivity activity = shadowOf(fragment.getActivity());
		fragment.openOptionsActivity();
		assertEquals(SettingsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
		fragment.openRadarActivity();
		assertEquals(RadarActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
	}
}
