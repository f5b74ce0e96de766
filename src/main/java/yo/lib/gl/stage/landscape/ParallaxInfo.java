package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells that a view has a parallax map ("parallax_map.jpg") and how fast its camera circles, in
 * rotations per second.
 */
public class ParallaxInfo {
	public static final float SPEED_RPS = 0.1f;

	private float mySpeedRps = SPEED_RPS;

	public float getSpeedRps() {
		return mySpeedRps;
	}

	public void setSpeedRps(float value) {
		mySpeedRps = value;
	}

	public static ParallaxInfo fromJson(JSONObject json) {
		if (json == null) return null;
		ParallaxInfo info = new ParallaxInfo();
		info.mySpeedRps = (float) json.optDouble("speedRps", SPEED_RPS);
		return info;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("speedRps", (double) mySpeedRps);
		return json;
	}
}
