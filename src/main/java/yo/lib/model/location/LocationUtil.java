package yo.lib.model.location;

/**
 * Location ids. A geonames id is normalized to the "gn:" form ("gn:5128581"); other ids (home,
 * "auto") are kept as they are.
 */
public class LocationUtil {
	public static final String GEONAMES_PREFIX = "gn:";

	public static String normalizeId(String id) {
		if (id == null) return null;
		if (id.startsWith(GEONAMES_PREFIX)) return id;
		if (id.length() == 0) return id;
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) return id;
		}
		return GEONAMES_PREFIX + id;
	}

	public static String stripGn(String id) {
		if (id == null) return null;
		if (id.startsWith(GEONAMES_PREFIX)) return id.substring(GEONAMES_PREFIX.length());
		return id;
	}
}
