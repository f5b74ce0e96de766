package yo.app.controller;

import rs.lib.RsSystemContext;

import yo.activity.MainFragment;
import yo.activity.guide.GuideController;
import yo.activity.guide.HintsGuide;
import yo.activity.guide.TimeSwipeGuide;
import yo.app.App;
import yo.host.control.WaitScreenController;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The app's controller of its view: the landscape on the screen, sleep of the stage while the app
 * is hidden, and the wait screen that covers location and landscape changes.
 */
public class AppController extends AppViewController {
	private final App myApp;

	public AppController(App app) {
		super(app);
		myApp = app;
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

	/**
	 * The tutorials of the main screen, as the debug menu starts them.
	 */
	public class Tutorial {
		public void startTimeSwipe() {
			RsSystemContext.geti().mainThread.enqueue(() -> {
				if (myApp.getFragment() instanceof MainFragment) {
					GuideController controller = ((MainFragment) myApp.getFragment()).getGuideController();
					// one guide at a time: the start-up tutorial may still be running
					if (controller.getCurrentGuide() == null) {
						controller.startGuide(new TimeSwipeGuide(controller));
					}
				}
				return null;
			});
		}
	}

	public Tutorial getTutorial() {
		return new Tutorial();
	}
}
