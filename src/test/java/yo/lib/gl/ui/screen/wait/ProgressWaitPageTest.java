/*
 * Runs a WaitScreen on a Robolectric stage drawn by TestRenderer. It checks that the screen
 * matches the stage size and that its progress page shows a task's progress. The screen gets its
 * three font styles and a LocationManager, is added hidden, and is then shown. Next it gets a task
 * and the page it asks for, so progress reports from the task reach the page's ProgressIndicator.
 * A surface change and a fade with instant transitions complete the check.
 */
package yo.lib.gl.ui.screen.wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.display.TestRenderer;
import rs.lib.display.text.FontStyle;
import rs.lib.gl.ui.ProgressIndicator;
import rs.lib.task.Task;

import yo.lib.gl.GlThread;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressWaitPageTest {

	/**
	 * A task whose progress the test reports.
	 */
	private static class StepTask extends Task {
		/**
		 * Makes the protected progress call reachable, so the test decides when the task reports
		 * and what it reports.
		 */
		void step(int units, int total) {
			progress(units, total);
		}
	}

	@Test
	public void pageShowsTheTaskProgressOnAScreenTheSizeOfTheStage() {
		TestRenderer renderer = new TestRenderer();
		Stage stage = TestRenderer.createStage(renderer);
		// Creates a GlThread for the current test thread. The object itself is not kept.
		new GlThread(Thread.currentThread()) {};
		WaitScreen screen = new WaitScreen();
		screen.mediumFontStyle = new FontStyle("medium", 18);
		screen.smallFontStyle = new FontStyle("small", 14);
		screen.temperatureFontStyle = new FontStyle("temperature", 48);
		screen.setLocationManager(new LocationManager());
		screen.setVisible(true);
		screen.setContentVisible(false);
		stage.addChild(screen);
		// shown: sized to the stage, and follows it from now on
		screen.setContentVisible(true);
		// 800 is the width of the stage that TestRenderer creates here, taken on as soon as the
		// content is shown.
		assertEquals(800, screen.getWidth(), 0);

		StepTask task = new StepTask();
		screen.setTask(task);
		ProgressWaitPage page = screen.requestProgressPage();
		screen.setPage(page);
		ProgressIndicator bar = find(page, ProgressIndicator.class);
		// Before the task reports any units, the indicator stays hidden.
		assertFalse("no units yet, no bar", bar.isVisible());
		task.step(3, 12);
		assertTrue(bar.isVisible());
		// 3 of 12 units gives 25 percent.
		assertEquals(25, bar.getPercent(), 0.01);
		task.step(14, 12);
		assertEquals("more units than the total show a full bar", 100, bar.getPercent(), 0.01);

		// Resizing the surface to 400 by 700 resizes the stage, and the shown screen follows it.
		renderer.onSurfaceChanged(null, 400, 700);
		assertEquals(400, screen.getWidth(), 0);
		assertEquals(700, screen.getHeight(), 0);

		// with instant transitions the fade ends at once
		stage.renderOptions.setInstantTransitions(true);
		boolean[] done = {false};
		// The callback gets a completed flag. With instant transitions it runs before fadeOut
		// returns and reports true.
		screen.fadeOut(completed -> done[0] = completed);
		assertTrue(done[0]);
		assertEquals(0, screen.getAlpha(), 0);
	}

	/**
	 * Searches only the page's direct children and returns the first one of the given type. It
	 * fails the test when none matches.
	 */
	private static <T> T find(WaitScreenPage page, Class<T> type) {
		for (DisplayObject child : page.children) {
			if (type.isInstance(child)) return type.cast(child);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
