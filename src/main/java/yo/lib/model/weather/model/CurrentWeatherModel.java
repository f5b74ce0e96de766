/*
 * Wraps one MomentWeather: readJson fills it, adds its link and applies it; writeJson and the
 * update time both come from it.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.model.part.WeatherLink;

/**
 * Current weather: one MomentWeather, read from the server's "weather" node.
 */
public class CurrentWeatherModel extends WeatherModel {
	public MomentWeather weather = new MomentWeather();

	public MomentWeather getWeather() {
		return weather;
	}

	@Override
	public void readJson(JSONObject json) {
		weather.readJson(json);
		// A new link on every read, so an earlier read's link never survives; apply() runs last,
		// after the link is set.
		WeatherLink link = new WeatherLink();
		link.readJson(json == null ? null : json.optJSONObject("link"));
		weather.link = link;
		weather.apply();
	}

	@Override
	public void writeJson(JSONObject json) {
		weather.writeJson(json);
	}

	@Override
	public long getUpdateTime() {
		return weather.updateTime.value;
	}
}
