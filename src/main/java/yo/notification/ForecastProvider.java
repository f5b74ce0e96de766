package yo.notification;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The location a forecast notification shows, its live moment (the current weather) and a moment
 * model the forecast strip reads. The provider keeps both models up to date with the location.
 */
public class ForecastProvider {
    private final Location myLocation;
    private final MomentModel myMomentModel;
    private final MomentModel myForecastMomentModel;
    private final EventListener<Event> onLocationChange = e -> apply();

    public ForecastProvider(Location location) {
        myLocation = location;
        myMomentModel = new MomentModel(location, "notification");
        myForecastMomentModel = new MomentModel(location, "notificationForecast");
        myMomentModel.setEnabled(true);
        myForecastMomentModel.setEnabled(true);
        location.onChange.add(onLocationChange);
        apply();
    }

    /**
     * Publishes what changed in the location (its weather, its info) through the moment models.
     */
    public void apply() {
        myMomentModel.apply();
        myForecastMomentModel.apply();
    }

    public void dispose() {
        myLocation.onChange.remove(onLocationChange);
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
