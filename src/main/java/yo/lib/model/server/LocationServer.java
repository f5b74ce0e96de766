package yo.lib.model.server;

import android.net.Uri;

/**
 * Location search URLs (the form is described in YoServer).
 */
public class LocationServer {
	private static LocationServer ourInstance;

	public static synchronized LocationServer geti() {
		if (ourInstance == null) {
			ourInstance = new LocationServer();
		}
		return ourInstance;
	}

	/**
	 * @param request "search" (suggestions while typing) or "full_search"
	 * @return null without a server URL
	 */
	public String composeLocationSearchUrl(String serverUrl, String text, String language, int limit, String request) {
		if (serverUrl == null) return null;
		StringBuilder sb = new StringBuilder(serverUrl);
		sb.append("?request=").append(Uri.encode(request));
		sb.append("&q=").append(Uri.encode(text));
		if (language != null) {
			sb.append("&lang=").append(Uri.encode(language));
		}
		sb.append("&limit=").append(limit);
		sb.append("&output=json");
		return sb.toString();
	}
}
