package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A float weather value; NaN means not provided. Read from and written to {"value": "..."}.
 */
public class YoNumber {
	public float value = Float.NaN;

	public void clear() {
		value = Float.NaN;
	}

	public boolean isProvided() {
		return !Float.isNaN(value);
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setNumber(YoNumber n) {
		value = n.value;
	}

	public void set(YoNumber n) {
		setNumber(n);
	}

	/**
	 * Moves the value towards other by p (0..1). When one side is missing the provided one is kept.
	 */
	public void interpolate(YoNumber other, float p) {
		if (!other.isProvided()) return;
		if (!isProvided()) {
			value = other.value;
			return;
		}
		value = value + (other.value - value) * p;
	}

	/**
	 * A null or value-less node clears the number.
	 */
	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		String s = json.optString("value", null);
		if (s == null) return;
		readValueString(s);
	}

	protected void readValueString(String s) {
		try {
			value = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			value = Float.NaN;
		}
	}

	/**
	 * Null when not provided.
	 */
	public JSONObject toJson() {
		if (!isProvided()) return null;
		JSONObject json = new JSONObject();
		try {
			json.put("value", formatValue());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	protected String formatValue() {
		if (value == Math.round(value)) return Integer.toString(Math.round(value));
		return Float.toString(value);
	}

	@Override
	public String toString() {
		return isProvided() ? formatValue() : "null";
	}
}
