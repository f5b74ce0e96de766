// Stand-in for the app's banner ad under the landscape (ad network SDK, not rebuilt here):
// no banner is placed.
package yo.app.view.ads;

import yo.app.App;

public class BannerController {
	private App myApp;

	public BannerController(App app) {
		myApp = app;
	}

	public void start() {
	}

	public void dispose() {
		myApp = null;
	}
}
