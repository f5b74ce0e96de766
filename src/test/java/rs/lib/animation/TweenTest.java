/*
 * Checks a Tween's easing, end, cancel and stage-driven runs using a fake clock.
 */
package rs.lib.animation;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.TestRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TweenTest {

	@Test
	public void valuesEaseToTheTargetOverTheDuration() {
		TestRenderer renderer = new TestRenderer();
		DisplayObjectContainer ob = new DisplayObjectContainer();
		ArrayList<String> log = new ArrayList<>();
		Tween tween = Tween.to(ob, "x");
		tween.setDuration(1000);
		tween.setTargets(100);
		tween.addListener(new Animation.Listener() {
			@Override
			public void onStart(Animation a) {
				log.add("start");
			}

			@Override
			public void onEnd(Animation a) {
				log.add("end");
			}

			@Override
			public void onCancel(Animation a) {
				log.add("cancel");
			}
		});
		tween.start();
		assertEquals(0, ob.getX(), 0);
		advance(250);
		tween.tick();
		// A quarter of the time gives 12.5, not 25, so the value starts slowly. At half the time
		// it is exactly 50.
		assertEquals(12.5f, ob.getX(), 0.01f);
		advance(250);
		tween.tick();
		assertEquals(50, ob.getX(), 0.01f);
		// The clock goes past the end, yet the value lands exactly on 100 and the tween stops.
		advance(600);
		tween.tick();
		assertEquals(100, ob.getX(), 0);
		assertFalse(tween.isRunning());

		// back towards 0, cancelled half way: the value stays where it was
		tween.setTargets(0);
		tween.start();
		advance(500);
		tween.tick();
		// Cancel freezes the value at 50, and the later tick moves nothing. The log shows no end
		// after a cancel.
		tween.cancel();
		advance(500);
		tween.tick();
		assertEquals(50, ob.getX(), 0.01f);
		assertEquals("[start, end, start, cancel]", log.toString());

		// on a stage, frames drive the tween
		Stage stage = TestRenderer.createStage(renderer);
		stage.addChild(ob);
		// With two targets, the first is reached at half the duration and the second at the end.
		tween.setTargets(20, 60);
		tween.start();
		advance(500);
		// No tick() call here: the stage's frame drives the tween once the object is on the stage.
		renderer.frame();
		assertTrue(tween.isRunning());
		assertEquals(20, ob.getX(), 0.01f);
		advance(500);
		renderer.frame();
		assertEquals(60, ob.getX(), 0);
		assertFalse(tween.isRunning());

		// the object leaves the stage while the tween runs: cancelled, the tween leaves the stage's
		// frames
		tween.setTargets(0);
		tween.start();
		stage.removeChild(ob);
		tween.cancel();
		// After the cancel the tween no longer listens to the stage's frame ticker.
		assertFalse(stage.getFrameTicker().onTick.hasListeners());
	}

	private static void advance(long ms) {
		// The tween reads elapsed time from the fake clock, so only this advance moves it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		SystemClock.uptimeMillis();
	}
}
