/*
 * Checks the frame clock of StageTicker and two light tables. Each tick(time) records currentTime,
 * elapsedMs since the last frame and a capped deltaMs, and fires onTick, but only while the ticker
 * is enabled. Disabling and enabling the ticker again restarts the clock.
 */
package yo.lib.gl.stage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;

public class StageTickerTest {

	@Test
	public void pausedTicksAreIgnoredAndAStallCountsAtMostTheCap() {
		StageTicker ticker = new StageTicker();
		int[] ticks = new int[1];
		ticker.onTick.add(e -> ticks[0]++);
		ticker.setEnabled(false);
		// While disabled, a tick fires nothing.
		ticker.tick(1000);
		assertEquals(0, ticks[0]);

		ticker.setEnabled(true);
		// The first frame after enabling has no earlier time to measure from, so its delta is 0.
		ticker.tick(2000);
		assertEquals(0, ticker.deltaMs);
		ticker.tick(2016);
		assertEquals(16, ticker.deltaMs);
		// 7016 − 2016 gives an elapsed time of 5000, but deltaMs is held at MAX_DELTA_MS, so a
		// stall cannot move the stage by the whole gap.
		ticker.tick(7016);
		assertEquals(5000, ticker.elapsedMs);
		assertEquals(StageTicker.MAX_DELTA_MS, ticker.deltaMs);
		assertEquals(3, ticks[0]);
		assertEquals(7016, ticker.currentTime);

		// after a pause the first frame starts the clock afresh
		ticker.setEnabled(false);
		ticker.setEnabled(true);
		// After the pause, 9000 is taken as the first frame again, so 9000 − 7016 is not counted.
		ticker.tick(9000);
		assertEquals(0, ticker.elapsedMs);
	}

	@Test
	public void lightTablesFollowTheSunAndHoldBeyondTheirEnds() {
		SunlightColorInterpolator sun = new SunlightColorInterpolator();
		assertEquals(0xffffff, sun.get(45));
		// The table holds its last value below its end, so −60 gives the same color as −18.
		assertEquals(sun.get(-18), sun.get(-60));
		// The lowest byte of the color is smaller at −12 than at 3.
		assertTrue((sun.get(-12) & 0xff) < (sun.get(3) & 0xff));
		OvercastSheetBrightnessInterpolator sheet = new OvercastSheetBrightnessInterpolator();
		assertEquals(0.65f, sheet.get(3), 1e-4);
		// NaN gives 1, the bright end, and causes no failure.
		assertEquals(1f, sheet.get(Float.NaN), 1e-4);
	}
}
