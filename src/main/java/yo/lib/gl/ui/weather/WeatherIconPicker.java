/*
 * Picks an icon by testing in a fixed order. A thunderstorm beats any precipitation, hail beats
 * rain or snow, and rain with snow gives sleet. Without precipitation the cloud value decides.
 * Only clear, partly cloudy and mostly cloudy have night variants; overcast and fog look the same
 * day and night.
 */
package yo.lib.gl.ui.weather;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Picks the weather icon for a weather: its index in the weather icon sets (the icon frames on
 * the stage, the "weather_icons_*" drawables elsewhere). WeatherIcon.UNSUPPORTED when the weather
 * tells nothing to draw.
 */
public class WeatherIconPicker {
	public static final int CLEAR = 0;
	public static final int CLEAR_NIGHT = 1;
	public static final int PARTLY_CLOUDY = 2;
	public static final int PARTLY_CLOUDY_NIGHT = 3;
	public static final int MOSTLY_CLOUDY = 4;
	public static final int MOSTLY_CLOUDY_NIGHT = 5;
	public static final int OVERCAST = 6;
	public static final int LIGHT_RAIN = 7;
	public static final int RAIN = 8;
	public static final int HEAVY_RAIN = 9;
	public static final int LIGHT_SNOW = 10;
	public static final int SNOW = 11;
	public static final int HEAVY_SNOW = 12;
	public static final int SLEET = 13;
	public static final int HAIL = 14;
	public static final int THUNDERSTORM = 15;
	public static final int FOG = 16;

	public int pickForDayTime(MomentWeather weather, boolean isNight) {
		// A missing weather or sky gives UNSUPPORTED before any part of the sky is read.
		if (weather == null || weather.sky == null) return WeatherIcon.UNSUPPORTED;
		if (weather.sky.thunderstorm.have()) return THUNDERSTORM;
		Precipitation p = weather.sky.precipitation;
		// Precipitation that is neither hail nor snow falls to the rain icons. With rain and snow
		// both false, the result is still a rain icon.
		if (p.have()) {
			if (p.isHail()) return HAIL;
			boolean rain = p.isRain();
			boolean snow = p.isSnow();
			if (rain && snow) return SLEET;
			if (snow) return pickByIntensity(p.intensity, LIGHT_SNOW, SNOW, HEAVY_SNOW);
			return pickByIntensity(p.intensity, LIGHT_RAIN, RAIN, HEAVY_RAIN);
		}
		// A null cloud value gives UNSUPPORTED here, and any string not in the switch falls
		// through to the return below.
		String clouds = weather.sky.clouds.getValue();
		if (clouds == null) return WeatherIcon.UNSUPPORTED;
		switch (clouds) {
			case "clear":
				return isNight ? CLEAR_NIGHT : CLEAR;
			case "fair":
			// "fair" draws the same icon as partly cloudy.
			case "partlyCloudy":
				return isNight ? PARTLY_CLOUDY_NIGHT : PARTLY_CLOUDY;
			case "mostlyCloudy":
				return isNight ? MOSTLY_CLOUDY_NIGHT : MOSTLY_CLOUDY;
			case "overcast":
				return OVERCAST;
			case "fog":
				return FOG;
		}
		return WeatherIcon.UNSUPPORTED;
	}

	/**
	 * Only exact "light" or "heavy" pick the outer icons; null or any other value gives the
	 * regular one, so rain with intensity null gives RAIN (8).
	 */
	private static int pickByIntensity(String intensity, int light, int regular, int heavy) {
		if ("light".equals(intensity)) return light;
		if ("heavy".equals(intensity)) return heavy;
		return regular;
	}
}
