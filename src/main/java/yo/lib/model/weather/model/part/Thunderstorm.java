/*
 * Three-state thunderstorm flag: null means not reported, so have() is false both for a reported
 * "false" and for no report.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

/**
 * Whether a thunderstorm is reported, {"value": "true"|"false"}; not provided when absent.
 */
public class Thunderstorm {
	private Boolean myValue;

	public void clear() {
		myValue = null;
	}

	public boolean isProvided() {
		return myValue != null;
	}

	public boolean have() {
		return myValue != null && myValue;
	}

	public void setValue(boolean value) {
		myValue = value;
	}

	public void setContent(Thunderstorm t) {
		myValue = t.myValue;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		String s = json.optString("value", null);
		// Only "true" or "yes" count as true, and any other text counts as false. toJson writes
		// "true" or "false", so a "yes" that was read comes back as "true".
		if (s != null) myValue = "true".equals(s) || "yes".equals(s);
	}

	public JSONObject toJson() {
		if (myValue == null) return null;
		JSONObject json = new JSONObject();
		try {
			json.put("value", myValue ? "true" : "false");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return String.valueOf(myValue);
	}
}
