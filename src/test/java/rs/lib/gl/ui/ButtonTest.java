/*
 * Presses and releases a 100 by 40 button placed at (10, 10) on a stage using real MotionEvents.
 * It checks when a click fires and when the pressed state clears.
 */
package rs.lib.gl.ui;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Stage;
import rs.lib.display.TestRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ButtonTest {

	@Test
	public void releaseOverTheButtonClicksAndReleaseOutsideDoesNot() {
		Stage stage = TestRenderer.createStage(new TestRenderer());
		Button button = new Button();
		button.setSize(100, 40);
		button.setX(10);
		button.setY(10);
		// The button covers x 10..110 and y 10..50, so (50, 30) and (60, 30) are inside it and
		// (300, 30) is outside.
		stage.addChild(button);
		int[] clicks = {0};
		button.onClick.add(e -> clicks[0]++);

		touch(stage, MotionEvent.ACTION_DOWN, 50, 30);
		assertTrue(button.isPressed());
		// A release inside the button fires one click and clears the pressed state.
		touch(stage, MotionEvent.ACTION_UP, 60, 30);
		assertEquals(1, clicks[0]);
		assertFalse(button.isPressed());

		touch(stage, MotionEvent.ACTION_DOWN, 50, 30);
		touch(stage, MotionEvent.ACTION_MOVE, 300, 30);
		// Moving outside while pressed drops the pressed state, so the release outside adds no
		// click.
		assertFalse(button.isPressed());
		touch(stage, MotionEvent.ACTION_UP, 300, 30);
		assertEquals(1, clicks[0]);

		button.setInteractive(false);
		touch(stage, MotionEvent.ACTION_DOWN, 50, 30);
		touch(stage, MotionEvent.ACTION_UP, 50, 30);
		// A non-interactive button gets no press, so the count stays at 1.
		assertEquals(1, clicks[0]);
	}

	private static void touch(Stage stage, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		stage.dispatchMotionEvent(e, SystemClock.uptimeMillis());
		e.recycle();
	}
}
