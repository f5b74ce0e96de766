package yo.app.extra;

import yo.app.App;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Internal tool for the store's screenshots: each start() lays the landscape out as the next
 * prepared shot ("0", "1", ...), on the GL thread.
 */
public class StoreShots {
	private final App myApp;
	private int myIndex = 0;

	public StoreShots(App app) {
		myApp = app;
	}

	public void start() {
		final String key = Integer.toString(myIndex);
		myIndex++;
		myApp.getThreadController().post(() -> {
			Landscape landscape = myApp.getView().stageView.yoStage.getLandscape();
			if (landscape != null) {
				landscape.setupScreenshot(key);
			}
		});
	}
}
