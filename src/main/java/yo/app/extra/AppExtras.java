package yo.app.extra;

import yo.app.App;

/**
 * Extra features of the app, made on first use by App.getExtras.
 */
public class AppExtras {
	private final App myApp;

	public AppExtras(App app) {
		myApp = app;
	}
}
