/*
 * Keeps one season id per month in a 12-slot array, read from and written to JSON whose keys are
 * the month numbers "1" to "12". readJson() keeps only ids listed in SEASONS, so an unknown value
 * becomes null. toJson() leaves null months out, so those months drop out of a round trip.
 */
package yo.lib.model.location.climate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The season of a place per month, as the server gives it: {"1": "winter", ..., "12": "winter"}.
 */
public class SeasonMap {
	public static final String SEASON_WINTER = "winter";
	public static final String SEASON_SPRING = "spring";
	public static final String SEASON_SUMMER = "summer";
	public static final String SEASON_AUTUMN = "autumn";
	public static final String SEASON_NAKED = "naked";
	public static final List<String> SEASONS = Collections.unmodifiableList(Arrays.asList(SEASON_WINTER, SEASON_SPRING, SEASON_SUMMER, SEASON_AUTUMN, SEASON_NAKED));

	private final String[] mySeasons = new String[12];

	/**
	 * month 1..12; null when unknown.
	 */
	public String getSeasonForMonth(int month) {
		// Months outside 1..12, such as 0 or 13, give null instead of indexing past the array;
		// month 1 is slot 0.
		if (month < 1 || month > 12) return null;
		return mySeasons[month - 1];
	}

	public void readJson(JSONObject json) {
		// Clearing first means a null json, or missing keys, leave no months from an earlier read.
		Arrays.fill(mySeasons, null);
		if (json == null) return;
		for (int i = 0; i < 12; i++) {
			String s = json.optString(Integer.toString(i + 1), null);
			mySeasons[i] = SEASONS.contains(s) ? s : null;
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < 12; i++) {
				json.putOpt(Integer.toString(i + 1), mySeasons[i]);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}
}
