/*
 * A DataEvent subtype that adds nothing to its type and payload.
 */
package rs.lib.event;

public class ObjectEvent extends DataEvent {

	public ObjectEvent(String type, Object data) {
		super(type, data);
	}
}
