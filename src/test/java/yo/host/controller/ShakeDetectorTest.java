/*
 * Checks that ShakeDetector fires onShake only for two jolts (3f here) that come close together,
 * and ignores jolts during the pause after a shake. Each time is passed in as the second argument,
 * so the test needs no clock.
 */
package yo.host.controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

	@Test
	public void twoJoltsCloseTogetherMakeOneShake() {
		ShakeDetector detector = new ShakeDetector();
		int[] shakes = {0};
		detector.onShake.add(e -> shakes[0]++);
		detector.onAcceleration(1f, 0);
		detector.onAcceleration(3f, 1000);
		detector.onAcceleration(3f, 1700); // too late after the first jolt, a first jolt itself
		assertEquals(0, shakes[0]);
		// This jolt is 200 after the one at 1700, so the pair makes the first shake.
		detector.onAcceleration(3f, 1900);
		assertEquals(1, shakes[0]);
		detector.onAcceleration(3f, 2000);
		detector.onAcceleration(3f, 2100); // within the pause after a shake
		assertEquals(1, shakes[0]);
		detector.onAcceleration(3f, 3000);
		detector.onAcceleration(3f, 3200);
		assertEquals(2, shakes[0]);
	}
}
