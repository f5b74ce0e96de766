/*
 * Decides whether to ask for background location access and, when started, runs a skippable
 * LocationWizard. The message depends on whether widgets or a wallpaper exist. shouldShow is the
 * static gate: it requires API level 29 or later, the permission not yet granted, the location
 * option enabled, the wait since the last stored prompt over, geolocation on, and a widget or a
 * wallpaper. doStart stamps the prompt time, and the listener writes the wizard's time back when
 * the wizard reports, then stops the guide unless it was aborted.
 */
package yo.activity.guide;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;

import yo.host.HostApp;
import yo.host.LocationWizard;
import yo.host.model.options.AppPreferences;

public class BackgroundLocationGuide extends Guide {
	private LocationWizard locationDialog;
	private EventListener listener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			// The wizard's own time replaces the stamp that doStart wrote, so the stored prompt
			// time is whatever the wizard ended with.
			AppPreferences.location.setTime(locationDialog.time);
			locationDialog = null;
			if (aborted) return;
			stop();
		}
	};
	public BackgroundLocationGuide(GuideHost host) {
		super(host);
	}

	public static boolean shouldShow(Activity activity) {
		if (Build.VERSION.SDK_INT < 29) return false;
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			AppPreferences.location.setTime(0);
			return false;
		}

		if (!AppPreferences.location.isEnabled()) return false;

		// ask no more than once in two days
		long now = TimeUtils.now();
		long lastTime = AppPreferences.location.getTime();
		if (TimeUtils.isValid(lastTime)) {
			// Evaluates to 172,800,000 ms, which still fits in int range, so the multiplication
			// does not overflow before widening to long.
			long twoDays = 24 * 60 * 60 * 1000 * 2;
			if (now - lastTime < twoDays) return false;
		}

		boolean hasWidget = !HostApp.getInstance().getModel().getWidgetController().getWidgetInfos().isEmpty();
		boolean hasWallpaper = HostApp.getInstance().hasWallpaper();
		return HostApp.getInstance().getModel().getLocationManager().isGeoLocationEnabled() && (hasWallpaper || hasWidget);
	}

	@Override
	protected void doStart() {
		locationDialog = new LocationWizard(getHost().getPermissionManager(), 2);
		boolean hasWidget = !HostApp.getInstance().getModel().getWidgetController().getWidgetInfos().isEmpty();
		boolean hasWallpaper = HostApp.getInstance().hasWallpaper();
		String message;
		// Widgets take priority when both exist. The throw is reached only if this guide starts
		// without a widget or wallpaper, so it must be started only after shouldShow returned
		// true.
		if (hasWidget) {
			message = Platform.getString("YoWindow widgets are not able to display your current location.");
		}
		else if (hasWallpaper) {
			message = Platform.getString("YoWindow Wallpaper is not able to display your current location.");

		}
		else {
			throw new IllegalStateException("no wallpaper or widgets found");
		}
		locationDialog.setMessage(message);
		locationDialog.setSkippable(true);
		locationDialog.events.add(listener);
		locationDialog.start();

		long now = TimeUtils.now();
		// The time is stamped at launch so shouldShow waits even if the wizard never reports back.
		AppPreferences.location.setTime(now);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The wizard is stopped here only on abort; on normal completion the listener has already
		// cleared the reference.
		if (aborted) {
			if (locationDialog!= null) {
				locationDialog.stop();
				locationDialog = null;
			}
		}
	}
}
