package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * The feels-like temperature in C. A value the server sent (the custom value) wins; otherwise
 * validate() computes the wind chill (at most 10 C, wind over 4.8 km/h) or the heat index (from
 * 27 C with humidity), else the air temperature itself.
 */
public class FeelsLikeTemperature {
	private final YoNumber myTemperature;
	private final YoNumber myHumidity;
	private final Wind myWind;
	private final YoNumber myCustomValue = new YoNumber();
	private float myValue = Float.NaN;

	public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
		myTemperature = temperature;
		myHumidity = humidity;
		myWind = wind;
	}

	public YoNumber getCustomValue() {
		return myCustomValue;
	}

	public void clear() {
		myCustomValue.clear();
		myValue = Float.NaN;
	}

	public boolean isProvided() {
		return !Float.isNaN(myValue);
	}

	public float getValue() {
		return myValue;
	}

	public void setContent(FeelsLikeTemperature f) {
		myCustomValue.setNumber(f.myCustomValue);
		myValue = f.myValue;
	}

	public void validate() {
		if (myCustomValue.isProvided()) {
			myValue = myCustomValue.getValue();
			return;
		}
		myValue = Float.NaN;
		if (!myTemperature.isProvided()) return;
		float t = myTemperature.getValue();
		myValue = t;
		float v = myWind.speed.isProvided() ? myWind.speed.getValue() * 3.6f : Float.NaN;
		if (t <= 10 && !Float.isNaN(v) && v > 4.8f) {
			double p = Math.pow(v, 0.16);
			myValue = (float) (13.12 + 0.6215 * t - 11.37 * p + 0.3965 * t * p);
			return;
		}
		if (t >= 27 && myHumidity.isProvided()) {
			double f = t * 9 / 5.0 + 32;
			double r = myHumidity.getValue();
			double hi = -42.379 + 2.04901523 * f + 10.14333127 * r - 0.22475541 * f * r - 0.00683783 * f * f
				- 0.05481717 * r * r + 0.00122874 * f * f * r + 0.00085282 * f * r * r - 0.00000199 * f * f * r * r;
			myValue = (float) ((hi - 32) * 5 / 9.0);
		}
	}

	@Override
	public String toString() {
		return Float.toString(myValue);
	}
}
