package rs.lib.event;

/**
 * Event that carries a payload, usually a delta describing what changed.
 */
public class DataEvent extends Event {
	public Object data;

	public DataEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
