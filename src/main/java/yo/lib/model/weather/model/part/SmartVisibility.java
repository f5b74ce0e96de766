/*
 * Visibility is taken from the server's raw value or, without it, estimated from the shared sky.
 * validate() must run after the sky's precipitation and clouds are set, since getValue returns
 * only what validate last computed.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoNumber;

/**
 * Visibility in metres. raw is what the server reported; without it validate() derives a value from
 * the sky (precipitation intensity, overcast, mostly cloudy).
 */
public class SmartVisibility {
	public YoNumber raw = new YoNumber();
	private final WeatherSky mySky;
	private float myValue = Float.NaN;

	public SmartVisibility(WeatherSky sky) {
		mySky = sky;
	}

	public void clear() {
		raw.clear();
		myValue = Float.NaN;
	}

	public boolean isProvided() {
		return !Float.isNaN(myValue);
	}

	public float getValue() {
		return myValue;
	}

	public void set(SmartVisibility v) {
		raw.setNumber(v.raw);
		myValue = v.myValue;
	}

	/**
	 * Moves p of the way toward v: 1000 toward 3000 with p 0.25 gives 1500. A missing own value
	 * takes v's value, and a missing v changes nothing.
	 */
	public void interpolate(SmartVisibility v, float p) {
		if (Float.isNaN(v.myValue)) return;
		if (Float.isNaN(myValue)) {
			myValue = v.myValue;
			return;
		}
		myValue = myValue + (v.myValue - myValue) * p;
	}

	public void validate() {
		if (raw.isProvided()) {
			myValue = raw.getValue();
			return;
		}
		myValue = Float.NaN;
		if (mySky == null) return;
		Precipitation p = mySky.precipitation;
		if (p.have()) {
			if (Cwf.INTENSITY_HEAVY.equals(p.intensity)) myValue = 1000;
			else if (Cwf.INTENSITY_LIGHT.equals(p.intensity)) myValue = 6000;
			else myValue = 3000;
			return;
		}
		String clouds = mySky.clouds.getValue();
		if (clouds == null) return;
		if (Cwf.CLOUDS_OVERCAST.equals(clouds)) myValue = Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
		else if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) myValue = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
		else myValue = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
	}

	@Override
	public String toString() {
		return Float.toString(myValue);
	}
}
