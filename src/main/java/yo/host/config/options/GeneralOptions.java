/*
 * Static accessors for the current time in milliseconds and the tutorial flag, which
 * OptionsStorage keeps and which defaults to false.
 */
package yo.host.config.options;

import yo.host.model.options.OptionsStorage;

public class GeneralOptions {
	public static long getNowMs() {
		return System.currentTimeMillis();
	}

	public static boolean isTutorialComplete() {
		return OptionsStorage.getBoolean("tutorial_complete", false);
	}

	public static void setTutorialComplete(boolean value) {
		OptionsStorage.setBoolean("tutorial_complete", value);
	}
}
