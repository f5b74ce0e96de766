package rs.lib.locale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * UI text and locale facts. Text is looked up by its English key in the translation table of the
 * current locale; a key missing from the table (or no table at all) is shown as it is, except the
 * few keys that are ids, which have their English text here. Patterns take arguments as {0}, {1}, ...
 */
public class Platform {
	public static boolean isRtl = false;
	public static Signal<Event> localeChange = new Signal<Event>();
	public static Signal<Event> onLocaleChange = localeChange;

	private static String ourLocale;
	private static Map<String, String> ourTranslations;

	/**
	 * English texts of the keys that are ids rather than English text.
	 */
	private static final HashMap<String, String> ourEnglishById = new HashMap<String, String>();

	static {
		Map<String, String> e = ourEnglishById;
		e.put("id_unit_short_millimetres", "mm");
		e.put("id_unit_short_centimetres", "cm");
		e.put("id_unit_short_metres", "m");
		e.put("id_unit_short_kilometres", "km");
		e.put("id_unit_short_feet", "ft");
		e.put("id_unit_short_miles", "mi");
		e.put("id_unit_short_miles_per_hour", "mph");
		e.put("id_unit_short_kilometres_per_hour", "km/h");
		e.put("id_unit_short_metres_per_second", "m/s");
		e.put("id_unit_short_knots", "kn");
		e.put("id_unit_short_beaufort", "bft");
		e.put("id_unit_short_millibar", "mbar");
		e.put("id_unit_short_kilopascal", "kPa");
		e.put("id_unit_short_hectopascal", "hPa");
		e.put("id_unit_short_inches", "\"");
	}

	static {
		isRtl = detectRtl(getLocale());
	}

	/**
	 * Locale as language_COUNTRY, e.g. "en_US"; the system default until one is set.
	 */
	public static String getLocale() {
		if (ourLocale == null) {
			return Locale.getDefault().toString();
		}
		return ourLocale;
	}

	public static void setLocale(String locale) {
		ourLocale = locale;
		ourTranslations = null;
		isRtl = detectRtl(getLocale());
		localeChange.dispatch(new Event(Event.CHANGE));
	}

	/**
	 * The table for the current locale, key to text; null for none.
	 */
	public static void setTranslations(Map<String, String> table) {
		ourTranslations = table == null ? null : new HashMap<String, String>(table);
		localeChange.dispatch(new Event(Event.CHANGE));
	}

	public static String getLanguage() {
		return getLanguage(getLocale());
	}

	public static String getLanguage(String locale) {
		if (locale == null) return null;
		int i = indexOfSeparator(locale);
		String r = i == -1 ? locale : locale.substring(0, i);
		return r.toLowerCase(Locale.US);
	}

	/**
	 * The language of a language or locale string, with the legacy Java codes replaced by the
	 * ISO ones ("iw" to "he", "in" to "id", "ji" to "yi").
	 */
	public static String normalizeLanguage(String s) {
		String lang = getLanguage(s);
		if (lang == null) return null;
		switch (lang) {
			case "iw": return "he";
			case "in": return "id";
			case "ji": return "yi";
			default: return lang;
		}
	}

	public static String normalize(String s) {
		return normalizeLanguage(s);
	}

	public static boolean isRussian() {
		return "ru".equals(getLanguage());
	}

	public static boolean isRussia() {
		return "RU".equals(getCountry());
	}

	public static boolean isUsa() {
		return "US".equals(getCountry());
	}

	public static boolean isUk() {
		return "GB".equals(getCountry());
	}

	public static boolean isFinland() {
		return "FI".equals(getCountry());
	}

	/**
	 * The text for key in the table, null when it has none.
	 */
	public static String findTranslation(String key) {
		Map<String, String> t = ourTranslations;
		if (t == null || key == null) return null;
		return t.get(key);
	}

	public static String translate(String key) {
		if (key == null) return null;
		String r = findTranslation(key);
		if (r == null) r = ourEnglishById.get(key);
		return r != null ? r : key;
	}

	public static String translate(String key, String... args) {
		return format(translate(key), args);
	}

	public static String translateFormat(String key, String... args) {
		return format(translate(key), args);
	}

	public static String formatString(String key, String... args) {
		return translateFormat(key, args);
	}

	public static String get(String key) {
		return translate(key);
	}

	public static String getString(String key) {
		return translate(key);
	}

	public static String getString(String key, String... args) {
		return translateFormat(key, args);
	}

	public static String localize(String key) {
		return translate(key);
	}

	/**
	 * Puts args into pattern in place of {0}, {1}, ... with no lookup.
	 */
	public static String format(String pattern, String... args) {
		if (pattern == null || args == null) return pattern;
		String r = pattern;
		for (int i = 0; i < args.length; i++) {
			r = r.replace("{" + i + "}", args[i] == null ? "null" : args[i]);
		}
		return r;
	}

	public static String getOkText() {
		return translate("OK");
	}

	public static String getAcceptLabel() {
		return translate("Accept");
	}

	public static String getAppName() {
		Context context = RsSystemContext.getInstance().getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	private static String getCountry() {
		String locale = getLocale();
		int i = indexOfSeparator(locale);
		if (i == -1) return "";
		String r = locale.substring(i + 1);
		int j = indexOfSeparator(r);
		if (j != -1) r = r.substring(0, j);
		return r.toUpperCase(Locale.US);
	}

	private static int indexOfSeparator(String s) {
		int a = s.indexOf('_');
		int b = s.indexOf('-');
		if (a == -1) return b;
		if (b == -1) return a;
		return Math.min(a, b);
	}

	private static boolean detectRtl(String locale) {
		Locale l = new Locale(getLanguage(locale));
		return TextUtils.getLayoutDirectionFromLocale(l) == View.LAYOUT_DIRECTION_RTL;
	}
}
