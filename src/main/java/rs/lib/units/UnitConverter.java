package rs.lib.units;

import java.util.HashMap;

/**
 * Converts values between unit ids of one aspect. "mm" and "in" stand for both lengths and
 * pressures (mm and inches of mercury); the two meanings keep the same ratio to each other, so a
 * pair is converted within the first group that holds both ids.
 */
public class UnitConverter {
	private static UnitConverter instance;

	private final HashMap<String, Double> myLength = new HashMap<String, Double>();
	private final HashMap<String, Double> myPressure = new HashMap<String, Double>();
	private final HashMap<String, Double> mySpeed = new HashMap<String, Double>();

	public static UnitConverter getInstance() {
		if (instance == null) {
			instance = new UnitConverter();
		}
		return instance;
	}

	private UnitConverter() {
		// metres
		myLength.put("m", 1d);
		myLength.put("km", 1000d);
		myLength.put("cm", 0.01);
		myLength.put("mm", 0.001);
		myLength.put("in", 0.0254);
		myLength.put("foot", 0.3048);
		myLength.put("mile", 1609.344);
		// millibars
		myPressure.put("mbar", 1d);
		myPressure.put("hpa", 1d);
		myPressure.put("kpa", 10d);
		myPressure.put("mm", 1.3332236842);
		myPressure.put("in", 33.8638866667);
		// metres per second
		mySpeed.put("mps", 1d);
		mySpeed.put("kph", 1 / 3.6);
		mySpeed.put("mph", 0.44704);
		mySpeed.put("knot", 1852 / 3600d);
	}

	/**
	 * NaN for a pair of ids that belong to no common aspect.
	 */
	public float convert(String from, String to, float value) {
		if (from == null || to == null) return Float.NaN;
		if (from.equals(to)) return value;
		if (isTemperature(from) && isTemperature(to)) {
			return "c".equals(from) ? value * 9 / 5f + 32 : (value - 32) * 5 / 9f;
		}
		if (isSpeed(from) && isSpeed(to)) {
			double mps = "beaufort".equals(from) ? 0.836 * Math.pow(value, 1.5) : value * mySpeed.get(from);
			if ("beaufort".equals(to)) {
				return Math.min(12, Math.round(Math.pow(mps / 0.836, 2 / 3d)));
			}
			return (float) (mps / mySpeed.get(to));
		}
		HashMap<String, Double> group = null;
		if (myLength.containsKey(from) && myLength.containsKey(to)) {
			group = myLength;
		} else if (myPressure.containsKey(from) && myPressure.containsKey(to)) {
			group = myPressure;
		}
		if (group == null) return Float.NaN;
		return (float) (value * group.get(from) / group.get(to));
	}

	private static boolean isTemperature(String id) {
		return "c".equals(id) || "f".equals(id);
	}

	private boolean isSpeed(String id) {
		return mySpeed.containsKey(id) || "beaufort".equals(id);
	}
}
