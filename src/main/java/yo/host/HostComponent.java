package yo.host;

import yo.host.billing.BillingController;

/**
 * The host's services, for the screens that look them up.
 */
public class HostComponent {
	private final HostApp myApp;

	public HostComponent(HostApp app) {
		myApp = app;
	}

	public BillingController getBilling() {
		return myApp.getBillingController();
	}
}
