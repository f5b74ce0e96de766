/*
 * Checks the two notifications the host app raises for its home place: the rain warning from the
 * debug rain check, and the ongoing weather notification with its optional forecast strip. Each
 * test first makes a place home through makeHome. It then loads weather or runs the rain-check
 * workers directly, and idles the main looper so posted updates reach the shadow
 * NotificationManager. It then inflates the notification's RemoteViews to read texts, icons and
 * click intents. The expected values come from the same JSON that the server at
 * StandInServer.baseUrl() hands the app, which serverWeather fetches again.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.Logger;
import rs.lib.time.TimeUtils;
import stubs.server.StandInServer;
import yo.app.AppUnits;
import yo.app.R;
import yo.host.Host;
import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.host.model.options.OptionsStorage;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.host.worker.RainCheckWeatherUpdateWorker;
import yo.host.worker.RainCheckWorkerNoRequest;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.notification.rain.CancelRainNotificationReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/** Deserts, then wet places warm enough for rain in any month. */
	private static final String[] DRY = {"292223", "360630", "3936456"};
	/**
	 * Candidates for a place with rain ahead; the test uses the first one whose forecast shows
	 * rain before the end of its local day.
	 */
	private static final String[] WET = {"1880252", "2332459", "4164138", "2193733", "1609350", "1275339", "3451190",
			"2147714", "1796236", "1850147", "2643743", "2988507", "745044", "2158177", "184745", "5856195"};

	/**
	 * Set in setUp from the Robolectric application and shared by the helper methods.
	 */
	private Context myContext;
	private NotificationManager myManager;

	@Before
	public void setUp() throws Exception {
		// Must come before the application and its system services are read, since every test
		// relies on the model it prepares.
		ModelTestSupport.setUp();
		myContext = RuntimeEnvironment.getApplication();
		myManager = myContext.getSystemService(NotificationManager.class);
	}

	@After
	public void tearDown() {
		// Logging is switched on only by the rain test; turning it off here keeps it from leaking
		// into later tests in the same JVM.
		Logger.logEnabled = false;
	}

	@Test
	public void theRainCheckNotifiesOnlyWhenRainIsAheadAtHome() throws Exception {
		// the debug check (runTestCheck) runs at any hour of the place's day
		Logger.logEnabled = true;
		// Each stays null until a matching place is found, so only the first match in array order
		// is used.
		String dry = null, wet = null;
		for (String id : DRY) {
			// Reads 24 forecast intervals plus the current weather, so a desert counts as dry only
			// if none of them shows rain.
			if (dry == null && !rainAhead(ModelTestSupport.putLocation(id), 24)) dry = id;
		}
		for (String id : WET) {
			LocationInfo info = ModelTestSupport.putLocation(id);
			// Hours since the epoch plus the place's offset, taken as whole hours, modulo 24. For
			// example, at 10:xx UTC with an offset of 9 this gives 19, so 22 - 19 = 3 intervals
			// are read. At a local hour of 23 the count is -1, the loop reads nothing, and only
			// the current weather decides.
			long localHour = (System.currentTimeMillis() / 3600000L + Math.round(info.getTimeZone())) % 24;
			// hours of the forecast the check reads: from now to the end of the place's day
			if (wet == null && rainAhead(info, (int) (22 - localHour))) wet = id;
		}
		assertNotNull(dry);
		// Makes the dry place home and runs both workers; with no rain found, no notification may
		// exist under the rain notification id.
		rainCheckAt(dry);
		assertNull("nothing for a dry day", shadowOf(myManager).getNotification(CancelRainNotificationReceiver.NOTIFICATION_ID));

		// Skips rather than fails the rest when no wet place has rain left in its day, because
		// that depends on the live hour and the server's data.
		Assume.assumeTrue("no rain ahead at any place at this hour", wet != null);
		rainCheckAt(wet);
		Notification n = shadowOf(myManager).getNotification(CancelRainNotificationReceiver.NOTIFICATION_ID);
		assertNotNull("rain ahead at " + wet, n);
		assertEquals("warnings", n.getChannelId());
		String title = text(n, R.id.top);
		// Accepts any of the three kinds the check reports, since which one leads depends on the
		// day's data.
		assertTrue(title, title.matches("(Rain|Hail|Thunderstorm) expected.*"));
		// putLocation is called again only to get the same LocationInfo for its formatted title.
		assertTrue(text(n, R.id.bottom).endsWith(ModelTestSupport.putLocation(wet).formatTitle()));
	}

	@Test
	public void theOngoingNotificationShowsHomesWeather() throws Exception {
		// Metric units fix the temperature text and icon name to whole degrees of the server's
		// value, which is compared below.
		AppUnits.setUnitSystemId("metric");
		LocationInfo home = makeHome("2988507");
		// Before the switch is turned on, the controller exists but has no notification.
		assertNull(HostApp.geti().getOngoingNotificationController().getNotification());
		HostApp.geti().setOngoingNotificationEnabled(true);
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(home.getId(), "current"));
		load.start();
		ModelTestSupport.runUntilFinished(load);
		// The load finishes off the main thread; idling delivers the result so the controller can
		// post the notification.
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf(myManager).getNotification(OngoingNotificationController.NOTIFICATION_ID);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		long t = Math.round(serverWeather(home, "current").getJSONObject("temperature").getDouble("value"));
		// Icon names carry the rounded temperature, with an underscore for negatives: 12 gives
		// "t12" and -3 gives "t_3".
		String icon = t >= 0 ? "t" + t : "t_" + -t;
		assertEquals(icon, myContext.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		assertEquals(t + "°", text(n, R.id.temperature));
		assertTrue(text(n, R.id.top).endsWith(home.formatTitle()));
		// the night theme, as the widget settings store it, reaches the notification at once
		int day = ((ColorDrawable) n.contentView.apply(myContext, new FrameLayout(myContext)).findViewById(R.id.notification_layout).getBackground()).getColor();
		OptionsStorage.setString("notification_theme", WidgetFeatures.THEME_NIGHT);
		// The option only takes effect once the write is applied and the looper has run, after
		// which the notification is looked up again.
		Options.getWrite().apply();
		shadowOf(Looper.getMainLooper()).idle();
		n = shadowOf(myManager).getNotification(OngoingNotificationController.NOTIFICATION_ID);
		assertNotEquals(day, ((ColorDrawable) n.contentView.apply(myContext, new FrameLayout(myContext)).findViewById(R.id.notification_layout).getBackground()).getColor());

		HostApp.geti().setOngoingNotificationEnabled(false);
		// Turning the switch off must remove the notification under the same id.
		assertNull(shadowOf(myManager).getNotification(OngoingNotificationController.NOTIFICATION_ID));
	}

	@Test
	public void theForecastOptionAddsTheStripForEachHomeAndATapOnADayOpensThatDay() throws Exception {
		AppUnits.setUnitSystemId("metric");
		makeHome("2643743");
		HostApp.geti().setOngoingNotificationEnabled(true);
		// the user turns the strip on in the notification settings
		NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		// The RecyclerView makes no child rows until it is measured and laid out, so it is given
		// an explicit 480 by 800 size before row 1 is clicked.
		RecyclerView list = ((PreferenceFragmentCompat) settings.getFragment()).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).performClick();
		assertTrue(WidgetFeatures.isForecastEnabled());

		// Tokyo: the day cells' days start the evening before in GMT
		for (String id : new String[] {"2643743", "1850147"}) {
			// Each id becomes home in turn, so the second pass shows that the strip follows a
			// change of home.
			LocationInfo home = makeHome(id);
			for (String request : new String[] {"current", "forecast"}) {
				WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(home.getId(), request));
				load.start();
				// Both the current weather and the forecast are loaded because the strip shows
				// both; the looper is idled once both are done.
				ModelTestSupport.runUntilFinished(load);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shadowOf(myManager).getNotification(OngoingNotificationController.NOTIFICATION_ID);
			View strip = n.bigContentView.apply(myContext, new FrameLayout(myContext));
			assertTrue(((TextView) strip.findViewById(R.id.top)).getText().toString().endsWith(home.formatTitle()));
			ViewGroup cells = strip.findViewById(R.id.forecast_cells);
			// More than two cells means the strip holds day cells beyond the first ones, so the
			// last child is a day.
			assertTrue(cells.getChildCount() > 2);
			// the last cell is a day; the main screen opens on that day of the place
			View day = cells.getChildAt(cells.getChildCount() - 1);
			day.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Location.ID_HOME, opened.getStringExtra("locationId"));
			// The date extra is parsed and formatted as a weekday in GMT; it must match the cell's
			// own title, including for a place whose day starts the evening before in GMT.
			SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
			weekday.setTimeZone(TimeZone.getTimeZone("GMT"));
			assertEquals(((TextView) day.findViewById(R.id.title)).getText().toString(), weekday.format(new Date(TimeUtils.parseDate(opened.getStringExtra("date")))));
		}
	}

	@Test
	public void withAFixedHomeTheStripsTodayOpensToday() throws Exception {
		LocationInfo home = makeHome("2643743");
		// The home was chosen directly, so geolocation stays off; this is the fixed-home case the
		// test name refers to.
		assertFalse(HostApp.geti().getModel().getLocationManager().isGeoLocationEnabled());
		HostApp.geti().setOngoingNotificationEnabled(true);
		// Turns the strip on through the stored option rather than the settings screen; apply() is
		// what publishes it.
		OptionsStorage.setBoolean("forecast_notification", true);
		Options.getWrite().apply();
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(home.getId(), "forecast"));
		load.start();
		ModelTestSupport.runUntilFinished(load);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(myManager).getNotification(OngoingNotificationController.NOTIFICATION_ID);
		ViewGroup cells = n.bigContentView.apply(myContext, new FrameLayout(myContext)).findViewById(R.id.forecast_cells);
		cells.getChildAt(0).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Location.ID_HOME, opened.getStringExtra("locationId"));
		// Only the day is compared: the first cell's date must fall on the current day in the
		// home's time zone, not in the JVM's zone.
		assertEquals(TimeUtils.getDay(TimeUtils.getLocalNow(home.getTimeZone())), TimeUtils.getDay(TimeUtils.parseDate(opened.getStringExtra("date"))));
	}

	/**
	 * The place becomes home, as the first location found does; the app starts its notifications
	 * once home's info is known.
	 */
	private static LocationInfo makeHome(String id) {
		LocationInfo info = ModelTestSupport.putLocation(id);
		LocationManager locationManager = HostApp.geti().getModel().getLocationManager();
		// Selecting the place as home and applying the change is what lets the app start its
		// notification controllers, which the looper idle then runs.
		locationManager.selectHomeLocation(info);
		locationManager.apply();
		shadowOf(Looper.getMainLooper()).idle();
		// Fails here, before a test goes on, if the controllers did not start for this home.
		assertNotNull(HostApp.geti().getOngoingNotificationController());
		return info;
	}

	/**
	 * The debug rain check at home: the update worker loads home's weather, then the check looks
	 * for rain in it.
	 */
	private void rainCheckAt(String id) throws Exception {
		makeHome(id);
		RainNotificationController controller = Host.geti().getRainNotificationController();
		// The rain controller must now point at the same place, or the check would read another
		// location's weather.
		assertEquals(ModelTestSupport.putLocation(id).getId(), controller.getLocation().getInfo().getId());
		controller.runTestCheck();
		// the workers run here, not by the WorkManager the check enqueued them with
		RainCheckWeatherUpdateWorker.cancelWork(myContext);
		assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(myContext, RainCheckWeatherUpdateWorker.class).build()));
		assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder.from(myContext, RainCheckWorkerNoRequest.class).build()));
	}

	private static ListenableWorker.Result run(ListenableWorker worker) throws Exception {
		ListenableFuture<ListenableWorker.Result> future = worker.startWork();
		// Polls until the future completes, then idles the main looper so anything the worker
		// posted, such as the notification, is handled before the result is returned.
		ModelTestSupport.runUntil("worker not finished", future::isDone);
		shadowOf(Looper.getMainLooper()).idle();
		return future.get();
	}

	private String text(Notification n, int id) {
		// A FrameLayout parent is needed to inflate the RemoteViews; every call inflates a new
		// copy, so texts are read from the notification as posted.
		View view = n.contentView.apply(myContext, new FrameLayout(myContext));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Rain, hail or thunder at the place now, or in one of its next hours with a chance of 20 % or
	 * more, as the stand-in server answers.
	 */
	private static boolean rainAhead(LocationInfo info, int hours) throws Exception {
		// The current weather counts with any chance, because the threshold passed is 0.
		if (rainy(serverWeather(info, "current"), 0)) return true;
		JSONArray intervals = serverWeather(info, "forecast").getJSONObject("intervals").getJSONArray("interval");
		for (int i = 0; i < hours; i++) {
			// Forecast intervals count only with a chance of 0.2 or more: 0.15 is ignored, and a
			// missing probability reads as 1.
			if (rainy(intervals.getJSONObject(i), 0.2)) return true;
		}
		return false;
	}

	private static boolean rainy(JSONObject weather, double minChance) throws Exception {
		JSONObject sky = weather.getJSONObject("sky");
		JSONObject p = sky.getJSONObject("precipitation");
		String mode = p.optString("mode");
		// A missing mode reads as an empty string, so without a mode only a thunderstorm entry
		// makes the weather rainy.
		return (sky.has("thunderstorm") || "rain".equals(mode) || "hail".equals(mode)) && p.optDouble("probability", 1) >= minChance;
	}

	private static JSONObject serverWeather(LocationInfo info, String request) throws Exception {
		// Fetches the same request and id the app asks for; try-with-resources closes the stream
		// whether parsing succeeds or throws.
		try (InputStream in = new URL(StandInServer.baseUrl() + "?request=" + request + "&id=" + info.getId()).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("weather");
		}
	}
}
