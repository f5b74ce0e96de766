package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * One named string attribute, written as {name: value}; a null value gives an empty object.
 */
public class YoValue {
	public String value;
	public String name;

	public YoValue(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (value != null) {
			try {
				json.put(name, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return json;
	}
}
