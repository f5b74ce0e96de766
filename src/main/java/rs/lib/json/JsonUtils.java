package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;

/**
 * Null-safe helpers over org.json. Object lookups take a path of names separated by "/", e.g.
 * "sky/precipitation"; the other getters read one key and give null (or the default) when the
 * node or the key is missing.
 */
public class JsonUtils {

	public static JSONObject getJsonObject(JSONObject json, String path) {
		return getJsonObject(json, path, false);
	}

	/**
	 * With create set, missing objects along the path are created and put in place.
	 */
	public static JSONObject getJsonObject(JSONObject json, String path, boolean create) {
		if (json == null || path == null) return null;
		JSONObject node = json;
		String[] names = path.split("/");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			Object child = node.opt(name);
			if (child instanceof JSONObject) {
				node = (JSONObject)child;
				continue;
			}
			if (!create) return null;
			JSONObject created = new JSONObject();
			put(node, name, created);
			node = created;
		}
		return node;
	}

	public static JSONObject getJson(JSONObject json, String path, boolean create) {
		return getJsonObject(json, path, create);
	}

	public static JSONObject getObject(JSONObject json, String path) {
		return getJsonObject(json, path, false);
	}

	public static JSONObject getObject(JSONObject json, String path, boolean create) {
		return getJsonObject(json, path, create);
	}

	public static JSONObject findJsonObject(JSONObject json, String path, boolean create) {
		return getJsonObject(json, path, create);
	}

	public static JSONObject getOrCreateJsonObject(JSONObject json, String path) {
		return getJsonObject(json, path, true);
	}

	/**
	 * Puts a new empty object under name, replacing what was there.
	 */
	public static JSONObject createJsonObject(JSONObject json, String name) {
		JSONObject o = new JSONObject();
		put(json, name, o);
		return o;
	}

	public static JSONArray getJsonArray(JSONObject json, String name) {
		return getJsonArray(json, name, false);
	}

	/**
	 * A single object under name is given as an array of one, the way a lone XML element is
	 * converted; with create set a missing array is created and put in place.
	 */
	public static JSONArray getJsonArray(JSONObject json, String name, boolean create) {
		if (json == null) return null;
		Object value = json.opt(name);
		if (value == null || value == JSONObject.NULL) {
			if (!create) return null;
			JSONArray a = new JSONArray();
			put(json, name, a);
			return a;
		}
		return toJsonArray(value);
	}

	/**
	 * An array is returned as it is, a single value is wrapped into an array, null gives an empty
	 * array.
	 */
	public static JSONArray toJsonArray(Object value) {
		if (value instanceof JSONArray) return (JSONArray)value;
		JSONArray a = new JSONArray();
		if (value != null && value != JSONObject.NULL) a.put(value);
		return a;
	}

	public static Object getValue(JSONObject json, String name) {
		if (json == null) return null;
		Object value = json.opt(name);
		if (value == JSONObject.NULL) return null;
		return value;
	}

	public static String getAttribute(JSONObject json, String name) {
		return getString(json, name, null);
	}

	public static String getAttribute(JSONObject json, String name, String defaultValue) {
		return getString(json, name, defaultValue);
	}

	public static String getString(JSONObject json, String name) {
		return getString(json, name, null);
	}

	public static String getString(JSONObject json, String name, String defaultValue) {
		Object value = getValue(json, name);
		if (value == null) return defaultValue;
		return value.toString();
	}

	public static String optString(JSONObject json, String name) {
		return getString(json, name, null);
	}

	public static void setAttribute(JSONObject json, String name, String value) {
		putString(json, name, value);
	}

	public static void setString(JSONObject json, String name, String value) {
		putString(json, name, value);
	}

	/**
	 * A null value removes the key.
	 */
	public static void putString(JSONObject json, String name, String value) {
		if (json == null) return;
		if (value == null) {
			json.remove(name);
			return;
		}
		put(json, name, value);
	}

	/**
	 * The node's "value" attribute as a Boolean, null when the node or the attribute is missing.
	 */
	public static Boolean getBoolean(JSONObject node) {
		Object value = getValue(node, "value");
		if (value == null) return null;
		return toBoolean(value, false);
	}

	public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
		Object value = getValue(json, name);
		if (value == null) return defaultValue;
		return toBoolean(value, defaultValue);
	}

	public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
		return getBoolean(json, name, defaultValue);
	}

	private static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) return (Boolean)value;
		String s = value.toString();
		if ("true".equalsIgnoreCase(s)) return true;
		if ("false".equalsIgnoreCase(s)) return false;
		return defaultValue;
	}

	public static int getInt(JSONObject json, String name) {
		return getInt(json, name, 0);
	}

	public static int getInt(JSONObject json, String name, int defaultValue) {
		Object value = getValue(json, name);
		if (value == null) return defaultValue;
		if (value instanceof Number) return ((Number)value).intValue();
		try {
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e) {
			Logger.logSevere("JsonUtils.getInt(), not a number, name=" + name + ", value=" + value);
			return defaultValue;
		}
	}

	/**
	 * NaN when the value is missing or not a number.
	 */
	public static double getDouble(JSONObject json, String name) {
		Object value = getValue(json, name);
		if (value == null) return Double.NaN;
		if (value instanceof Number) return ((Number)value).doubleValue();
		try {
			return Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e) {
			Logger.logSevere("JsonUtils.getDouble(), not a number, name=" + name + ", value=" + value);
			return Double.NaN;
		}
	}

	public static float getFloat(JSONObject json, String name) {
		return (float)getDouble(json, name);
	}

	public static void putBoolean(JSONObject json, String name, boolean value) {
		put(json, name, value);
	}

	public static void putInt(JSONObject json, String name, int value) {
		put(json, name, value);
	}

	public static void putLong(JSONObject json, String name, long value) {
		put(json, name, value);
	}

	public static void putDouble(JSONObject json, String name, double value) {
		// org.json refuses NaN and infinities, so such a value leaves the key out
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			if (json != null) json.remove(name);
			return;
		}
		put(json, name, value);
	}

	/**
	 * A null object removes the key.
	 */
	public static void putJson(JSONObject json, String name, JSONObject value) {
		if (json == null) return;
		if (value == null) {
			json.remove(name);
			return;
		}
		put(json, name, value);
	}

	public static void putArray(JSONObject json, String name, JSONArray value) {
		if (json == null) return;
		if (value == null) {
			json.remove(name);
			return;
		}
		put(json, name, value);
	}

	private static void put(JSONObject json, String name, Object value) {
		if (json == null) return;
		try {
			json.put(name, value);
		}
		catch (JSONException e) {
			// only an invalid number or a null name get here
			throw new IllegalArgumentException("JsonUtils.put(), name=" + name + ", value=" + value, e);
		}
	}

	/**
	 * The location id of a node, from "id" or else "geoname_id".
	 */
	public static String parseId(JSONObject json) {
		String id = getString(json, "id");
		if (id == null) id = getString(json, "geoname_id");
		return id;
	}

	public static String toJsonString(JSONObject json) {
		if (json == null) return null;
		return json.toString();
	}

	public static String jsonToString(JSONObject json) {
		return toJsonString(json);
	}

	public static String stringify(JSONObject json) {
		return toJsonString(json);
	}

	/**
	 * Indented text for logs and reports.
	 */
	public static String formatJson(JSONObject json) {
		if (json == null) return "null";
		try {
			return json.toString(2);
		}
		catch (JSONException e) {
			return json.toString();
		}
	}

	public static String formatNode(JSONObject node) {
		return formatJson(node);
	}
}
