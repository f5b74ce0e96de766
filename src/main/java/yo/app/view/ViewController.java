package yo.app.view;

import yo.app.App;
import yo.app.model.AppModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * Brings what the screen shows up to date as time passes: the weather timer calls update, which
 * recomputes the day and the weather of the shown moment.
 */
public class ViewController {
	private App myApp;

	public ViewController(App app) {
		myApp = app;
	}

	public void dispose() {
		myApp = null;
	}

	public void update() {
		if (myApp == null) {
			return;
		}
		AppModel model = myApp.getModel();
		if (model == null) {
			return;
		}
		MomentModel momentModel = model.getMomentModel();
		momentModel.invalidateAll();
		momentModel.apply();
	}
}
