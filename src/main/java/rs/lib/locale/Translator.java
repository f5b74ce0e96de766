package rs.lib.locale;

/**
 * Text lookup for code that runs apart from the UI (notifications); the same table as
 * {@link Platform}.
 */
public class Translator {
	public static String get(String key) {
		return Platform.translate(key);
	}

	public static String format(String key, String... args) {
		return Platform.translateFormat(key, args);
	}
}
