package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

/**
 * Tells that a view has a depth map ("depth_map.jpg") next to its photo.
 */
public class DepthInfo {

	public static DepthInfo fromJson(JSONObject json) {
		if (json == null) return null;
		return new DepthInfo();
	}

	public JSONObject toJson() {
		return new JSONObject();
	}
}
