package rs.lib.event;

/**
 * Change event of a location, its delta is a LocationDelta.
 */
public class LocationEvent extends DeltaEvent {

	public LocationEvent(String type, Object delta) {
		super(type, delta);
	}
}
