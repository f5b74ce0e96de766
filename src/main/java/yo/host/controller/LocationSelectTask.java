package yo.host.controller;

import yo.host.location.SelectLocationTask;
import yo.lib.gl.stage.YoStage;

/**
 * The main screen's location switch: the stage hides while the location info, its current
 * weather and its landscape load, then shows the new location.
 */
public class LocationSelectTask extends SelectLocationTask {
	public LocationSelectTask(YoStage stage, String locationId) {
		super(stage, locationId);
		setName("LocationSelectTask, locationId=" + locationId);
	}

	/**
	 * The id asked for, as given ("#home" stays "#home").
	 */
	public String getLocationId() {
		return getAbstractId();
	}
}
