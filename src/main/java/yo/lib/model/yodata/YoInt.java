/*
 * Holds an integer weather value with its own provided flag, since 0 is a valid reading;
 * reflectJson parses the string node and toJson writes it back as text.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * An integer weather value (for example the UV index), {"value": "3"}.
 */
public class YoInt {
	public int value;
	private boolean myIsProvided;

	public void clear() {
		value = 0;
		myIsProvided = false;
	}

	public boolean isProvided() {
		return myIsProvided;
	}

	public void setValue(int value) {
		this.value = value;
		myIsProvided = true;
	}

	public void setNumber(YoInt n) {
		value = n.value;
		myIsProvided = n.myIsProvided;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		String s = json.optString("value", null);
		if (s == null) return;
		try {
			// The text is parsed as a float and then rounded, so "2.5" gives 3 and "-2.5" gives -2
			// (Math.round rounds half up).
			setValue(Math.round(Float.parseFloat(s)));
		} catch (NumberFormatException e) {
			// Text that is not a number leaves the value not provided.
			clear();
		}
	}

	public JSONObject toJson() {
		if (!myIsProvided) return null;
		JSONObject json = new JSONObject();
		try {
			json.put("value", Integer.toString(value));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return myIsProvided ? Integer.toString(value) : "null";
	}
}
