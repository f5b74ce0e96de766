/*
 * Turns a Bundle of simple values into one JSON string in preferences and rebuilds it later. Each
 * key maps to an object with a type tag "t" and a value "v": an int 3 under "size" is saved as
 * {"size":{"t":"i","v":3}}. load returns null when nothing is stored, after save(null), or when
 * the JSON can't be parsed.
 */
package yo.host.model.options;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The photo editor's parameters, kept from one editing session to the next. Values of the
 * simple types (boolean, int, long, float, double, String) are kept.
 */
public class SkyEraserOptions {
	private static final String KEY = "sky_eraser_params";

	public Bundle load() {
		String s = OptionsStorage.getString(KEY, null);
		if (s == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		try {
			JSONObject json = new JSONObject(s);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				String type = entry.getString("t");
				// Any tag other than the five numeric and boolean ones, "s" included, is read back
				// as a String.
				switch (type) {
					case "z": bundle.putBoolean(key, entry.getBoolean("v")); break;
					case "i": bundle.putInt(key, entry.getInt("v")); break;
					case "j": bundle.putLong(key, entry.getLong("v")); break;
					// JSON keeps no float type, so the number is read as a double and narrowed.
					case "f": bundle.putFloat(key, (float) entry.getDouble("v")); break;
					case "d": bundle.putDouble(key, entry.getDouble("v")); break;
					default: bundle.putString(key, entry.getString("v"));
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return bundle;
	}

	public void save(Bundle bundle) {
		if (bundle == null) {
			// A null string removes the key, so a later load returns null.
			OptionsStorage.setString(KEY, null);
			return;
		}
		JSONObject json = new JSONObject();
		try {
			// Values of any other type are skipped and are missing after the next load.
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				String type;
				if (value instanceof Boolean) type = "z";
				else if (value instanceof Integer) type = "i";
				else if (value instanceof Long) type = "j";
				else if (value instanceof Float) type = "f";
				else if (value instanceof Double) type = "d";
				else if (value instanceof String) type = "s";
				else continue;
				JSONObject entry = new JSONObject();
				entry.put("t", type);
				entry.put("v", value);
				json.put(key, entry);
			}
		} catch (JSONException e) {
			// On an error nothing is written and the previously saved string stays.
			return;
		}
		OptionsStorage.setString(KEY, json.toString());
	}
}
