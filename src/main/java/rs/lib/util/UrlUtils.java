package rs.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtils {

	/**
	 * The decoded value of the first name=value pair of the url's query, null if there is none.
	 */
	public static String getQueryParameter(String url, String name) {
		if (url == null) return null;
		int q = url.indexOf('?');
		if (q == -1) return null;
		String query = url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash != -1) query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			int e = pair.indexOf('=');
			String key = e == -1 ? pair : pair.substring(0, e);
			if (!name.equals(decode(key))) continue;
			return e == -1 ? "" : decode(pair.substring(e + 1));
		}
		return null;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
