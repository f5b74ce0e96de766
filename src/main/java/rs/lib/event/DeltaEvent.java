package rs.lib.event;

/**
 * Data event whose payload is a delta; delta and data are the same object, so listeners may read
 * it either way.
 */
public class DeltaEvent extends DataEvent {
	public Object delta;

	public DeltaEvent(String type, Object delta) {
		super(type, delta);
		this.delta = delta;
	}
}
