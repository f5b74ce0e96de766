/*
 * Checks how RainCheckResult sorts weather into slots and which weather it keeps as the lead. Each
 * MomentWeather is built by the helper with only its precipitation mode, chance and thunder flag
 * set. Snow gets slot -1. A thunderstorm takes slot 3 even when the precipitation is rain. Of the
 * added weathers, the one with the highest chance leads, and NaN ranks above every number.
 */
package yo.notification;

import org.junit.Test;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class RainCheckResultTest {
	private static MomentWeather weather(String mode, float probability, boolean thunder) {
		MomentWeather w = new MomentWeather();
		w.sky.precipitation.mode = mode;
		w.sky.precipitation.probability = probability;
		// Thunder is set only when asked, so each call tests precipitation alone unless the flag
		// is true.
		if (thunder) w.sky.thunderstorm.setValue(true);
		return w;
	}

	@Test
	public void slotsByKindAndTimeOfDayAndTheMostProbableWeatherLeads() {
		assertEquals(-1, RainCheckResult.indexForWeather(weather(Cwf.PRECIP_SNOW, 0.9f, false)));
		assertEquals(1, RainCheckResult.indexForWeather(weather(Cwf.PRECIP_RAIN, 0.9f, false)));
		assertEquals(2, RainCheckResult.indexForWeather(weather(Cwf.PRECIP_HAIL, 0.9f, false)));
		assertEquals("thunder before the precipitation", 3, RainCheckResult.indexForWeather(weather(Cwf.PRECIP_RAIN, 0.9f, true)));
		long hour = 3600000L;
		// Times are hour offsets: 5 hours falls in slot 3, so slot 0 starts by 6 hours; 12 gives 1
		// and 23 gives 2.
		assertEquals(3, RainCheckResult.indexForTime(5 * hour));
		assertEquals(0, RainCheckResult.indexForTime(6 * hour));
		assertEquals(1, RainCheckResult.indexForTime(12 * hour));
		assertEquals(2, RainCheckResult.indexForTime(23 * hour));

		RainCheckResult r = new RainCheckResult();
		assertNull(r.getWeather());
		MomentWeather light = weather(Cwf.PRECIP_RAIN, 0.3f, false), likely = weather(Cwf.PRECIP_HAIL, 0.7f, false);
		r.addWeather(light);
		r.addWeather(likely);
		r.addWeather(weather(Cwf.PRECIP_RAIN, 0.5f, false));
		// Of chances 0.3, 0.7 and 0.5 the hail at 0.7 leads, even though it was added second and
		// the later 0.5 rain came after it.
		assertSame(likely, r.getWeather());
		MomentWeather unknown = weather(Cwf.PRECIP_RAIN, Float.NaN, false);
		r.addWeather(unknown);
		assertSame("an unknown chance counts as the highest", unknown, r.getWeather());
	}
}
