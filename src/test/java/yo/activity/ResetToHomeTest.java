/*
 * Opens a location link while the app runs and waits until that place is shown, then pauses and
 * stops the activity. It moves the main looper's clock 61 seconds, starts the activity again and
 * expects home back with the wait screen hidden.
 */
package yo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app returns home after a minute in the background on another place (its own JVM: one main
 * screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class ResetToHomeTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void aMinuteInTheBackgroundOnParisBringsTheAppHome() throws Exception {
		MainFragment fragment = RunApp.start();
		AppModel model = fragment.getAppController().getModel();
		RunApp.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather.example/weather.php?location_id=2988507"))).resume();
		ModelTestSupport.runClockUntil(30000, "Paris shown", () -> "gn:2988507".equals(model.getLocation().getResolvedId()));

		RunApp.controller.pause().stop();
		// Only the looper's clock moves 61 seconds, just past the minute, with no real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		RunApp.controller.start().resume();
		ModelTestSupport.runClockUntil(30000, "home shown", () -> model.getLocation().isHome()
				&& !fragment.getAppController().getAppView().waitScreen.isVisible());
		// Besides isHome, the moment model's own location id must be the home id constant.
		assertEquals(Location.ID_HOME, model.getMomentModel().location.getId());
	}
}
