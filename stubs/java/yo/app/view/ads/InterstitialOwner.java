// Stand-in for the app's full-screen ad holder over the ad network SDK, which is not rebuilt
// here: it never has an ad, so nothing is ever shown.
package yo.app.view.ads;

import rs.lib.Logger;
import yo.app.App;

public class InterstitialOwner {
	private App myApp;

	public InterstitialOwner(App app) {
		myApp = app;
	}

	public void dispose() {
		myApp = null;
	}

	public void load() {
		Logger.logDebug("InterstitialOwner.load(): no ad network, nothing loaded");
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}
}
