package yo.host.model.prefs;

import yo.host.model.options.OptionsStorage;

/**
 * One-time flags: marks the user has seen (a highlighted landscape, the ball tapped).
 */
public class HostUtils {
	public static boolean isFlagSet(String name) {
		return OptionsStorage.getBoolean("flag_" + name, false);
	}

	public static void setFlag(String name) {
		OptionsStorage.setBoolean("flag_" + name, true);
	}

	public static boolean isBallTapped() {
		return isFlagSet("ball_tapped");
	}

	public static void setBallTapped() {
		setFlag("ball_tapped");
	}
}
