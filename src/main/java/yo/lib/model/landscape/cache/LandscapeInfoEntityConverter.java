/*
 * Converts cached landscape data to and from JSON strings. Orientation info carries a transform
 * made of a pan point and a scale, and the timestamp map goes from string keys to long values. The
 * two readers return a default object rather than null when given empty input. Parse errors in the
 * orientation reader are logged instead of thrown.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.display.PointD;
import rs.lib.json.JsonUtils;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.GsonUtils;

public class LandscapeInfoEntityConverter {

	/**
	 * An empty or null string yields a fresh OrientationInfo with no fields set. A JSONException
	 * is logged and whatever result holds at that moment is returned.
	 */
	public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String json) {
		LandscapeViewInfo.OrientationInfo result = new LandscapeViewInfo.OrientationInfo();
		if (TextUtils.isEmpty(json)) {
			return result;
		}

		try {
			JSONObject o = new JSONObject(json);

			LandscapeTransform transform = new LandscapeTransform();
			result.transform = transform;

		   JSONObject pan = JsonUtils.getJsonObject(o, "pan");
		   
			result = new LandscapeViewInfo.OrientationInfo();
			transform.pan = new PointD(
					(float) JsonUtils.getDouble(pan, "x"    ),
					(float) JsonUtils.getDouble(pan, "y"    )
			);

			transform.scale = JsonUtils.getFloat(o, "scale");
			result.transform = transform;
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Pan coordinates are rounded to whole numbers on write, so x = 12.6 is stored as 13 and reads
	 * back as 13.0, while scale keeps its fraction. A null transform gives a null string, not
	 * JSON.
	 */
	public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo info) {

		LandscapeTransform transform = info.transform;

		JSONObject o = new JSONObject();
		if (transform == null) {
			return null;
		}
		JSONObject jtransform;

		JsonUtils.putDouble(o, "scale", transform.scale);
		jtransform = JsonUtils.getOrCreateJsonObject(o, "pan");
		JsonUtils.putLong(jtransform, "x", Math.round(transform.pan.x));
		JsonUtils.putLong(jtransform, "y", Math.round(transform.pan.y));

		return o.toString();
	}

	/**
	 * An empty string, or a Gson result of null, gives a new empty HashMap, so callers never
	 * receive null.
	 */
	public static Map<String, Long> timestampMapToFromString(String s) {
		HashMap<String, Long> result = new HashMap<String, Long>();
		if (TextUtils.isEmpty(s)) {
			return result;
		}
		Map<String, Long> obj = GsonUtils.fromJson(s, new TypeToken<HashMap<String, Long>>(){});
		if (obj == null){
			return result;
		}
		return obj;
	}

	public static String stringFromTimestampMap(Map<String, Long> map) {
		Gson gson = new Gson();
		// The anonymous TypeToken carries the full generic type, so Gson writes a plain object of
		// string keys and numeric values.
		String json = gson.toJson(map, new TypeToken<HashMap<String, Long>>(){}.getType());
		return json;
	}
}
