package yo.host;

import yo.host.billing.BillingController;
import yo.lib.model.location.LocationManager;

/**
 * The host's services, for the screens that look them up.
 */
public class HostComponent {
	private final HostApp myApp;

	public HostComponent(HostApp app) {
		myApp = app;
	}

	public LocationManager getLocationManager() {
		return myApp.getModel().getLocationManager();
	}

	public BillingController getBilling() {
		return myApp.getBillingController();
	}
}
