package yo.notification;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The location a forecast notification shows, its live moment (the current weather) and a moment
 * model the forecast strip reads.
 */
public class ForecastProvider {
    private final Location myLocation;
    private final MomentModel myMomentModel;
    private final MomentModel myForecastMomentModel;

    public ForecastProvider(Location location) {
        myLocation = location;
        myMomentModel = new MomentModel(location, "notification");
        myForecastMomentModel = new MomentModel(location, "notificationForecast");
        myMomentModel.setEnabled(true);
        myForecastMomentModel.setEnabled(true);
    }

    public void dispose() {
        myMomentModel.dispose();
        myForecastMomentModel.dispose();
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public MomentModel getForecastMomentModel() {
        return myForecastMomentModel;
    }
}
