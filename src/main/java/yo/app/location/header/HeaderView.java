package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The location header as tips see it: it shows one tip at a time next to its buttons.
 */
public class HeaderView {
	public Signal<Event> onTipChange = new Signal<>();

	private Tip myTip;

	public Tip getTip() {
		return myTip;
	}

	void showTip(Tip tip) {
		if (myTip == tip) {
			return;
		}
		if (myTip != null) {
			myTip.close(myTip.state);
		}
		myTip = tip;
		onTipChange.dispatch(new Event(Event.CHANGE));
	}

	void hideTip(Tip tip) {
		if (myTip != tip) {
			return;
		}
		myTip = null;
		onTipChange.dispatch(new Event(Event.CHANGE));
	}
}
