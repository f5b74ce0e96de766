package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * The shown location or moment changed: the location id and the moment now shown.
 */
public class LocationChangeEvent extends Event {
	public String locationId;
	public Moment moment;

	public LocationChangeEvent(String locationId, Moment moment) {
		super(Event.CHANGE);
		this.locationId = locationId;
		this.moment = moment;
	}
}
