package yo.activity;

import android.content.Intent;

import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.host.HostApp;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * New landscapes for the home location: when the app is ready and the home's server info names
 * landscapes the user was not told of yet (no landscape notification did it), the new-landscapes
 * guide opens. test() and test2() are the debug menu's ways to see the guide.
 */
public class LandscapeFeatureController {
	private final MainFragment myFragment;

	public LandscapeFeatureController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
		String homeId = manager.resolveHomeId();
		// a fresh install opened on a place's link has no home info yet: nothing to tell of
		if (homeId == null || LocationInfoCollection.geti().get(homeId) == null) {
			return;
		}
		String[] newLandscapeIds = manager.findLandscapesToNotifyAbout(homeId);
		if (newLandscapeIds.length == 0) {
			return;
		}
		manager.markAllLandscapesNotified(homeId);
		GuideController controller = myFragment.getGuideController();
		if (controller.getCurrentGuide() != null) {
			return;
		}
		NewLandscapesGuide guide = new NewLandscapesGuide(controller);
		guide.isStartup = true;
		guide.useCollectionDialog = true;
		controller.startGuide(guide);
	}

	/**
	 * What the settings' landscape features entry opens.
	 */
	public void open() {
		showNewLandscapesGuide();
	}

	public void showNewLandscapesGuide() {
		GuideController controller = myFragment.getGuideController();
		if (controller.getCurrentGuide() != null) {
			return;
		}
		NewLandscapesGuide guide = new NewLandscapesGuide(controller);
		guide.fromIntent = true;
		controller.startGuide(guide);
	}

	/**
	 * The guide as it shows at a start: in the collection dialog.
	 */
	public void test() {
		GuideController controller = myFragment.getGuideController();
		NewLandscapesGuide guide = new NewLandscapesGuide(controller);
		guide.isStartup = true;
		guide.useCollectionDialog = true;
		controller.showGuide(guide);
	}

	/**
	 * The guide as a landscape notification opens it: through the main screen's intent.
	 */
	public void test2() {
		Intent intent = new Intent(myFragment.getActivity(), MainActivity.class);
		intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
		myFragment.startActivity(intent);
	}
}
