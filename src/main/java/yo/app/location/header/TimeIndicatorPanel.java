package yo.app.location.header;

import yo.lib.gl.ui.TimeIndicator;

/**
 * The HUD's time of the shown moment ("Now" while live), for the screen's location.
 */
public class TimeIndicatorPanel {
	private TimeIndicator myIndicator;

	public TimeIndicatorPanel(ScreenController controller) {
		myIndicator = new TimeIndicator(controller.getApp().getModel().getLocationModel());
	}

	public TimeIndicator getPanel() {
		return myIndicator;
	}

	public TimeIndicator getTimeIndicator() {
		return myIndicator;
	}

	public void dispose() {
		if (myIndicator.parent != null) {
			myIndicator.parent.removeChild(myIndicator);
		}
		myIndicator.dispose();
	}
}
