/*
 * Water temperature wrapped in its JSON node. Reading clears first, so a missing node leaves it
 * not provided; writing returns null when there is no temperature, so the caller can omit the
 * node.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.yodata.YoNumber;

/**
 * Water temperature, JSON {"temperature":{"value"}}.
 */
public class Water {
	public YoNumber temperature = new YoNumber();

	public void clear() {
		temperature.clear();
	}

	public boolean isProvided() {
		return temperature.isProvided();
	}

	public void setContent(Water w) {
		temperature.setNumber(w.temperature);
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		temperature.reflectJson(json.optJSONObject("temperature"));
	}

	public JSONObject toJson() {
		if (!isProvided()) return null;
		JSONObject json = new JSONObject();
		try {
			// put throws a checked JSONException, which is rethrown here as an unchecked
			// exception.
			json.put("temperature", temperature.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return "temperature=" + temperature;
	}
}
