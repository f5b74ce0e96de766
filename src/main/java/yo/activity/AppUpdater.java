/*
 * Starts app-update sessions through the fragment's update controller and shows the startup
 * landscapes guide. checkForUpdates passes session type 0 and checkUpdatesSilently passes 1, and a
 * session error is only logged.
 */
package yo.activity;

import rs.lib.Logger;

import yo.activity.guide.GuideHost;
import yo.activity.guide.NewLandscapesGuide;
import yo.app.App;

public class AppUpdater {
	private final MainFragment activity;

	public AppUpdater(MainFragment activity) {
		this.activity = activity;
	}

	public void checkForUpdates() {
		testAppUpdate(0);
		boolean logEnabled = Logger.logEnabled;
		getYoApp().getThreadController().post(() -> null);
	}

	public void checkUpdatesSilently() {
		testAppUpdate(1);
	}

	private void testAppUpdate(int type) {
		activity.getAppUpdateController().startUpdateSession(type, error -> Logger.logDebug("testAppUpdate(), callback, error=" + error));
	}

	public void dispose() {
	}

	private App getYoApp() {
		return activity.getAppController();
	}

	public void showStartGuide() {
		GuideHost host = activity.getGuideController();
		NewLandscapesGuide guide = new NewLandscapesGuide(host);
		// Marks the guide as the startup one and lets it use the collection dialog before handing
		// it to the guide host.
		guide.isStartup = true;
		guide.useCollectionDialog = true;
		host.showGuide(guide);
	}
}
