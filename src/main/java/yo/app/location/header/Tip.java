package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A tip shown in the location header. Tapping it runs its action and marks it done; closing it
 * otherwise leaves the state it was given (skipped unless set). signal tells of the close.
 */
public class Tip {
	public static final int STATE_NONE = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_SKIPPED = 2;

	public Signal<Event> signal = new Signal<>();
	public Runnable action;
	public int state = STATE_NONE;

	private final HeaderView myView;
	private String myText;
	private boolean myIsShown = false;

	public Tip(HeaderView view) {
		myView = view;
	}

	public void setText(String text) {
		myText = text;
	}

	public String getText() {
		return myText;
	}

	public boolean isShown() {
		return myIsShown;
	}

	public void show() {
		if (myIsShown) {
			return;
		}
		myIsShown = true;
		myView.showTip(this);
	}

	/**
	 * The user tapped the tip.
	 */
	public void tap() {
		if (!myIsShown) {
			return;
		}
		if (action != null) {
			action.run();
		}
		close(STATE_DONE);
	}

	public void close(int state) {
		if (!myIsShown) {
			return;
		}
		myIsShown = false;
		this.state = state;
		myView.hideTip(this);
		signal.dispatch(new TipEvent(this, state));
	}

	public static class TipEvent extends Event {
		public final Tip tip;
		public final int state;

		public TipEvent(Tip tip, int state) {
			super(Event.CHANGE);
			this.tip = tip;
			this.state = state;
		}
	}
}
