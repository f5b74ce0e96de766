package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.PointD;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.Panel;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.app.R;
import yo.app.location.header.ScreenController;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The HUD's weather state panel while the weather server fails (its own JVM: one main screen a
 * process).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherStatePanelTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void aFailedUpdateShowsThePanelOnScreenOnEachHudPullATapOpensTheErrorDialogAndOnceFadedItCatchesNoTap() throws Exception {
		MainFragment fragment = RunApp.start();
		MomentModel model = fragment.getAppController().getModel().getMomentModel();
		RunApp.waitForWeather(fragment.getAppController().getModel());
		ScreenController screen = fragment.getAppController().getView().screen;
		Panel panel = screen.getWeatherController().getWeatherStateArea();
		// A failure count of 1000 is far more than this loop's refreshes and retries can use, so
		// every weather request keeps failing until the count is reset.
		StandInServer.failNext(1000);
		for (int pull = 1; pull <= 2; pull++) {
			// the menu's refresh fails, and the HUD is pulled down
			int requests = StandInServer.requestCount();
			fragment.getDialogController().showMenu();
			MainMenuTest.popup(fragment).getContentView().findViewById(R.id.refresh).performClick();
			// The wait ends only when three things hold together: a new request reached the
			// server, the moment model holds the error, and no weather task is still running. The
			// panel is therefore checked only after the update has settled.
			runClockUntil(10000, "the update does not fail", () -> StandInServer.requestCount() > requests
					&& model.weather.getError() != null && model.location.weather.getWeatherTask() == null);
			MainHudTest.drag(fragment, 160, 10, 160, 300);
			runClockUntil(15000, "no weather state panel", () -> panel.isWorldVisible() && panel.getAlpha() == 1 && panel.getWidth() > 0);
			PointD at = ClipRectUtils.localToGlobal(panel, new PointD(0, 0));
			// The panel's top-left corner in screen coordinates, plus its width and height, must
			// lie within the screen's bounds.
			assertTrue(at.x >= 0 && at.y >= 0 && at.x + panel.getWidth() <= screen.getWidth() && at.y + panel.getHeight() <= screen.getHeight());
			// Only the first pull taps the panel. The second pull checks that the panel shows
			// again after the dialog was dismissed and the HUD was pushed back up.
			if (pull == 1) {
				MainHudTest.tap(fragment, panel);
				runClockUntil(5000, "no error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
				ShadowDialog.getLatestDialog().dismiss();
				// Dragging from y 300 back to y 10 reverses the earlier pull, so the second round
				// starts from the same HUD position.
				MainHudTest.drag(fragment, 160, 300, 160, 10);
			}
		}

		// its reload button shows after the failed update; with the server back, a tap on it loads the weather
		Button reload = ReflectionHelpers.getField(panel, "myReloadButton");
		// The reload button is read from a private field by reflection. Waiting until no weather
		// task runs keeps the tap from landing while an update is still in flight.
		runClockUntil(10000, "no reload button", () -> model.location.weather.getWeatherTask() == null && reload.isWorldVisible());
		// A count of 0 lets the next requests through, so the reload's request can succeed.
		StandInServer.failNext(0);
		MainHudTest.tap(fragment, reload);
		runClockUntil(10000, "the reload does not load", () -> model.weather.getError() == null);
		// Failures are turned back on right after the good load, so the later menu refresh fails
		// and brings the panel back.
		StandInServer.failNext(1000);

		// faded out after the error's notice, a tap where it was opens nothing; a new error shows it again
		PointD middle = ClipRectUtils.localToGlobal(panel, new PointD(panel.getWidth() / 2, panel.getHeight() / 2));
		runClockUntil(10000, "the panel does not fade", () -> panel.getAlpha() == 0);
		// A drag that starts and ends at one point acts as a tap at the panel's middle. That
		// middle was computed before the fade, in screen coordinates.
		MainHudTest.drag(fragment, middle.x, middle.y, middle.x, middle.y);
		MainMenuTest.idle(100);
		// The latest dialog can still be the one dismissed earlier, so this passes only if the tap
		// opened no new dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		fragment.getDialogController().showMenu();
		MainMenuTest.popup(fragment).getContentView().findViewById(R.id.refresh).performClick();
		// The refresh fails under the 1000-failure count, and the faded panel must come back fully
		// opaque.
		runClockUntil(10000, "no weather state panel again", () -> panel.isWorldVisible() && panel.getAlpha() == 1);
	}
}
