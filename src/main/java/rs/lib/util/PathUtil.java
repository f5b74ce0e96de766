package rs.lib.util;

public class PathUtil {

	/**
	 * A server path as a relative file path: no scheme, query or leading slash, and characters
	 * that are not allowed in file names replaced by "_".
	 */
	public static String toLocalPath(String path) {
		String r = path;
		int q = r.indexOf('?');
		if (q != -1) r = r.substring(0, q);
		int scheme = r.indexOf("://");
		if (scheme != -1) r = r.substring(scheme + 3);
		while (r.startsWith("/")) {
			r = r.substring(1);
		}
		return r.replaceAll("[:*?\"<>|\\\\]", "_");
	}
}
