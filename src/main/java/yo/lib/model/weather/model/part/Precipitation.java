/*
 * Holds one precipitation reading, read from and written to the server's JSON form; numbers travel
 * as strings both ways, and unreadable or missing ones become NaN.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.weather.cwf.Cwf;

/**
 * Precipitation: mode (rain, snow, hail, no), intensity (unknown, light, regular, heavy), the
 * probability 0..1 and the rate in mm/h. JSON {"mode", "intensity", "probability", "amount":{"value"}}.
 */
public class Precipitation {
	public String mode;
	public String intensity;
	public float probability = Float.NaN;
	public float rate = Float.NaN;

	public void clear() {
		mode = null;
		intensity = null;
		probability = Float.NaN;
		rate = Float.NaN;
	}

	public boolean isProvided() {
		return mode != null;
	}

	/**
	 * Unlike isProvided, a mode of "no" counts as provided but not as having precipitation.
	 */
	public boolean have() {
		return mode != null && !Cwf.PRECIP_NO.equals(mode);
	}

	public boolean isRain() {
		return Cwf.PRECIP_RAIN.equals(mode);
	}

	public boolean isSnow() {
		return Cwf.PRECIP_SNOW.equals(mode);
	}

	public boolean isHail() {
		return Cwf.PRECIP_HAIL.equals(mode);
	}

	public void setContent(Precipitation p) {
		mode = p.mode;
		intensity = p.intensity;
		probability = p.probability;
		rate = p.rate;
	}

	public void reflectJson(JSONObject json) {
		// Clears first, so fields absent from the JSON end up null or NaN rather than keeping old
		// values.
		clear();
		if (json == null) return;
		mode = json.optString("mode", null);
		intensity = json.optString("intensity", null);
		probability = parseFloat(json.optString("probability", null));
		JSONObject amount = json.optJSONObject("amount");
		if (amount != null) {
			// optString also returns numeric JSON values as text, so {"value": 3.2} and {"value":
			// "3.2"} both give 3.2.
			rate = parseFloat(amount.optString("value", null));
		}
	}

	public JSONObject toJson() {
		// Null tells the caller to leave the node out; a rate alone, with no mode and no
		// probability, is not written.
		if (!isProvided() && Float.isNaN(probability)) return null;
		JSONObject json = new JSONObject();
		try {
			if (mode != null) json.put("mode", mode);
			if (intensity != null) json.put("intensity", intensity);
			if (!Float.isNaN(probability)) json.put("probability", Float.toString(probability));
			if (!Float.isNaN(rate)) {
				JSONObject amount = new JSONObject();
				amount.put("value", Float.toString(rate));
				json.put("amount", amount);
			}
		} catch (Exception e) {
			// put throws the checked JSONException, which is rethrown here as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		return json;
	}

	private static float parseFloat(String s) {
		if (s == null) return Float.NaN;
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	@Override
	public String toString() {
		return "mode=" + mode + ", intensity=" + intensity + ", probability=" + probability + ", rate=" + rate;
	}
}
