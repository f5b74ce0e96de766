package rs.lib.display;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key event on the stage; a listener that handles it sets consumed.
 */
public class StageKeyEvent extends Event {
	private final KeyEvent myNativeEvent;
	public final long timestamp;
	public boolean consumed = false;

	public StageKeyEvent(KeyEvent nativeEvent, long timestamp) {
		super("key");
		myNativeEvent = nativeEvent;
		this.timestamp = timestamp;
	}

	public KeyEvent getNativeEvent() {
		return myNativeEvent;
	}
}
