/*
 * Checks that the forecast panel names its days by the shown place's date, not the device's. It
 * moves the default time zone to one whose date differs from London's, opens the panel, and
 * matches the next two days' short weekday names.
 */
package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.display.DisplayObjectContainer;
import stubs.server.StandInServer;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The forecast panel's days (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastPanelTest {
	/**
	 * Milliseconds in a day.
	 */
	private static final long DAY = 24 * 3600000L;

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theDaysAreTheShownPlacesEvenWhenTheDevicesDateIsAnother() throws Exception {
		// the device's clock in a zone whose date is not London's (UTC-12 before noon UTC, UTC+14 after)
		TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / 3600000L % 24 < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
		MainFragment fragment = RunApp.start();
		RunApp.waitForWeather(fragment.getAppController().getModel());
		MomentModel model = fragment.getAppController().getModel().getMomentModel();
		// A drag from near the top edge down to y 300 comes before the panel is looked up by name.
		MainHudTest.drag(fragment, 160, 10, 160, 300);
		DisplayObjectContainer panel = MainHudTest.find(fragment.getAppController().getView().screen, "forecastPanel");
		// Today's epoch day at the place: now shifted by the moment's zone offset in hours, then
		// floored by the day length. For example, zone 1 at 23:30 UTC gives 00:30 of the next day.
		long today = Math.floorDiv(System.currentTimeMillis() + Math.round(model.moment.getTimeZone() * 3600000d), DAY);
		for (int i = 1; i <= 2; i++) {
			String weekday = LocalDate.ofEpochDay(today + i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault());
			// Copied into an effectively final local so the lambda can use it.
			int cell = i;
			// Cell i's text must start with the weekday and a newline; the wait gives the panel up
			// to 5 s to update.
			runClockUntil(5000, "day " + i + " is not " + weekday, () -> MainHudTest.text(panel.getChildAt(cell)).startsWith(weekday + "\n"));
		}
		assertEquals(5, panel.children.size());
	}
}
