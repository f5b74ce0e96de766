/*
 * Event of the default type carrying location names and a LocationInfo2; names cannot be
 * reassigned, info can.
 */
package yo.host.ui.location.organizer.event;

import rs.lib.event.Event;
import yo.app.LocationInfo2;

public class LocationListEvent extends Event {
    public final String[] names;
    public LocationInfo2 info;

    public LocationListEvent(String[] locationNames, LocationInfo2 locationInfo) {
        super(Companion.getDefaultType());
        names = locationNames;
        info = locationInfo;
    }
}
