/*
 * Wraps an optional string, copies it from another YoString with setString and moves it between
 * JSON nodes.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A string weather value, {"value": "..."}; null means not provided.
 */
public class YoString {
	public String value;

	public void clear() {
		value = null;
	}

	public boolean isProvided() {
		return value != null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setString(YoString s) {
		value = s.value;
	}

	public void reflectJson(JSONObject json) {
		// Unlike the number types, this does not call clear(), but the result is the same: null
		// for a missing node or key.
		value = json == null ? null : json.optString("value", null);
	}

	public JSONObject toJson() {
		return value == null ? null : new YoValue(value, "value").toJson();
	}

	@Override
	public String toString() {
		return value;
	}
}
