package rs.lib.util;

import java.util.Locale;

public class UriUtils {

	/**
	 * True for an http or https address.
	 */
	public static boolean isUrl(String s) {
		if (s == null) return false;
		String l = s.trim().toLowerCase(Locale.US);
		return (l.startsWith("http://") && l.length() > 7) || (l.startsWith("https://") && l.length() > 8);
	}
}
