/*
 * Builds a line of text from the selected location's title and its current temperature and offers
 * it through the system share chooser, logging a "share" analytics event first. open() does
 * nothing after dispose() has dropped the fragment, or while the fragment's activity, the app, its
 * model or the location info is missing.
 */
package yo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import rs.lib.RsSystemContext;
import rs.lib.locale.Platform;

import yo.app.App;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;

/**
 * Shares what the main screen shows: the location's name and its current temperature, as text
 * through the system's share sheet.
 */
public class SharingController {
	private MainFragment myFragment;

	public SharingController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void dispose() {
		myFragment = null;
	}

	public void open() {
		if (myFragment == null || myFragment.getActivity() == null) {
			return;
		}
		App app = myFragment.getAppController();
		if (app == null || app.getModel() == null) {
			return;
		}
		Location location = app.getModel().getLocation();
		LocationInfo info = location.getInfo();
		if (info == null) {
			return;
		}
		String temperature = WeatherUtil.formatTemperature(app.getModel().getMomentModel().weather, true);
		// For example, the title "Paris" and the formatted temperature "+12°C" give "Paris,
		// +12°C".
		String text = info.formatTitle() + ", " + temperature;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		RsSystemContext.getInstance().analytics.logEvent("share", null);
		try {
			// The chooser lets the user pick the target app. If no activity takes the intent, the
			// exception is swallowed and sharing does nothing.
			myFragment.startActivity(Intent.createChooser(intent, Platform.translate("Share")));
		} catch (ActivityNotFoundException e) {
			// no app can share text
		}
	}
}
