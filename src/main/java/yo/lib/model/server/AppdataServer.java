package yo.lib.model.server;

/**
 * Paths of app data (built-in landscape seasons, textures) on the app data server and in local
 * storage.
 */
public class AppdataServer {
	/**
	 * "village/winter" -> "landscape/village/winter".
	 */
	public static String buildRelativePathForLandscapeResource(String path) {
		return "landscape/" + path;
	}

	/**
	 * The server folder of a built-in landscape: the last part of its id ("com.x.village" ->
	 * "village").
	 */
	public static String resolveNativeLandscapePath(String landscapeId) {
		int i = landscapeId.lastIndexOf('.');
		return i == -1 ? landscapeId : landscapeId.substring(i + 1);
	}
}
