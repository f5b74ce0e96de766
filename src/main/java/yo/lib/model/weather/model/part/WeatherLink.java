/*
 * Keeps the weather's link url, read from JSON by readJson and written back by toJson.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

/**
 * The provider's page for this weather, {"url"}.
 */
public class WeatherLink {
	private String myUrl;

	public String getUrl() {
		return myUrl;
	}

	public void readJson(JSONObject json) {
		myUrl = json == null ? null : json.optString("url", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt skips a null url, leaving an empty object.
			json.putOpt("url", myUrl);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}
}
