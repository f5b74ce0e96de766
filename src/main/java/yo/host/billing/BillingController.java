package yo.host.billing;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The app's side of in-app billing: what the store says was bought, and a signal when that
 * changes. Events are dispatched on the thread the store reports on.
 */
public class BillingController {
	public Signal<Event> onChange = new Signal<>();

	private final BillingService myService;
	private final BillingService.Listener myServiceListener = this::onPurchasesUpdated;

	public BillingController(BillingService service) {
		myService = service;
	}

	public void start() {
		myService.addListener(myServiceListener);
	}

	public void dispose() {
		myService.removeListener(myServiceListener);
	}

	public boolean isPurchased() {
		return myService.isReady() && myService.isPurchased();
	}

	public boolean isTrial() {
		return myService.isReady() && myService.isTrial();
	}

	/**
	 * The full version can be bought: the store is there and it was not bought yet.
	 */
	public boolean isFullVersionAvailable() {
		return myService.isReady() && !myService.isPurchased();
	}

	private void onPurchasesUpdated() {
		onChange.dispatch(new Event(Event.CHANGE));
	}
}
