package yo.host.model;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import yo.host.HostApp;
import yo.host.billing.BillingController;
import yo.host.model.options.AdOptions;
import yo.host.model.options.OptionsStorage;

/**
 * What the user may use: the free edition unless the store reports the full version bought.
 * The free edition limits the forecast to FREE_FORECAST_DAYS days and shows ads.
 */
public class LicenseManager {
	public static final int FREE_FORECAST_DAYS = 3;

	public Signal<Event> onChange = new Signal<>();

	private final BillingController myBilling;
	private final EventListener<Event> myBillingListener = e -> onBillingChange();

	public LicenseManager(BillingController billing) {
		myBilling = billing;
		myBilling.onChange.add(myBillingListener);
		storeTrial();
	}

	public void dispose() {
		myBilling.onChange.remove(myBillingListener);
	}

	/**
	 * The licence of the running app's model.
	 */
	public static boolean isPremium() {
		return HostApp.geti().getModel().getLicenseManager().isUnlocked();
	}

	public boolean isUnlocked() {
		return myBilling.isPurchased();
	}

	public boolean isFree() {
		return !isUnlocked();
	}

	public boolean isFullVersion() {
		return isUnlocked();
	}

	public boolean isPurchased() {
		return myBilling.isPurchased();
	}

	public boolean isFullVersionAvailable() {
		return myBilling.isFullVersionAvailable();
	}

	public boolean isTrial() {
		return !isUnlocked() && myBilling.isTrial();
	}

	/**
	 * The number of forecast days shown, -1 for all of them.
	 */
	public int getLimitedDaysCount() {
		return isFree() && !isTrial() ? FREE_FORECAST_DAYS : -1;
	}

	/**
	 * The egg hunt reward: a week without interstitial ads. The licence itself stays as it is.
	 */
	public void applyReward() {
		AdOptions.setRewardTime(System.currentTimeMillis());
		onChange.dispatch(new Event(Event.CHANGE));
	}

	private void onBillingChange() {
		storeTrial();
		onChange.dispatch(new Event(Event.CHANGE));
	}

	private void storeTrial() {
		if (OptionsStorage.isReady()) {
			OptionsStorage.setBoolean("trial", isTrial());
		}
	}
}
