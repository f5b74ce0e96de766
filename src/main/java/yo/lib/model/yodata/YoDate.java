package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.time.TimeUtils;

/**
 * A GMT time in ms; 0 means not provided. Read from and written to {"value": "<date>"} in the
 * TimeUtils date form.
 */
public class YoDate {
	public long value;

	public void clear() {
		value = 0;
	}

	public boolean isProvided() {
		return value != 0;
	}

	public void setDate(YoDate d) {
		value = d.value;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		String s = json.optString("value", null);
		if (s == null || s.length() == 0) return;
		value = TimeUtils.parseDate(s);
	}

	public JSONObject toJson() {
		if (!isProvided()) return null;
		JSONObject json = new JSONObject();
		try {
			json.put("value", TimeUtils.formatDate(value));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return isProvided() ? TimeUtils.formatDate(value) : "null";
	}
}
