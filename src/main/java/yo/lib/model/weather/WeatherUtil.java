package yo.lib.model.weather;

import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitSystemManager;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather formatting and comparison helpers. Values are in the cwf storage units (c, mps, mbar, m,
 * mm) and are shown in the user's unit system.
 */
public class WeatherUtil {
	private static final String[] DIRECTIONS_SHORT = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final String[] DIRECTIONS_LONG = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};

	/**
	 * Orders intensities unknown (or null) < light < regular < heavy; negative when a is weaker.
	 */
	public static int compareIntensity(String a, String b) {
		return intensityRank(a) - intensityRank(b);
	}

	private static int intensityRank(String intensity) {
		if (Cwf.INTENSITY_LIGHT.equals(intensity)) return 1;
		if (Cwf.INTENSITY_REGULAR.equals(intensity)) return 2;
		if (Cwf.INTENSITY_HEAVY.equals(intensity)) return 3;
		return 0;
	}

	/**
	 * Rain rate in mm/h to an intensity; null for no rain.
	 */
	public static String mapRainRateToIntensity(float rate) {
		if (Float.isNaN(rate) || rate <= 0) return null;
		if (rate < 2.5f) return Cwf.INTENSITY_LIGHT;
		if (rate < 7.6f) return Cwf.INTENSITY_REGULAR;
		return Cwf.INTENSITY_HEAVY;
	}

	public static String formatTemperature(MomentWeather w, boolean withPostfix) {
		return formatTemperature(w, withPostfix, false);
	}

	/**
	 * "?" when the weather has no temperature. With degreeSignOnly the unit letter is left out
	 * ("12°").
	 */
	public static String formatTemperature(MomentWeather w, boolean withPostfix, boolean degreeSignOnly) {
		if (w == null || !w.have || !w.temperature.isProvided()) return "?";
		String s = UnitSystemManager.getInstance().format("temperature", w.temperature.getValue(), withPostfix);
		if (degreeSignOnly && !withPostfix) s += "°";
		return s;
	}

	/**
	 * "Feels like 5°C", null when unknown.
	 */
	public static String formatFeelsLike(MomentWeather w) {
		if (!w.feelsLikeTemperature.isProvided()) return null;
		String value = UnitSystemManager.getInstance().format("temperature", w.feelsLikeTemperature.getValue(), true);
		return Platform.translate("Feels like") + " " + value;
	}

	public static String formatWindDirection(float degrees, boolean shortForm, boolean translate) {
		if (Float.isNaN(degrees)) return null;
		int i = Math.round(((degrees % 360) + 360) % 360 / 45f) % 8;
		String s = shortForm ? DIRECTIONS_SHORT[i] : DIRECTIONS_LONG[i];
		return translate ? Platform.translate(s) : s;
	}

	public static String formatForecastProvider(String providerId) {
		return WeatherManager.getProviderName(providerId);
	}

	/**
	 * Seconds since the weather's update time, 0 when it has none.
	 */
	public static long getWeatherAgeSec(MomentWeather w) {
		if (!w.updateTime.isProvided()) return 0;
		return (TimeUtils.currentTimeMillis() - w.updateTime.value) / 1000;
	}

	/**
	 * "Updated 5 min ago"; "Updated just now" under a minute, null without an update time.
	 */
	public static String formatUpdateTime(MomentWeather w) {
		if (!w.updateTime.isProvided()) return null;
		long min = getWeatherAgeSec(w) / 60;
		if (min < 1) return Platform.translate("Updated just now");
		if (min < 60) return Platform.translate("Updated") + " " + min + " " + Platform.translate("min ago");
		return Platform.translate("Updated") + " " + (min / 60) + " " + Platform.translate("h ago");
	}
}
