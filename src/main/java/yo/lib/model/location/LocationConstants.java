package yo.lib.model.location;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Country facts keyed by the geonames country id (the first segment of a location path).
 */
public class LocationConstants {
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
		"2635167", // United Kingdom
		"2963597", // Ireland
		"1861060", // Japan
		"2077456", // Australia
		"2186224", // New Zealand
		"1269750", // India
		"953987", // South Africa
		"1605651", // Thailand
		"1643084", // Indonesia
		"1733045", // Malaysia
		"1880251", // Singapore
		"1819730", // Hong Kong
		"1168579", // Pakistan
		"1227603", // Sri Lanka
		"192950", // Kenya
		"146669", // Cyprus
		"2562770", // Malta
		"3489940", // Jamaica
		"1210997", // Bangladesh
	};

	public static final Set<String> FRI_SAT_WEEKEND_COUNTRIES_SET = new HashSet<>(Arrays.asList(
		"102358", // Saudi Arabia
		"290557", // United Arab Emirates
		"289688", // Qatar
		"285570", // Kuwait
		"290291", // Bahrain
		"286963", // Oman
		"248816", // Jordan
		"99237", // Iraq
		"163843", // Syria
		"69543", // Yemen
		"357994", // Egypt
		"366755", // Sudan
		"2589581", // Algeria
		"2215636", // Libya
		"1210997", // Bangladesh
		"1282028" // Maldives
	));

	private static final Set<String> EUROPEAN_RADAR_COUNTRIES = new HashSet<>(Arrays.asList(
		"2635167", "2963597", "2921044", "3017382", "3175395", "2510769", "2264397", "2750405", "2802361", "2960313",
		"2782113", "2658434", "3077311", "3057568", "798544", "719819", "798549", "732800", "3202326", "3190538",
		"2623032", "2661886", "3144096", "660013", "453733", "458258", "597427", "390903", "2629691"
	));

	public static final Map<String, String> geonameIdToCountryCode = new HashMap<>();

	static {
		String[] pairs = {
			"6252001", "us", "6251999", "ca", "2017370", "ru", "690791", "ua", "630336", "by", "1522867", "kz",
			"2635167", "gb", "2963597", "ie", "2921044", "de", "3017382", "fr", "3175395", "it", "2510769", "es",
			"2264397", "pt", "2750405", "nl", "2802361", "be", "2960313", "lu", "2782113", "at", "2658434", "ch",
			"3077311", "cz", "3057568", "sk", "798544", "pl", "719819", "hu", "798549", "ro", "732800", "bg",
			"3202326", "hr", "3190538", "si", "6290252", "rs", "3194884", "me", "2623032", "dk", "2661886", "se",
			"3144096", "no", "660013", "fi", "453733", "ee", "458258", "lv", "597427", "lt", "390903", "gr",
			"298795", "tr", "2629691", "is", "1861060", "jp", "1835841", "kr", "1814991", "cn", "1269750", "in",
			"2077456", "au", "2186224", "nz", "3469034", "br", "3865483", "ar", "3996063", "mx", "953987", "za",
			"294640", "il", "102358", "sa", "290557", "ae", "357994", "eg"
		};
		for (int i = 0; i < pairs.length; i += 2) {
			geonameIdToCountryCode.put(pairs[i], pairs[i + 1]);
		}
	}

	public static boolean isForecaEuropeanRadarCountry(String countryId) {
		return EUROPEAN_RADAR_COUNTRIES.contains(LocationUtil.stripGn(countryId));
	}

	public static boolean isForecaRadarCountry(String countryId) {
		String id = LocationUtil.stripGn(countryId);
		return isForecaEuropeanRadarCountry(id) || "6252001".equals(id) || "1861060".equals(id) || "2077456".equals(id);
	}
}
