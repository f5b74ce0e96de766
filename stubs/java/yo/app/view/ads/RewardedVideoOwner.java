// Stand-in for the app's rewarded-video ad holder over the ad network SDK, which is not rebuilt
// here: it never has a video, so none is offered.
package yo.app.view.ads;

import rs.lib.Logger;

public class RewardedVideoOwner {
	public RewardedVideoOwner() {
	}

	public void load() {
		Logger.logDebug("RewardedVideoOwner.load(): no ad network, nothing loaded");
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}
}
