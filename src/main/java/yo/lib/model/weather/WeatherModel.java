package yo.lib.model.weather;

import org.json.JSONObject;

/**
 * Parsed weather of one request kind ("current", "forecast", "nowcasting"), as kept in a cache
 * entity.
 */
public abstract class WeatherModel {
	public abstract void readJson(JSONObject json);

	public abstract void writeJson(JSONObject json);

	/**
	 * GMT ms of the provider's update, 0 when unknown.
	 */
	public abstract long getUpdateTime();

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return getClass().getSimpleName() + ": " + json;
	}
}
