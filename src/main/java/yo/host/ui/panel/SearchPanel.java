package yo.host.ui.panel;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.activity.MainFragment;
import yo.host.ui.help.HelpController;

/**
 * The "Problem?" panel of the main screen: the help pages, opened over the screen; onClose tells
 * when they are closed.
 */
public class SearchPanel {
	public Signal<Event> onClose = new Signal<>();

	private MainFragment myHost;
	private HelpController myHelp;
	private final EventListener onPageClosed = event -> onHelpClosed();

	public SearchPanel(MainFragment host) {
		myHost = host;
	}

	public void dispose() {
		closeHelp();
		myHost = null;
	}

	public void open() {
		if (myHelp != null) {
			return;
		}
		myHelp = new HelpController(myHost);
		myHelp.pageClosedEvent.add(onPageClosed);
		myHelp.open();
	}

	private void onHelpClosed() {
		// not detached: the closed help still finishes its last step (the report, a confirmation) with its host
		myHelp.pageClosedEvent.remove(onPageClosed);
		myHelp = null;
		onClose.dispatch(new Event("close"));
	}

	private void closeHelp() {
		if (myHelp == null) {
			return;
		}
		myHelp.pageClosedEvent.remove(onPageClosed);
		myHelp.detach();
		myHelp = null;
	}
}
