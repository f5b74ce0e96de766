/*
 * Checks that a started LandscapeController takes arrow keys sent to the stage only while parallax
 * is on in the YoStage, and lets other keys pass. After dispose it stops taking them, even with
 * parallax back on. The stage is built on a test renderer, and key handling is judged only by what
 * the stage's dispatch returns.
 */
package yo.app.view;

import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Stage;
import rs.lib.display.TestRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandscapeControllerTest {

	@Test
	public void arrowsAreTakenOnlyWithParallaxOnAndUntilDisposed() throws Exception {
		ModelTestSupport.setUp();
		TestRenderer renderer = new TestRenderer();
		Stage stage = TestRenderer.createStage(renderer);
		MomentModel moment = new MomentModel(new Location(new LocationManager(), "test"), "test");
		YoStage yoStage = new YoStage(moment, renderer, null);
		LandscapeController controller = new LandscapeController(stage.getGlRenderer(), yoStage);
		controller.start();

		yoStage.setParallaxEnabled(true);
		assertTrue(key(stage, KeyEvent.KEYCODE_DPAD_LEFT));
		// Only arrow keys are taken, so a letter key reports not handled even with parallax on.
		assertFalse("other keys pass", key(stage, KeyEvent.KEYCODE_A));
		yoStage.setParallaxEnabled(false);
		// With parallax off, the same left arrow is no longer taken.
		assertFalse(key(stage, KeyEvent.KEYCODE_DPAD_LEFT));

		yoStage.setParallaxEnabled(true);
		// Parallax is turned back on before dispose, so the false that follows can come only from
		// disposal.
		controller.dispose();
		assertFalse(key(stage, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	/**
	 * Sends one key-down with repeat count 0, stamped with the current uptime, and returns whether
	 * the stage reported it handled.
	 */
	private static boolean key(Stage stage, int code) {
		KeyEvent e = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 0);
		return stage.dispatchKeyEvent(e, SystemClock.uptimeMillis());
	}
}
