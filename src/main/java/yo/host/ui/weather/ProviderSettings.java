package yo.host.ui.weather;

import yo.host.HostApp;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The weather providers chosen for the selected location, changed in place and applied at once:
 * the location hears the change of its info and loads its weather again.
 */
public class ProviderSettings {
	private LocationInfo myInfo;

	public void init() {
		LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
		String id = manager.resolveId(manager.getSelectedId());
		myInfo = LocationInfoCollection.geti().get(id);
		if (myInfo == null) {
			throw new IllegalStateException("location info missing, id=" + id);
		}
	}

	/**
	 * The selected location's info.
	 */
	public LocationInfo getInstance() {
		return myInfo;
	}

	public void setProviderId(String providerId, String requestId) {
		myInfo.setProviderId(requestId, providerId);
	}

	public void clearProviderId(String requestId) {
		myInfo.setProviderId(requestId, null);
	}

	public void apply() {
		myInfo.apply();
		LocationInfoCollection.geti().apply();
	}
}
