/*
 * Checks how TimeBar maps between times and x positions for a MomentModel. The bar's usable width
 * is its width minus both side margins. On a day other than today the bar runs from local midnight
 * to the next midnight. On today it starts at the current time and covers at least eight hours.
 */
package yo.lib.gl.ui.timeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeBarTest {
	private static final long HOUR_MS = 3600000L;

	@Test
	public void aMomentMapsToAPositionAndBack() {
		// The system context is set up before the model and location are created.
		RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		MomentModel model = new MomentModel(new Location(new LocationManager(), "timeBarTest"), "timeBarTest");
		Moment moment = model.moment;
		moment.setTimeZone(3);
		TimeBar bar = new TimeBar(model);
		bar.sideMargin = 20;
		// Usable width: 1000 − 2 × 20 = 960 pixels, starting at x = 20.
		bar.setSize(1000, 100);

		// another day spans the bar from its midnight to the next one
		long tomorrow = moment.getLocalDayStart() + 24 * HOUR_MS;
		moment.setLocalTime(tomorrow + 18 * HOUR_MS);
		moment.apply();
		assertEquals(20, bar.getXForTime(tomorrow), 0.01);
		// 18 h is 0.75 of the day, so x = 20 + 960 × 0.75 = 740.
		assertEquals(20 + 960 * 0.75f, bar.getXForTime(tomorrow + 18 * HOUR_MS), 0.01);
		// The inverse mapping: x = 20 + 240 = 260 is a quarter of the day, 6 h after midnight.
		assertEquals(tomorrow + 6 * HOUR_MS, bar.getTimeForX(20 + 960 * 0.25f));
		bar.apply();
		// After apply, the cursor sits at the moment's time of 18 h, which is x = 740.
		assertEquals(740, bar.getCursor().getX(), 0.01);

		// today starts now and reaches at least the minimal hours ahead
		moment.reset();
		moment.apply();
		long now = moment.getLocalTime();
		assertEquals(now, bar.getTimeForX(20), 1000);
		// A tolerance of one second allows for time passing between reading now and building the
		// bar.
		assertTrue(bar.getEndTime() - bar.getStartTime() >= 8 * HOUR_MS - 1000);
		float x = bar.getXForTime(now + 2 * HOUR_MS);
		// Mapping a time to x and back gives the same time to within one second.
		assertEquals(now + 2 * HOUR_MS, bar.getTimeForX(x), 1000);
	}
}
