// Stand-in for the consent form of the consent SDK (not rebuilt here): with the consent unknown
// no form is shown.
package yo.activity;

import rs.lib.Logger;
import yo.app.App;

public class GdprController {
	private App myApp;

	public GdprController(App app) {
		myApp = app;
	}

	public void start() {
	}

	public void onConsentTaskFinish(GdprConsentTask task) {
		if (myApp == null) {
			return;
		}
		Logger.logDebug("GdprController: consent unknown, no form");
	}

	public void dispose() {
		myApp = null;
	}
}
