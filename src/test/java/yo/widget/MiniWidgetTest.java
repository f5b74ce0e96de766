package yo.widget;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.StandInServer;
import yo.app.AppUnits;
import yo.app.R;
import yo.host.HostApp;
import yo.host.job.WeatherJobService;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.CustomListPreference;
import yo.host.ui.options.UnitsSettingsActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniWidgetTest {
	/** London and Dubai: far apart in temperature. */
	private static final String[] PLACES = {"2643743", "292223"};

	@Test
	public void twoMiniWidgetsShowTheirPlacesTemperatureAndARemovedOnesJobsEnd() throws Exception {
		ModelTestSupport.setUp();
		AppUnits.setUnitSystemId("metric");
		Context context = RuntimeEnvironment.getApplication();
		// Exactly one receiver may answer the widget update action, and its provider metadata must
		// be the mini widget's info; a second widget receiver in the manifest fails the count.
		List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(R.xml.mini_widget_info, found.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

		// the launcher places a widget for each place; the weather jobs have loaded their weather
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, MiniWidgetProvider.class);
		int[] ids = {11, 12};
		String[] expected = new String[2];
		for (int i = 0; i < 2; i++) {
			LocationInfo place = ModelTestSupport.putLocation(PLACES[i]);
			WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(place.getId(), "current"));
			load.start();
			// The load finishes before the widget is bound, so this place's current weather is
			// already in the cache when the widget first asks for it.
			ModelTestSupport.runUntilFinished(load);
			// serverTemperature rounds the server's value: 14.6 becomes 15, so the widget must
			// show "15°" in metric units.
			expected[i] = serverTemperature(place) + "°";
			// The place id goes into the widget's options before the update broadcast is sent, so
			// the first update already sees it.
			shadowOf(manager).bindAppWidgetId(ids[i], provider);
			Bundle options = new Bundle();
			options.putString(MiniWidgetProvider.EXTRA_LOCATION_ID, place.getId());
			manager.updateAppWidgetOptions(ids[i], options);
		}
		// A single broadcast carries both ids, as a launcher's batch update would.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		for (int i = 0; i < 2; i++) {
			// The id and text are copied into effectively final locals so that the polling lambda
			// can capture them.
			int id = ids[i];
			String want = expected[i];
			// runUntil keeps polling until the condition holds, and the message names what it was
			// waiting for.
			ModelTestSupport.runUntil("widget " + id + " shows " + want, () -> want.equals(temperature(manager, id)));
			assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.weather_icon).getVisibility());
		}
		// Each placed widget leaves one pending weather job keyed by the place's "gn:" id. The
		// sets are compared, so job order does not matter.
		assertEquals(Set.of("gn:" + PLACES[0], "gn:" + PLACES[1]), jobPlaces(context));
		// the launcher resizes the first from narrow to wide: its text is fitted at once
		float largest = textSize(manager, ids[0]);
		// A minimum width of 40 dp must give smaller text than the starting size. The next resize,
		// to 200 dp, must give larger text than that narrow size.
		resize(context, manager, provider, ids[0], 40);
		ModelTestSupport.runUntil("narrow: smaller text", () -> textSize(manager, ids[0]) < largest);
		float narrow = textSize(manager, ids[0]);
		resize(context, manager, provider, ids[0], 200);
		ModelTestSupport.runUntil("wide: larger text", () -> textSize(manager, ids[0]) > narrow);
		// Clicking the second widget's layout must start an activity whose locationId extra is
		// that widget's place.
		shadowOf(manager).getViewFor(ids[1]).findViewById(R.id.mini_widget_layout).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("gn:" + PLACES[1], opened.getStringExtra("locationId"));

		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		// Idling the main looper lets the provider finish handling the delete before the pending
		// jobs are read; after that, only the first place's job remains.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Set.of("gn:" + PLACES[0]), jobPlaces(context));
	}

	@Test
	public void aMiniWidgetShowsTheWeatherOfTheProviderChosenForItsPlaceOrInTheSettings() throws Exception {
		ModelTestSupport.setUp();
		// Fahrenheit: the station's temperature and the place's are whole degrees apart
		AppUnits.setUnitSystemId("us");
		Context context = RuntimeEnvironment.getApplication();
		LocationInfo place = ModelTestSupport.putLocation(PLACES[1]);
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(place.getId(), "current"));
		load.start();
		ModelTestSupport.runUntilFinished(load);
		// Widget id 31 is used only in this test; expectWeatherOf reads that same id.
		AppWidgetManager manager = place(context, 31, place.getId());
		// A null provider means the request carries no provider id, because neither the place nor
		// the settings has chosen one yet.
		String want = expectWeatherOf(null, manager, place);

		// Dubai International picked in the place's station list, then the list's Default row, then Yr.no in the
		// weather settings, which apply the options as they close: each time the widget shows the weather now
		// chosen at once, with no job run
		LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class,
				new Intent(context, LocationPropertiesActivity.class).putExtra("extra_location_id", place.getId())).setup().get();
		// The station pick must change the request's provider to "metar" and give a different
		// temperature. The comment above explains why whole Fahrenheit degrees make that
		// difference visible.
		pickStation(properties, new Intent().putExtra("extraProviderId", "metar").putExtra("extraStationId", "OMDB")
				.putExtra("extraStationJson", "{\"id\":\"OMDB\",\"name\":\"Dubai International\",\"type\":\"metar\"}"));
		assertNotEquals(want, expectWeatherOf("metar", manager, place));
		// An empty result intent stands for the Default row: with no provider extras, the request
		// returns to no provider and the first temperature.
		pickStation(properties, new Intent());
		assertEquals(want, expectWeatherOf(null, manager, place));
		WeatherManager.geti().setProviderId("current", "yrno");
		Options.getWrite().apply();
		// Only the wait matters here, so the returned temperature is not checked.
		expectWeatherOf("yrno", manager, place);
		// The provider chosen in the settings is set back to none before the test ends.
		WeatherManager.geti().setProviderId("current", null);
	}

	/**
	 * The station list opened from the place's properties, answering with the row picked.
	 */
	private static void pickStation(LocationPropertiesActivity properties, Intent row) {
		((PreferenceFragmentCompat) properties.getFragment()).findPreference("station").performClick();
		// The click has started the station list. Its intent is handed back with RESULT_OK and the
		// picked row as the result data.
		shadowOf(properties).receiveResult(shadowOf(properties).getNextStartedActivity(), Activity.RESULT_OK, row);
	}

	/**
	 * Waits for the widget to show the temperature of the weather of its place's request, loaded from the
	 * provider; returns it.
	 */
	private static String expectWeatherOf(String provider, AppWidgetManager manager, LocationInfo place) {
		// The request is built as the app's location manager builds it, so its provider id
		// reflects both the place's choice and the settings.
		WeatherRequest request = HostApp.geti().getModel().getLocationManager().createWeatherRequest(place.getId(), "current");
		assertEquals(provider, request.getProviderId());
		// The wait ends only once the cache holds weather for this exact request and the widget
		// shows that weather's formatted temperature. So it covers both the new load and the
		// widget redraw.
		ModelTestSupport.runUntil("widget shows the weather of " + request.getProviderId(), () -> {
			WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(request, false);
			return entity != null && entity.getWeatherModel() != null && WeatherUtil.formatTemperature(((CurrentWeatherModel) entity.getWeatherModel()).weather, false, true)
					.equals(temperature(manager, 31));
		});
		// The text is read again after the wait, so the caller gets the value that matched.
		return temperature(manager, 31);
	}

	@Test
	public void aHomeMiniWidgetShowsTheNewHomeWhenHomeMoves() throws Exception {
		ModelTestSupport.setUp();
		AppUnits.setUnitSystemId("metric");
		Context context = RuntimeEnvironment.getApplication();
		LocationInfo[] places = new LocationInfo[2];
		for (int i = 0; i < 2; i++) {
			places[i] = ModelTestSupport.putLocation(PLACES[i]);
			WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(places[i].getId(), "current"));
			load.start();
			ModelTestSupport.runUntilFinished(load);
		}
		LocationManager locations = HostApp.geti().getModel().getLocationManager();
		locations.selectHomeLocation(places[0]);
		// The home choice takes effect only after apply.
		locations.apply();
		// a widget of home
		AppWidgetManager manager = place(context, 41, null);
		String london = serverTemperature(places[0]) + "°";
		ModelTestSupport.runUntil("home's widget shows " + london, () -> london.equals(temperature(manager, 41)));

		// Dubai, its weather already loaded, becomes home
		locations.selectHomeLocation(places[1]);
		// Dubai's weather was loaded in the loop above, so the widget can switch to it without a
		// new load.
		locations.apply();
		String dubai = serverTemperature(places[1]) + "°";
		ModelTestSupport.runUntil("home's widget shows " + dubai, () -> dubai.equals(temperature(manager, 41)));
	}

	@Test
	public void aMiniWidgetFollowsTheUnitSystemChosenOnTheUnitsScreen() throws Exception {
		ModelTestSupport.setUp();
		AppUnits.setUnitSystemId("metric");
		Context context = RuntimeEnvironment.getApplication();
		LocationInfo place = ModelTestSupport.putLocation(PLACES[0]);
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(place.getId(), "current"));
		load.start();
		ModelTestSupport.runUntilFinished(load);
		AppWidgetManager manager = place(context, 51, place.getId());
		String celsius = serverTemperature(place) + "°";
		ModelTestSupport.runUntil("widget shows " + celsius, () -> celsius.equals(temperature(manager, 51)));

		// Fahrenheit chosen on the units screen: the widget shows the temperature the app's texts show
		UnitsSettingsActivity units = Robolectric.buildActivity(UnitsSettingsActivity.class).setup().get();
		CustomListPreference system = ((BaseSettingsFragment) units.getFragment()).findPreference("unit_system");
		// callChangeListener returns true only if the preference's listener accepts "us", the
		// value the system would pass when that row is picked.
		assertTrue(system.callChangeListener("us"));
		// The Fahrenheit text is formatted from the cached weather in the same way the app's texts
		// format it.
		MomentWeather weather = ((CurrentWeatherModel) WeatherManager.geti().getCache().getEntity(load.getRequest(), false).getWeatherModel()).weather;
		String fahrenheit = WeatherUtil.formatTemperature(weather, false, true);
		// Celsius and Fahrenheit texts must differ, or the wait below would pass without any
		// change of units.
		assertNotEquals(celsius, fahrenheit);
		ModelTestSupport.runUntil("widget shows " + fahrenheit, () -> fahrenheit.equals(temperature(manager, 51)));
	}

	/**
	 * A mini widget placed as the launcher places it, of the place, or of home without one.
	 */
	private static AppWidgetManager place(Context context, int id, String locationId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, MiniWidgetProvider.class);
		shadowOf(manager).bindAppWidgetId(id, provider);
		// Leaving the option out makes the widget one of home.
		if (locationId != null) {
			Bundle options = new Bundle();
			options.putString(MiniWidgetProvider.EXTRA_LOCATION_ID, locationId);
			manager.updateAppWidgetOptions(id, options);
		}
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		return manager;
	}

	private static String temperature(AppWidgetManager manager, int id) {
		View view = shadowOf(manager).getViewFor(id);
		// This returns null while the id has no view yet. A polling condition written as
		// want.equals(temperature(...)) therefore stays false until the widget has been drawn.
		return view == null ? null : ((TextView) view.findViewById(R.id.temperature)).getText().toString();
	}

	private static float textSize(AppWidgetManager manager, int id) {
		// The size is in pixels. The view must already exist, so this helper is called only after
		// a wait has seen the widget drawn.
		return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.temperature)).getTextSize();
	}

	/**
	 * As the system resizes a widget: the new width in its options, then the options-changed broadcast.
	 */
	private static void resize(Context context, AppWidgetManager manager, ComponentName provider, int id, int widthDp) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
		// The options-changed broadcast below carries the options as the manager returns them
		// after this update, the same as the system would send them.
		manager.updateAppWidgetOptions(id, options);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)));
	}

	private static Set<String> jobPlaces(Context context) {
		Set<String> places = new TreeSet<>();
		// Only jobs of WeatherJobService count. The TreeSet collapses two jobs for the same place
		// into one entry.
		for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
			if (job.getService().getClassName().equals(WeatherJobService.class.getName())) {
				places.add(job.getExtras().getString("locationId"));
			}
		}
		return places;
	}

	private static long serverTemperature(LocationInfo place) throws Exception {
		try (InputStream in = new URL(StandInServer.baseUrl() + "?request=current&id=" + place.getId()).openStream()) {
			JSONObject weather = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("weather");
			// Math.round rounds halves upward: 14.5 gives 15 and -2.5 gives -2, so the expected
			// text assumes the widget rounds the same way.
			return Math.round(weather.getJSONObject("temperature").getDouble("value"));
		}
	}
}
