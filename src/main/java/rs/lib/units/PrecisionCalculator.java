/*
 * Picks the decimals to show from a value's aspect and unit id; nulls and unknown aspects give 0.
 */
package rs.lib.units;

/**
 * Decimal digits shown for a value of an aspect in a unit.
 */
public class PrecisionCalculator {

	public int getPrecision(String aspect, String unitId) {
		if (aspect == null || unitId == null) return 0;
		switch (aspect) {
			case "pressure":
				if ("in".equals(unitId)) return 2;
				if ("kpa".equals(unitId)) return 1;
				return 0;
			case "pressure_trend":
				if ("in".equals(unitId) || "kpa".equals(unitId)) return 2;
				// A trend in any other unit, such as "mm" or "mbar", gets 1 decimal, while the
				// pressure itself gets 0.
				return 1;
			case "distance":
				if ("km".equals(unitId) || "mile".equals(unitId)) return 1;
				return 0;
			case "rain_rate":
				if ("in".equals(unitId)) return 2;
				return 1;
			default:
				return 0;
		}
	}
}
