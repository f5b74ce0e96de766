package yo.activity;

import android.widget.Toast;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.model.LicenseManager;
import yo.host.ui.PurchaseLauncher;

/**
 * The purchase of the full version from the main screen: open(source) sends the user to the store
 * when the full version can be bought; a purchase that the store reports while the screen is up is
 * acknowledged once. resume() re-reads the store's state after the user comes back from it.
 */
public class SubscriptionController {
	private MainFragment myFragment;
	private LicenseManager myLicense;
	private boolean myWasUnlocked;
	private final EventListener<Event> myOnLicenseChange = e -> onLicenseChange();

	public SubscriptionController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myLicense = HostApp.getInstance().getModel().getLicenseManager();
		myWasUnlocked = myLicense.isUnlocked();
		myLicense.onChange.add(myOnLicenseChange);
	}

	public void dispose() {
		if (myLicense != null) {
			myLicense.onChange.remove(myOnLicenseChange);
			myLicense = null;
		}
		myFragment = null;
	}

	/**
	 * source tells which feature led to the purchase (0 the settings, 1 a locked landscape).
	 */
	public void open(int source) {
		if (myLicense == null || !myLicense.isFullVersionAvailable()) {
			return;
		}
		PurchaseLauncher.launch(myFragment.getActivity(), source);
	}

	public void resume() {
		onLicenseChange();
	}

	private void onLicenseChange() {
		if (myLicense == null) {
			return;
		}
		boolean unlocked = myLicense.isUnlocked();
		if (unlocked && !myWasUnlocked && myFragment.getActivity() != null) {
			Toast.makeText(myFragment.getActivity(), Platform.translate("Thank you!"), Toast.LENGTH_LONG).show();
		}
		myWasUnlocked = unlocked;
	}
}
