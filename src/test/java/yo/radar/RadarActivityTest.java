/*
 * Drives the radar screen with a map that answers as a ready map would. A java.lang.reflect.Proxy
 * fake serves as the map delegate and records every tile overlay the fragment adds. setUp also
 * gives the map library's factories fakes, so the calls the screen makes answer without Play
 * services. Each test opens a RadarActivity from an intent, calls onMapReady itself, and advances
 * the clock until overlays appear or the retry button shows. Tile bytes are then compared with
 * what ForecaWebClient fetches from the server at StandInServer.baseUrl().
 */
package yo.radar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;
import yo.activity.LocationSwitchTest;
import yo.activity.MainFragment;
import yo.activity.RunApp;
import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.tile.ForecaType;
import yo.radar.tile.RadarSettings;
import yo.radar.tile.TimeMoment;
import yo.radar.tile.TimeMomentPicker;
import yo.radar.tile.repository.TileCache;
import yo.radar.tile.view.RadarTimeControlBar;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen with a map that answers as a ready map would (there are no Play services here,
 * so the library's own map never becomes ready).
 */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
	/**
	 * Shared by every fake this instance creates, so an overlay added through any delegate is
	 * recorded here in order of addition.
	 */
	private final List<TileOverlayOptions> overlays = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
			for (Method m : factory.getMethods()) {
				// Each one-argument public method whose parameter is an interface is called with a
				// null receiver and a fake of that interface, handing the factories a delegate to
				// call.
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) m.invoke(null, fake(m.getParameterTypes()[0]));
			}
		}
	}

	@After
	public void tearDown() {
		// Clears the tile cache and cancels its timer, then stops the server, so tiles and
		// requests from one test do not reach the next.
		TileCache.getInstance().clearAndCancelTimer();
		StandInServer.stop();
	}

	@Test
	public void theScreenOpenedFromTheMainScreenLoadsTheMomentsAndServesTheirTiles() throws Exception {
		// the main screen passes the remote config's address and credentials on
		MainFragment main = RunApp.start();
		ActivityController<RadarActivity> london = openFromMain(main, "gn:2643743", 7, 5);

		// closed, and opened again after the main screen switched to Paris
		london.pause().stop().destroy();
		// Reports the radar screen as cancelled back to the main activity, as Android would on a
		// close, before the main screen switches places.
		shadowOf(main.getActivity()).receiveResult(london.getIntent(), Activity.RESULT_CANCELED, null);
		LocationSwitchTest.pick(main, "Paris");
		// The switch to the other place completes asynchronously, so the clock runs for up to 30
		// seconds until its title shows.
		runClockUntil(30000, "Paris shown", () -> main.getCurrentLocationInfo() != null && "Paris".equals(main.getCurrentLocationInfo().formatTitle()));
		openFromMain(main, "gn:2988507", 8, 5);
	}

	/**
	 * Opens the radar from the main screen for the place, whose zoom 4 tile is x, y, and expects
	 * that tile of the earliest moment of the region's radar from the server.
	 */
	private ActivityController<RadarActivity> openFromMain(MainFragment main, String locationId, int x, int y) throws Exception {
		// Cleared first so the overlay count and index 0 below refer to this opening only.
		overlays.clear();
		main.openRadarActivity();
		Intent intent = shadowOf(main.getActivity()).getNextStartedActivity();
		assertEquals(locationId, intent.getStringExtra("extra_resolved_location_id"));
		double lat = Math.toRadians(intent.getDoubleExtra("extra_lat", 0));
		// Standard web-map tiling at zoom 4 (16 tiles a side): x = floor((lon + 180) / 360 * 16),
		// so lon 2.35 gives 182.35 / 360 * 16 = 8.1, which is 8.
		assertEquals(x, (int) ((intent.getDoubleExtra("extra_long", 0) + 180) / 360 * 16));
		// The Mercator row: for lat 48.85, ln(tan φ + sec φ) is about 0.980; (1 - 0.980 / π) / 2 *
		// 16 is about 5.5, which is 5.
		assertEquals(y, (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 16));
		ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
		RadarFragment fragment = (RadarFragment) controller.get().getFragment();
		// The library's own map never becomes ready here, so the fragment is handed a map over the
		// fake delegate directly.
		fragment.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
		// More than one overlay means the moments loaded and the layers were added; the retry
		// button must then stay hidden.
		runClockUntil(10000, "timed out", () -> overlays.size() > 1);
		assertEquals(View.GONE, fragment.findView(R.id.retry_button).getVisibility());

		ForecaWebClient client = new ForecaWebClient();
		TimeMoment first = TimeMomentPicker.pickMomentsFromCapabilities(ForecaType.FORECA_EU_RADAR, client.getCapabilities()).get(0);
		// Fetches the expected tile independently from the server for the earliest moment the
		// capabilities give, using the same picker the screen uses.
		byte[] expected = client.getTile(x, y, 4, 1, first.getStartMillis());
		TileProvider provider = overlays.get(0).getTileProvider();
		// The provider at first answers with its loading bytes, so the clock runs until the bytes
		// of the cached tile match.
		runClockUntil(10000, "timed out", () -> Arrays.equals(expected, provider.getTile(x, y, 4).data));
		return controller;
	}

	@Test
	public void refusedCredentialsOfferARetry() {
		RadarFragment fragment = open("", "");
		View retry = fragment.findView(R.id.retry_button);
		runClockUntil(10000, "timed out", () -> retry.getVisibility() == View.VISIBLE);
		// With empty network and provider ids, the screen shows only the retry button and adds no
		// overlay.
		assertTrue(overlays.isEmpty());

		// New ids are configured before the click, so the retry starts over with them and overlays
		// follow.
		RadarSettings.getInstance().configure(null, "network", "provider");
		retry.performClick();
		runClockUntil(10000, "timed out", () -> overlays.size() > 1);
	}

	@Test
	public void aPlaceOutsideTheRadarRegionsShowsThePrecipitationForecastFromTheHourBeforeNow() {
		// A Gulf position in the "other" category, outside the radar regions the test name refers
		// to; the rest of the extras match those of open(String, String).
		RadarFragment fragment = open(new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
				.putExtra("extra_lat", 25.08).putExtra("extra_long", 55.31)
				.putExtra("extra_loc_cat", "other")
				.putExtra("extra_resolved_location_id", ModelTestSupport.putLocation("292223").getId())
				.putExtra("extra_base_url", StandInServer.baseUrl() + "radar")
				.putExtra("extra_network_id", "network")
				.putExtra("extra_content_provider_id", "provider"));
		SeekBar seekBar = ((RadarTimeControlBar) fragment.findView(R.id.control_bar)).getSeekBar().getSeekBar();
		runClockUntil(10000, "timed out", () -> overlays.size() > 1);
		// the time line starts at the last full hour before now: the thumb is on its second step
		assertEquals(1, seekBar.getProgress());
	}

	private RadarFragment open(String networkId, String providerId) {
		// A Paris position in the "eu" category; only the network and provider ids vary between
		// callers.
		return open(new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
				.putExtra("extra_lat", 48.85).putExtra("extra_long", 2.35)
				.putExtra("extra_loc_cat", "eu")
				.putExtra("extra_resolved_location_id", ModelTestSupport.putLocation("2988507").getId())
				.putExtra("extra_base_url", StandInServer.baseUrl() + "radar")
				.putExtra("extra_network_id", networkId)
				.putExtra("extra_content_provider_id", providerId));
	}

	private RadarFragment open(Intent intent) {
		RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		RadarFragment fragment = (RadarFragment) activity.getFragment();
		// onMapReady is called right after setup, so each test starts with a ready map.
		fragment.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
		return fragment;
	}

	/**
	 * A map library delegate that records tile overlays and answers everything else with a neutral value.
	 */
	@SuppressWarnings("unchecked")
	private <T> T fake(Class<T> type) {
		// Returned values are fixed, so every call sees the same camera and region; methods whose
		// return type is not handled below get null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			if (method.getName().equals("addTileOverlay")) overlays.add((TileOverlayOptions) args[0]);
			// A camera at 48.85, 2.35, zoom 6, the same point open(String, String) puts in the
			// intent.
			if (r == CameraPosition.class) return new CameraPosition(new LatLng(48.85, 2.35), 6, 0, 0);
			if (r == VisibleRegion.class) {
				LatLng sw = new LatLng(44, -3), ne = new LatLng(53, 8);
				// The corners are built from the same two points: near left is the south-west (44,
				// -3), near right (44, 8), far left (53, -3), and far right the north-east (53,
				// 8).
				return new VisibleRegion(sw, new LatLng(44, 8), new LatLng(53, -3), ne, new LatLngBounds(sw, ne));
			}
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == float.class) return 0f;
			if (r == String.class) return "";
			// Interface-typed results get a fresh fake, so chained calls on returned delegates
			// keep answering and keep recording overlays.
			if (r.isInterface()) return fake(r);
			return null;
		});
	}
}
