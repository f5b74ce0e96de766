package yo.host.model.options;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The state the scene keeps between launches: launch count and version, hints shown, one-time
 * upgrades, recent landscapes.
 */
public class AppOptions {
	private static final int RECENT_LANDSCAPES_MAX = 10;

	/**
	 * Called by HostApp at the start of the process: remembers the version that ran before this
	 * one.
	 */
	public static void onStart(Context context) {
		long versionCode = AppPreferences.readVersionCode(context);
		long lastVersionCode = OptionsStorage.getLong("version_code", -1);
		if (lastVersionCode != versionCode) {
			OptionsStorage.setLong("previous_version_code", lastVersionCode == -1 ? versionCode : lastVersionCode);
			OptionsStorage.setLong("version_code", versionCode);
		}
	}

	public static void onPause() {
		OptionsStorage.setLong("last_pause_time", System.currentTimeMillis());
	}

	/**
	 * The main screen's launches, as it counts them.
	 */
	public static long getLaunchCount() {
		return AppPreferences.getLaunchCount();
	}

	public static long getPreviousVersionCode() {
		return OptionsStorage.getLong("previous_version_code", 0);
	}

	public static long getLastPauseTime() {
		return OptionsStorage.getLong("last_pause_time", 0);
	}

	public static void setLastPauseTime(long time) {
		OptionsStorage.setLong("last_pause_time", time);
	}

	public static boolean isShakeEnabled() {
		return OptionsStorage.getBoolean("shake", true);
	}

	public static boolean isDigestsDiscarded() {
		return OptionsStorage.getBoolean("digests_discarded", false);
	}

	public static void setDigestsDiscarded() {
		OptionsStorage.setBoolean("digests_discarded", true);
	}

	public static boolean isRegionsUpgraded() {
		return OptionsStorage.getBoolean("regions_upgraded", false);
	}

	public static void setRegionsUpgraded() {
		OptionsStorage.setBoolean("regions_upgraded", true);
	}

	public static boolean isWelcomeShown() {
		return OptionsStorage.getBoolean("welcome_shown", false);
	}

	public static boolean isSwipeHintShown() {
		return OptionsStorage.getBoolean("swipe_hint_shown", false);
	}

	public static boolean isTimeHintShown() {
		return OptionsStorage.getBoolean("time_hint_shown", false);
	}

	public static boolean isLocationHintShown() {
		return OptionsStorage.getBoolean("location_hint_shown", false);
	}

	/**
	 * Puts the landscape first in the recent list, dropping its older entry and the oldest ones
	 * over the limit.
	 */
	public static void addRecentLandscape(String landscapeId) {
		List<String> ids = getRecentLandscapes();
		ids.remove(landscapeId);
		ids.add(0, landscapeId);
		while (ids.size() > RECENT_LANDSCAPES_MAX) {
			ids.remove(ids.size() - 1);
		}
		OptionsStorage.setString("recent_landscapes", String.join("\n", ids));
	}

	public static List<String> getRecentLandscapes() {
		String s = OptionsStorage.getString("recent_landscapes", "");
		List<String> ids = new ArrayList<>();
		if (!s.isEmpty()) {
			ids.addAll(Arrays.asList(s.split("\n")));
		}
		return ids;
	}
}
