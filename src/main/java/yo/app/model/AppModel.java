package yo.app.model;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;

/**
 * The main screen's model: the location it shows and the moment model (time, day, weather) of
 * that location. While it plays, the weather follows the location and the moment.
 */
public class AppModel {
	private final String myPlatform;
	private final Location myLocation;
	private final MomentModel myMomentModel;
	private boolean myIsPlay;
	private final EventListener<Event> myOnLocationChange = e -> {
		if (myIsPlay) {
			AppModel.this.myMomentModel.apply();
		}
	};

	public AppModel(String platform) {
		myPlatform = platform;
		LocationManager manager = Host.geti().getModel().getLocationManager();
		myLocation = new Location(manager, "app");
		myMomentModel = new MomentModel(myLocation, MomentWeatherController.MAIN_ACTIVITY_LOCATION_NAME);
		myLocation.onChange.add(myOnLocationChange);
	}

	public void dispose() {
		myLocation.onChange.remove(myOnLocationChange);
		myMomentModel.dispose();
		myLocation.dispose();
	}

	public Location getLocation() {
		return myLocation;
	}

	public Location getCurrentLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	/**
	 * The shown location's moment model, as the HUD reads it (moment, weather, onChange).
	 */
	public MomentModel getLocationInfo() {
		return myMomentModel;
	}

	public MomentModel getLocationModel() {
		return myMomentModel;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		myMomentModel.setEnabled(value);
		// while the screen plays, the location's weather keeps itself up to date
		myMomentModel.location.weather.current.setAutoUpdate(value);
		myMomentModel.location.weather.forecast.setAutoUpdate(value);
		// before the location is known there is nothing to bring up to date
		if (value && myMomentModel.location.getInfo() != null) {
			myMomentModel.invalidateAll();
			myMomentModel.apply();
		}
	}
}
