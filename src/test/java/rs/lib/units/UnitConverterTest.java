/*
 * Checks UnitConverter between unit ids of the same kind, and NaN between ids of different kinds.
 * It also checks DecimalFormatter's rounding and trailing-zero trimming.
 */
package rs.lib.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.util.DecimalFormatter;

public class UnitConverterTest {

	@Test
	public void convertsWithinTheAspectOfBothIds() {
		UnitConverter c = UnitConverter.getInstance();
		assertEquals(212, c.convert("c", "f", 100), 1e-3);
		assertEquals(29.92, c.convert("mbar", "in", 1013.25f), 0.01);
		assertEquals(760, c.convert("hpa", "mm", 1013.25f), 0.1);
		// rain: millimetres to inches
		assertEquals(1, c.convert("mm", "in", 25.4f), 1e-4);
		assertEquals(36, c.convert("mps", "kph", 10), 1e-3);
		// 9 m/s falls in Beaufort 5, a whole number checked with no tolerance.
		assertEquals(5, c.convert("mps", "beaufort", 9), 0);
		assertTrue(Float.isNaN(c.convert("c", "km", 1)));
		// 2.675 rounds up to 2.68; 3.0 at one digit prints as 3 with no trailing zero.
		assertEquals("2.68", DecimalFormatter.format(2.675f, 2));
		assertEquals("3", DecimalFormatter.format(3.0f, 1));
	}
}
