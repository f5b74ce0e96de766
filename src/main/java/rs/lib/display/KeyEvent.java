package rs.lib.display;

import rs.lib.event.Event;

/**
 * A key event handed to a focused widget; a handler that uses it sets consumed.
 */
public class KeyEvent extends Event {
	private final android.view.KeyEvent myNativeEvent;
	public boolean consumed = false;

	public KeyEvent(android.view.KeyEvent nativeEvent) {
		super("key");
		myNativeEvent = nativeEvent;
	}

	public android.view.KeyEvent getNativeEvent() {
		return myNativeEvent;
	}
}
