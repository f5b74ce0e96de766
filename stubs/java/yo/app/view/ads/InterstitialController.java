// Stand-in for the app's interstitial ad display (ad network SDK, not rebuilt here). Its owner
// never has an ad, so a show request shows nothing and the app's own interstitial goes straight
// on to what follows it.
package yo.app.view.ads;

import yo.app.App;

public class InterstitialController {
	private App myApp;
	private InterstitialOwner myOwner;
	private boolean myIsStarted;

	public InterstitialController(App app, InterstitialOwner owner) {
		myApp = app;
		myOwner = owner;
	}

	public void start() {
		myIsStarted = true;
	}

	public void dispose() {
		myIsStarted = false;
		myApp = null;
		myOwner = null;
	}

	/**
	 * Shows the loaded ad, or asks the owner to load one for the next request.
	 */
	public void requestShow() {
		if (!myIsStarted || myOwner == null) {
			return;
		}
		if (!myOwner.isLoaded() && !myOwner.isLoading()) {
			myOwner.load();
		}
	}

	/**
	 * The app's own interstitial; with nothing to show, the callback runs at once.
	 */
	public void showYoInterstitial(Runnable callback) {
		if (myApp == null) {
			return;
		}
		callback.run();
	}
}
