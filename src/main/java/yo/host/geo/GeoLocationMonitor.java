package yo.host.geo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;

import yo.host.download.GoogleFusedLocationMonitor;
import yo.lib.model.location.LocationManager;

/**
 * The device's geo-location monitor: the fused location provider of Play services. The screen
 * that can show the location settings dialog listens for the settings problem that dialog
 * resolves.
 */
public class GeoLocationMonitor extends GoogleFusedLocationMonitor {

	public interface Listener extends GoogleFusedLocationMonitor.Listener {
		void onResolvableException(ResolvableApiException exception);
	}

	private Listener myListener;

	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		super(locationManager, context);
	}

	/**
	 * Play services are there to give location fixes.
	 */
	public boolean isAvailable() {
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		return status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}

	public void setListener(Listener listener) {
		myListener = listener;
		super.setListener(listener);
	}

	public ResolvableApiException getResolvableException() {
		return getResolvableApiException();
	}

	public void clearResolvableException() {
		clearResolvableApiException();
	}

	@Override
	protected void onResolvableException(ResolvableApiException exception) {
		if (myListener != null) {
			myListener.onResolvableException(exception);
		}
	}
}
