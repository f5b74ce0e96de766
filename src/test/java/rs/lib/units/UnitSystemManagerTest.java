/*
 * Checks that UnitSystemManager formats values stored in metric base units in the current system's
 * units, with or without the unit. It checks once in the starting system and again after switching
 * to metric.
 */
package rs.lib.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;

@RunWith(RobolectricTestRunner.class)
public class UnitSystemManagerTest {

	@Before
	public void initContext() {
		// The context is process-wide, so it is initialized only if an earlier test has not done
		// so.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void formatsStoredValuesInTheCurrentSystemsUnits() {
		UnitSystemManager m = new UnitSystemManager();
		// The starting system shows imperial units: 20 °C as 68°F, and below 10 m/s as 22 mph.
		assertEquals("68°F", m.format("temperature", 20, true));
		// -20 °C is -4 °F; false drops the unit.
		assertEquals("-4", m.format("temperature", -20, false));
		assertEquals("29.92\"", m.format("pressure", 1013.25f, true));
		assertEquals("22 mph", m.format("wind_speed", 10, true));
		assertFalse(m.getUnitSystem().omitsDegreeSign());

		m.switchUnitSystem("metric");
		assertEquals("36 km/h", m.format("wind_speed", 10, true));
		// Distance is stored in metres, so 2500 shows as 2.5 km.
		assertEquals("2.5 km", m.format("distance", 2500, true));
		// rounds to zero: no sign
		assertEquals("0°C", m.format("temperature", -0.4f, true));
		assertEquals("1.5", m.format("pressure_trend", 1.5f, false));
	}
}
