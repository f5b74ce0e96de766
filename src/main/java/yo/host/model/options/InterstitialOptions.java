/*
 * Keeps when an interstitial was last shown, in epoch milliseconds; 0 means never.
 */
package yo.host.model.options;

public class InterstitialOptions {
	public static long getLastDisplayTime() {
		return OptionsStorage.getLong("interstitial_last_display_time", 0);
	}

	public static void markShown() {
		OptionsStorage.setLong("interstitial_last_display_time", System.currentTimeMillis());
	}
}
