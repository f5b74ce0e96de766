package yo.lib.gl.common;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Ids of the landscapes built into the app share one prefix.
 */
public class NativeIds {

	public static boolean isNativeId(String id) {
		return id != null && id.startsWith(LandscapeInfo.NATIVE_ID_PREFIX) && id.length() > LandscapeInfo.NATIVE_ID_PREFIX.length();
	}
}
