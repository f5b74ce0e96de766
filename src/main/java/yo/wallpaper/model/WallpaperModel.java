package yo.wallpaper.model;

import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * What the wallpaper shows: its own location, home unless another is selected, and the moment
 * there.
 */
public class WallpaperModel {
    private Location myLocation;
    private MomentModel myMomentModel;

    public WallpaperModel() {
        myLocation = new Location(HostApp.getInstance().getModel().getLocationManager(), "wallpaper");
        myLocation.setId(Location.ID_HOME);
        myLocation.apply();
        myMomentModel = new MomentModel(myLocation, "wallpaperMomentModel");
        // as the app's model does, a change of the location (home moving too) reaches the moment's weather
        myLocation.onChange.add(e -> myMomentModel.apply());
        // on as the app's model is while it plays: the weather follows the location
        myMomentModel.setEnabled(true);
        myLocation.weather.current.setAutoUpdate(true);
        myLocation.weather.forecast.setAutoUpdate(true);
    }

    public void dispose() {
        myMomentModel.dispose();
        myLocation.dispose();
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }
}
