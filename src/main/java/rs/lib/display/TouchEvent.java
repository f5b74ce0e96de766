package rs.lib.display;

/**
 * A pointer event copied from an Android MotionEvent, so it stays valid after that one is
 * recycled. Handlers set consumed to stop it going further up the tree.
 */
public class TouchEvent extends MotionEvent {
	public static final String TYPE = "motion";

	public final long timestamp;
	public boolean consumed = false;
	public boolean handled = false;

	/**
	 * The node whose onMotion is being notified.
	 */
	public DisplayObject currentTarget;

	public TouchEvent(android.view.MotionEvent event, long timestamp) {
		this(event.getActionMasked(), event.getX(), event.getY(), timestamp);
	}

	public TouchEvent(int action, float x, float y, long timestamp) {
		super(TYPE, action, x, y);
		this.timestamp = timestamp;
	}
}
