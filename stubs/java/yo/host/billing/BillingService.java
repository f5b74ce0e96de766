package yo.host.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing service (the Play Billing library and the store app behind it),
 * which this build does not have. It answers as a store where nothing was bought: no purchase, no
 * trial. Only a test's own call to setPurchasedForTest may set it otherwise.
 */
public class BillingService {
	public interface Listener {
		void onPurchasesUpdated();
	}

	private static boolean ourPurchased;
	private static boolean ourTrial;
	private static final List<Listener> ourListeners = new ArrayList<>();

	public boolean isReady() {
		return true;
	}

	public boolean isPurchased() {
		return ourPurchased;
	}

	public boolean isTrial() {
		return ourTrial;
	}

	public void addListener(Listener listener) {
		synchronized (ourListeners) {
			ourListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (ourListeners) {
			ourListeners.remove(listener);
		}
	}

	/**
	 * For tests only.
	 */
	public static void setPurchasedForTest(boolean purchased, boolean trial) {
		ourPurchased = purchased;
		ourTrial = trial;
		Listener[] listeners;
		synchronized (ourListeners) {
			listeners = ourListeners.toArray(new Listener[0]);
		}
		for (Listener listener : listeners) {
			listener.onPurchasesUpdated();
		}
	}
}
