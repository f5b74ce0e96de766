/*
 * Derives the dew point from two YoNumbers it shares with its owner, so validate() must run again
 * whenever those change.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Dew point in C, computed in validate() from temperature and relative humidity (Magnus formula).
 */
public class DewPoint {
	private final YoNumber myTemperature;
	private final YoNumber myHumidity;
	private float myValue = Float.NaN;

	public DewPoint(YoNumber temperature, YoNumber humidity) {
		myTemperature = temperature;
		myHumidity = humidity;
	}

	public boolean isProvided() {
		return !Float.isNaN(myValue);
	}

	public float getValue() {
		return myValue;
	}

	public void validate() {
		myValue = Float.NaN;
		if (!myTemperature.isProvided() || !myHumidity.isProvided()) return;
		float rh = myHumidity.getValue();
		if (rh <= 0) return;
		float t = myTemperature.getValue();
		double a = 17.27, b = 237.7;
		// Example: t 20 and rh 50 give g about 0.647 and a dew point near 9.3; rh at or below 0
		// was skipped above because its log is undefined.
		double g = a * t / (b + t) + Math.log(rh / 100.0);
		myValue = (float) (b * g / (a - g));
	}

	@Override
	public String toString() {
		return Float.toString(myValue);
	}
}
