/*
 * Tests LocationSearchController and its LocationSearchView, both in LocationPickerActivity and in
 * a bare activity built the way the organizer opens search. setUp clears the recents and adds
 * London, Paris and Berlin, so the organizer's list starts with a home row followed by them. The
 * tests type, click or dispatch view events, then idle or advance the main looper. They read the
 * view's items, the LocationManager and StandInServer's request count. tearDown stops the server.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.host.download.AbstractGeoLocationMonitor;
import yo.host.ui.location.organizer.event.LocationListEvent;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchControllerTest {
	/**
	 * Ids with a "gn:" prefix; setUp strips the prefix before storing each location.
	 */
	private static final String LONDON = "gn:2643743", PARIS = "gn:2988507", BERLIN = "gn:2950159";
	private LocationManager myManager;
	private LocationSearchController myController;

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		myManager = HostApp.geti().getModel().getLocationManager();
		// Cleared first so the recents are exactly these three.
		myManager.clearRecents();
		for (String id : Arrays.asList(LONDON, PARIS, BERLIN)) {
			// substring(3) drops the three characters "gn:", so "gn:2643743" is stored as
			// "2643743".
			ModelTestSupport.putLocation(id.substring(3));
			myManager.putToRecentsAndPurgeOld(id);
		}
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * The titles of the view's items in list order, the row at position 0 included.
	 */
	private static List<String> titles(LocationSearchView view) {
		List<String> result = new ArrayList<>();
		for (LocationItem item : view.getItems()) {
			result.add(item.title);
		}
		return result;
	}

	private static void type(LocationSearchView view, String text) {
		((EditText) view.findViewById(R.id.editor)).setText(text);
		// setText fires the editor's text listeners; idling the main looper then runs what they
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickerSearchesTheServerAndReturnsThePickedPlaceWithItsInfo() {
		LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
		LocationSearchView view = activity.findViewById(R.id.search_view_root);
		type(view, "madr");
		// runClockUntil waits, with a limit of 20000, for the server's suggestions to arrive.
		runClockUntil(20000, "condition not met", () -> titles(view).size() > 0);
		assertTrue(titles(view).get(0), titles(view).get(0).startsWith("Madrid"));
		// Madrid's info is not stored before the pick, so its presence later comes from picking
		// it.
		assertNull(LocationInfoCollection.geti().get("gn:3117735"));

		RecyclerView list = view.findViewById(R.id.suggestion_list);
		// Exact 480x800 specs give the RecyclerView a size, and layout binds the view holders that
		// findViewHolderForAdapterPosition returns; without layout there is no holder at 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		runClockUntil(20000, "condition not met", activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String id = shadowOf(activity).getResultIntent().getStringExtra("locationId");
		assertEquals("gn:3117735", id);
		assertEquals("Madrid", LocationInfoCollection.geti().get(id).getName());
		// The pick also adds the place to the recents.
		assertTrue(myManager.hasRecent(id));
	}

	/** The organizer's controller over a host with the main screen's search container, opened as the organizer opens it. */
	private LocationSearchView openOrganizer() {
		// A plain AppCompatActivity whose content is only a container with the id the search view
		// is placed into.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		container.setId(R.id.search_container);
		activity.setContentView(container);
		Fragment host = new Fragment();
		// commitNow attaches the fragment at once, before the controller is built on it.
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		myController = new LocationSearchController(host);
		// openSearch(false) puts the search view in the container; idling lets it fill its list.
		myController.openSearch(false);
		shadowOf(Looper.getMainLooper()).idle();
		return (LocationSearchView) container.getChildAt(0);
	}

	@Test
	public void shortTextFiltersTheRecentsWithoutTheServer() {
		LocationSearchView view = openOrganizer();
		// The three recents plus the home row at position 0.
		assertEquals(4, titles(view).size());
		int requests = StandInServer.requestCount();
		type(view, "Be");
		assertEquals(Arrays.asList("Berlin"), titles(view));
		// Matching ignores case: "p" finds "Paris" and nothing else, just as "Be" found only
		// "Berlin".
		type(view, "p");
		assertEquals(Arrays.asList("Paris"), titles(view));
		// Empty text brings back the full list.
		type(view, "");
		assertEquals(4, titles(view).size());
		// no speech recognition here: emptied text brings back no voice button
		assertEquals(View.GONE, view.findViewById(R.id.voice_button).getVisibility());
		// A second of looper time passes, so a delayed server query would have run; the count must
		// not change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(requests, StandInServer.requestCount());
	}

	@Test
	public void favouritesShowTheirWeatherWithItsIcon() {
		// London and Paris become favourites; the wait below expects rows 1 and 2 to carry
		// weather.
		myManager.setFavoriteLocation(LONDON, true);
		myManager.setFavoriteLocation(PARIS, true);
		LocationSearchView view = openOrganizer();
		// Weather arrives asynchronously, so both rows must have it before the icons are checked.
		runClockUntil(20000, "the favourites' weather did not come", () -> {
			return view.getItems().get(1).weather != null && view.getItems().get(2).weather != null;
		});
		RecyclerView list = view.findViewById(R.id.suggestion_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 1; i <= 2; i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			assertTrue(row.findViewById(R.id.icon).isShown());
			// getResourceEntryName turns the icon's resource id back into its name, which must
			// start with "weather_icons_color_large_".
			String icon = view.getResources().getResourceEntryName(view.getItems().get(i).weather.getIconId());
			assertTrue(icon, icon.startsWith("weather_icons_color_large_"));
		}
	}

	@Test
	public void nothingFoundKeepsTheEditor() {
		LocationSearchView view = openOrganizer();
		type(view, "zzzz");
		// Waits until the no-results section shows, then checks that the editor stays visible and
		// the list is hidden.
		runClockUntil(20000, "no \"nothing found\"", () -> view.findViewById(R.id.no_results_section).isShown());
		assertTrue(view.findViewById(R.id.editor).isShown());
		assertFalse(view.findViewById(R.id.suggestion_list).isShown());
	}

	@Test
	public void useCurrentLocationAsksForThePermission() {
		// Location mode is turned on in settings, so the permission is what is left for the
		// controller to ask for.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationSearchView view = openOrganizer();
		List<String> asked = new ArrayList<>();
		// Collects the names of each permission the controller asks for.
		myController.permissionEvents.add(e -> asked.addAll(Arrays.asList(((LocationListEvent) e).names)));
		// Picks item 0 of the menu.
		useCurrentLocationMenuItem(view, 0);
		assertTrue(asked.toString(), asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	/**
	 * The home row's "use current location", then the given item of its menu.
	 */
	public static void useCurrentLocationMenuItem(LocationSearchView view, int item) {
		RecyclerView list = view.findViewById(R.id.suggestion_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The button sits in the home row at adapter position 0; its click opens a dialog holding
		// the menu.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.use_current_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// performItemClick gets a row view built by the adapter, with the item index as both
		// position and id.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aHomeFoundByTheDeviceLeavesTheListAndTheOldHomeComesBack() {
		// London is made the home before the organizer opens, so London is the old home expected
		// to come back.
		myManager.selectHomeLocation(LocationInfoCollection.geti().get(LONDON));
		myManager.apply();
		// Permissions are granted and location is on, so the icon click goes straight to a
		// location request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationSearchView view = openOrganizer();
		// the home row's icon asks for the device's place once; it is in Paris
		view.iconClicked.dispatch(view.getItems().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		((AbstractGeoLocationMonitor) myManager.getGeoLocationMonitor()).locationInfoKnown(48.85, 2.35, LocationInfoCollection.geti().get(PARIS));
		// Runs what the fix given just above (48.85, 2.35, resolved to Paris) set off, before the
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = titles(view);
		assertEquals(PARIS, myManager.getFixedHomeId());
		// Paris heads the list as home and is not repeated, while London stays among the rest.
		assertTrue(titles.toString(), titles.get(0).endsWith("Paris") && !titles.subList(1, titles.size()).contains("Paris") && titles.contains("London"));
	}

	@Test
	public void noFixWithinTheRequestsTimeShowsNoNetworkError() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationSearchView view = openOrganizer();
		view.iconClicked.dispatch(view.getItems().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The home row shows progress while the request runs.
		assertTrue(view.getItems().get(0).inProgress);
		// No fix is delivered, so the request has to end by its own time limit, within the 30000
		// given.
		runClockUntil(30000, "the request did not end", () -> !view.getItems().get(0).inProgress);
		// The ended request shows no toast, so no network error message.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void swipedRecentLeavesTheRecents() {
		LocationSearchView view = openOrganizer();
		int paris = titles(view).indexOf("Paris");
		// Recent rows can be removed; the home row at position 0 cannot.
		assertTrue(view.getItems().get(paris).removable);
		assertFalse(view.getItems().get(0).removable);
		// Dispatches the swipe with the item's position.
		view.itemRemoved.dispatch(paris);
		assertFalse(myManager.hasRecent(PARIS));
		// Two of the three recents remain.
		assertEquals(2, myManager.getRecentLocations().size());
	}
}
