package yo.lib.model.server;

import android.net.Uri;

import java.io.File;

import rs.lib.RsSystemContext;

/**
 * Photo landscapes of the server. A photo landscape's id is its URL
 * "&lt;landscape url&gt;/l/&lt;shortId&gt;" (the short id is the second path segment); its files
 * come from the weather server (?request=landscape&id=..&file=..) and are kept under the app's
 * files folder.
 */
public class LandscapeServer {
	/**
	 * The stem of photo landscape ids; not an address the app connects to.
	 */
	private static String ourLandscapeUrl = "http://landscape.example";

	public static void setLandscapeUrl(String url) {
		ourLandscapeUrl = url;
	}

	public static String resolvePhotoLandscapeUrl(String shortId) {
		return ourLandscapeUrl + "/l/" + shortId;
	}

	public static String resolvePhotoThumbnailUrl(String shortId) {
		return resolvePhotoFileUrl(shortId, "thumb.jpg");
	}

	public static String resolvePhotoFileUrl(String shortId, String fileName) {
		return YoServer.geti().getServerUrl() + "?request=landscape&id=" + Uri.encode(shortId) + "&file=" + Uri.encode(fileName);
	}

	public static boolean isLandscapeUrl(String url) {
		return url != null && url.startsWith(ourLandscapeUrl + "/l/");
	}

	/**
	 * A path under the app's files folder, e.g. "landscape/123".
	 */
	public static File resolveFile(String path) {
		return new File(RsSystemContext.getInstance().getContext().getFilesDir(), path);
	}
}
