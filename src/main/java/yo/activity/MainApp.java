/*
 * Adds to App three helpers, each created on its first request and then reused: the rewarded-video
 * owner for the menu's ads, and the extras that take store shots and capture video.
 */
package yo.activity;

import yo.app.extra.VideoCapture;
import yo.app.extra.StoreShots;
import android.content.Context;

import yo.app.App;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * The app as the main screen runs it, with the ad holders its menu offers.
 */
public abstract class MainApp extends App {
	private RewardedVideoOwner myRewardedVideoOwner;

	public MainApp(Context context, String platform) {
		super(context, platform);
	}

	public RewardedVideoOwner getRewardedVideoOwner() {
		if (myRewardedVideoOwner == null) {
			myRewardedVideoOwner = new RewardedVideoOwner();
		}
		return myRewardedVideoOwner;
	}

	private StoreShots myStoreShots;
	private VideoCapture myVideoCapture;

	/**
	 * StoreShots and VideoCapture both receive this app when they are created.
	 */
	public StoreShots getStoreShots() {
		if (myStoreShots == null) {
			myStoreShots = new StoreShots(this);
		}
		return myStoreShots;
	}

	public VideoCapture getVideoCapture() {
		if (myVideoCapture == null) {
			myVideoCapture = new VideoCapture(this);
		}
		return myVideoCapture;
	}
}
