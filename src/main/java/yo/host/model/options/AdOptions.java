/*
 * Reads the ad switches from OptionsStorage. The reward is stored only as its start time and is
 * judged against the clock on each call, so nothing needs clearing when the week ends.
 */
package yo.host.model.options;

/**
 * Ad switches. The egg hunt reward (LicenseManager.applyReward) turns interstitials off until it
 * ends.
 */
public class AdOptions {
	public static final long REWARD_DURATION_MS = 7 * 24 * 60 * 60 * 1000L;

	public static boolean isInterstitialDisabled() {
		return OptionsStorage.getBoolean("interstitial_disabled", false) || isRewardActive();
	}

	public static void setRewardTime(long value) {
		OptionsStorage.setLong("ad_reward_time", value);
	}

	public static boolean isRewardActive() {
		long rewardTime = OptionsStorage.getLong("ad_reward_time", 0);
		long now = System.currentTimeMillis();
		// Zero means never rewarded. A start time after now, as after the clock is set back, does
		// not count.
		return rewardTime != 0 && now >= rewardTime && now - rewardTime < REWARD_DURATION_MS;
	}
}
