/*
 * A DataEvent subtype that passes its type and payload straight through.
 */
package rs.lib.event;

public class ChangeEvent extends DataEvent {

	public ChangeEvent(String type, Object data) {
		super(type, data);
	}
}
