package yo.app.controller;

import yo.activity.guide.HintsGuide;
import yo.app.App;
import yo.host.control.WaitScreenController;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The app's controller of its view: the landscape on the screen, sleep of the stage while the app
 * is hidden, and the wait screen that covers location and landscape changes.
 */
public class AppController extends AppViewController {
	public AppController(App app) {
		super(app);
	}

	public void setWaitScreenController(WaitScreenController controller) {
		setHost(controller);
	}

	/**
	 * The wait screen that shows while a location or landscape is being selected.
	 */
	public WaitScreenController getTransitionController() {
		return getHost();
	}

	public void setLandscape(Landscape landscape) {
		attachLandscape(landscape);
	}

	public void releaseSleep() {
		requestWakeUp();
	}

	public HintsGuide getHintsGuide() {
		return getGuideHints();
	}
}
