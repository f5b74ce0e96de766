/*
 * Sets the info line's text from the shown location's forecast each time the location info
 * changes. The text is null, and the panel is hidden, when there is no location, weather or
 * forecast object, or when the forecast exists and is current.
 */
package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.app.App;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * Tells when the location has no forecast, or when its forecast is out of date.
 */
public class ForecastInfoPanel extends InfoPanel {
    private final App myApp;
    /**
     * The update is posted to the panel's thread controller rather than run inside the event.
     */
    private final EventListener<Event> onLocationChange = e -> getThreadController().post(() -> update());

    public ForecastInfoPanel(App app) {
        myApp = app;
        name = "forecastInfo";
        app.getModel().getLocationInfo().onChange.add(onLocationChange);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // The listener is removed before the children are disposed, so later location changes no
        // longer post updates.
        myApp.getModel().getLocationInfo().onChange.remove(onLocationChange);
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void update() {
        Location location = myApp.getModel().getLocation();
        ForecastWeather forecast = location == null || location.weather == null ? null : location.weather.forecast;
        String text = null;
        // A missing forecast object gives no text at all; only a forecast that exists but whose
        // have() is false says "not available".
        if (forecast != null) {
            if (!forecast.have()) {
                text = Platform.translate("Forecast is not available");
            } else if (forecast.isExpired()) {
                text = Platform.translate("Forecast is out of date");
            }
        }
        setText(text);
    }
}
