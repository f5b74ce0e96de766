/*
 * Builds support emails and hands them to an email app. buildReportBody packs the app version and
 * licence flags, device, current location, weather providers, server, storage, widget state,
 * launch count, landscape and geo coordinates into one space-separated line, which is used as the
 * subject. sendReport pairs that line with a short translated prompt. sendDetailedReport adds
 * display metrics, the buffered log, the location collection and the options JSON. Both open a
 * chooser for an ACTION_SENDTO mailto intent and show a toast when no app can take it.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.locale.Platform;
import rs.lib.json.JsonUtils;
import rs.lib.lock.AppLock;
import rs.lib.time.TimeProvider;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.app.App;
import yo.host.HostApp;
import yo.host.model.options.AppPreferences;
import yo.host.model.HostModel;
import yo.host.HostSettings;
import yo.host.model.StoreInfo;
import yo.host.features.widget.WidgetFeatures;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.YoServer;

public class ReportMailer {
	private final MainFragment activity;

	public ReportMailer(MainFragment activity) {
		this.activity = activity;
	}

	private String buildReportBody(String subject) {
		String version;
		try {
			// The version falls back to "?" when the package lookup fails.
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logException(e);
			version = "?";
		}
		Location location = getYoApp().getModel().getCurrentLocation();
		// requestId, the location's own id, drives the provider and landscape lookups, while the
		// resolved id picks the location info.
		String requestId = location.getId();
		String id = location.getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		String title = info.formatTitleWithSubtitle();
		HostSettings settings = HostApp.getInstance().getSettings();
		HostApp.getInstance().getHostModel();
		boolean isFree = HostModel.isFree();
		String checks = "";
		// Flags follow the version with no separator: "f" for free or "u" otherwise, then "s" only
		// when sync and trial are both enabled, so a free install with both gives "fs".
		checks += isFree ? "f" : "u";
		if (settings.isSyncEnabled() && settings.isTrialEnabled()) {
			checks += "s";
		}
		StringBuilder b = new StringBuilder();
		// the heading is always the translated "YoWindow Report", whatever subject is passed
		b.append(Platform.getString("YoWindow Report") + " ");
		b.append(version + checks + " ");
		b.append(Build.MANUFACTURER + ",");
		b.append(Build.MODEL + " ");
		// The Android release number is prefixed with "A".
		b.append("A" + Build.VERSION.RELEASE + " ");
		b.append(id);
		b.append(" " + title);
		if (info.isAutoDetected()) {
			b.append(" auto");
		}

		if (AppLock.isLocked()) {
			b.append(" ilocked");
		}

		//provider info
		LocationManager lm = HostApp.getInstance().getHostModel().getLocationManager();
		String realCurrentProvider = lm.findProviderId(requestId, "current");
		String realForecastProvider = lm.findProviderId(requestId, "forecast");
		String providerTag = null;
		// A provider tag is added only for the two provider pairs checked here; any other
		// combination adds nothing.
		if ("foreca".equals(realForecastProvider)) {
			if ("foreca".equals(realCurrentProvider)) {
				providerTag = " foreca";
			} else if ("foreca-nowcasting".equals(realCurrentProvider)) {
				providerTag = " foreca-nowcasting";
			}
		}

		if (providerTag != null) {
			b.append(providerTag);
		}

		if (info.getStationInfo() != null) {
			b.append(" station=");
			b.append(info.getStationInfo().getId());
		}
		b.append(" ");
		b.append(YoServer.geti().getServerName());

		if (DeviceInfo.hasSdCard(getActivity())) {
			b.append(" SD");
		}

		// " !t" is added when widgets are unsupported or disabled.
		if (!WidgetFeatures.isSupported() || !WidgetFeatures.isEnabled()) {
			b.append(" !t");
		}

		b.append(" n=");
		b.append(AppPreferences.getLaunchCount());
		String landscapeId = HostApp.getInstance().getHostModel().findLandscapeId(requestId);
		// The default village landscape and a missing landscape id are left out of the line.
		if (landscapeId != null && !Utils.equal(landscapeId, "com.yowindow.village")) {
			b.append(" ");
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			// A landscape with no info or no manifest is reported as "picture landscape" instead
			// of by name.
			if (landscapeInfo == null || landscapeInfo.getManifest() == null) {
                landscapeId = "picture landscape";
            } else {
				landscapeId = landscapeInfo.getManifest().getName();
			}

			b.append(landscapeId);
		}

		if (lm.isGeoLocationEnabled()) {
			GeoLocationInfo info1 = lm.getGeoLocationInfo();
			b.append(" ");
			// Locale.US keeps a dot as the decimal separator whatever the device locale, so
			// 55.75581 is written as 55.7558.
			b.append(String.format(Locale.US, "%.4f", info1.getLatitude()));
			b.append(",");
			b.append(String.format(Locale.US, "%.4f", info1.getLongitude()));
		}

		subject = b.toString();
		return subject;
	}

	public void sendReport() {
		String subject = buildReportBody("YoWindow Report");
		String message = Platform.getString("YoWindow Weather") + "\n";
		message += Platform.getString("What exactly went wrong?") + " " + Platform.getString("We need a maximum of details.") + "\n";
		String l = Platform.normalizeLanguage(Platform.getLocale());
		// Users whose normalized language is neither "en" nor "ru" get an extra line in English.
		if (!Utils.equal(l, "en") && !Utils.equal(l, "ru")) {
			message += "We speak English and Russian.\n";
		}

		message += "\n";
		// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
		// recipient, subject and text go in extras.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("message/rfc822");
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, message);

		try {
			this.activity.startActivity(Intent.createChooser(i, Platform.getString("Send mail") + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}

	public void sendDetailedReport() {
		String id = getYoApp().getModel().getCurrentLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		String subject2 = buildReportBody("Android detailed report");
		StringBuilder b = new StringBuilder();
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.get(Calendar.ZONE_OFFSET);
		TimeProvider tp = RsSystemContext.getInstance().getTimeProvider();
		long now = TimeUtils.currentTimeMillis();
		TimeUtils.applyTimeZone(now, info.getTimeZone());
		tp.setTimeMillis(now);
		int q1hour = (int) Math.floor((double) (now / 60000L));
		int q1hour2 = q1hour % 60;
		String minute = q1hour2 + "";
		// Keeps the low four bits of screenLayout, which are reported as screenLayoutSize.
		int screen = getActivity().getResources().getConfiguration().screenLayout & 15;
		b.append("\nstore=" + StoreInfo.store);
		b.append("\nserverUrl=" + YoServer.geti().getServerUrl());
		b.append("\n");
		b.append("\ndensity=" + DeviceMetrics.density);
		b.append(", screenLayoutSize=" + screen);
		b.append(", dpi=" + DeviceMetrics.originalDpi);
		// uiDpiId indexes the name table, so it must be a valid index into uiDpiNames.
		b.append(", dpiId=" + DeviceMetrics.uiDpiNames[DeviceMetrics.uiDpiId]);
		b.append(", screen: " + DeviceMetrics.getDisplayWidth() + "x" + DeviceMetrics.getDisplayHeight());
		b.append("\n");
		b.append("\n");
		b.append("\n");
		// The log section is present only when logging to the buffer is on.
		if (Logger.logBuffered) {
			b.append("\nlog...\n");
			String bl = Logger.logBuffer.toString();
			int max = 100000;
			// Only the newest 100000 characters are kept: a 150000-character log is cut from
			// offset 50000 and prefixed with "[cut]".
			if (bl.length() > max) {
                int padfront = Math.max(0, bl.length() - max);
                bl = "[cut]" + bl.substring(padfront, padfront + max);
            }
			b.append(bl);
		}

		b.append("Locations...\n");
		b.append(LocationInfoCollection.geti().toString());
		// The options are read and formatted as JSON at send time, after the location list.
		b.append(JsonUtils.formatJson(Options.getRead().getJson()));

		// Uses the same email hand-off as sendReport, but with another recipient and an
		// untranslated chooser title.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("message/rfc822");
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, subject2);
		i.putExtra(Intent.EXTRA_TEXT, b.toString());

		try {
			this.activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}

	private App getYoApp() {
		return activity.getAppController();
	}

	private Activity getActivity() {
		return activity.getActivity();
	}
}
