package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A message in the location header: a title, an optional action for its button and a close
 * event dispatched once when it leaves the header.
 */
public class HeaderMessage {
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_WARNING = 1;

	public Signal<Event> closeEvent = new Signal<>();
	public int type = TYPE_DEFAULT;
	public Runnable onAction;

	private final HeaderModel myModel;
	private String myTitle;
	private boolean myIsShown = false;

	public HeaderMessage(HeaderModel model) {
		myModel = model;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public String getTitle() {
		return myTitle;
	}

	public boolean isShown() {
		return myIsShown;
	}

	public void show() {
		if (myIsShown) {
			return;
		}
		myIsShown = true;
		myModel.add(this);
	}

	/**
	 * The message's button was pressed: its action runs and the message closes.
	 */
	public void action() {
		if (onAction != null) {
			onAction.run();
		}
		close();
	}

	public void close() {
		if (!myIsShown) {
			return;
		}
		myIsShown = false;
		myModel.remove(this);
		closeEvent.dispatch(new HeaderEvent(this));
	}

	public static class HeaderEvent extends Event {
		public final HeaderMessage owner;

		public HeaderEvent(HeaderMessage owner) {
			super("close");
			this.owner = owner;
		}
	}
}
