package yo.lib.model.server;

/**
 * Paths of app data (built-in landscape seasons, textures) on the app data server and in local
 * storage.
 */
public class AppdataServer {
	private static String ourBaseUrl = "http://appdata.example/";

	/**
	 * The server's base URL, ending with "/"; paths of app data are resolved against it.
	 */
	public static void setBaseUrl(String url) {
		ourBaseUrl = url.endsWith("/") ? url : url + "/";
	}

	/**
	 * "flag/256/fr.png" -> "<base url>flag/256/fr.png".
	 */
	public static String resolveUrl(String path) {
		return ourBaseUrl + path;
	}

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
