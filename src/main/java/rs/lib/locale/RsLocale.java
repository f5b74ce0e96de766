/*
 * Looks up a text by key through the shared Platform translation table.
 */
package rs.lib.locale;

public class RsLocale {
	public static String get(String key) {
		return Platform.translate(key);
	}
}
