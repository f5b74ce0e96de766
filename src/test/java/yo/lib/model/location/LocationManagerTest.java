/*
 * Checks LocationManager's recent list, its home location and its change events. Four server
 * locations are put into LocationInfoCollection before the manager is made. Recents keep favorites
 * first and the newest after them, and the home id never appears among them. The home resolves to
 * the fixed home until geo-location is enabled with a monitor. After that the geo-location id is
 * used, and apply gathers the changes into one LocationManagerDelta.
 */
package yo.lib.model.location;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.geo.IGeoLocationMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	/**
	 * GeoNames ids with the "gn:" prefix. stripGn removes the prefix to form the server request.
	 */
	private static final String LONDON = "gn:2643743", PARIS = "gn:2988507", BERLIN = "gn:2950159", MADRID = "gn:3117735";
	private LocationManager myManager;

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		for (String id : Arrays.asList(LONDON, PARIS, BERLIN, MADRID)) {
			ModelTestSupport.putLocation(LocationUtil.stripGn(id));
		}
		myManager = new LocationManager();
	}

	@Test
	public void recentsKeepFavoritesFirstAndNewestAfterThem() {
		// Each selection adds to recents, newest first.
		myManager.selectLocation(LONDON);
		myManager.selectLocation(PARIS);
		assertEquals(Arrays.asList(PARIS, LONDON), myManager.getRecentLocations());

		myManager.setFavoriteLocation(LONDON, true);
		// A favorite moves ahead of every non-favorite.
		assertEquals(Arrays.asList(LONDON, PARIS), myManager.getRecentLocations());
		myManager.selectLocation(BERLIN);
		myManager.selectLocation(PARIS);
		// Selecting PARIS again moves it in front of BERLIN, but not ahead of the favorite LONDON.
		assertEquals(Arrays.asList(LONDON, PARIS, BERLIN), myManager.getRecentLocations());

		myManager.removeRecent(PARIS);
		assertEquals(Arrays.asList(LONDON, BERLIN), myManager.getRecentLocations());
	}

	@Test
	public void homeStaysOutOfRecentsAndFollowsFixedThenGeoLocation() {
		myManager.selectLocation(LONDON);
		myManager.selectLocation(PARIS);
		List<Object> deltas = new ArrayList<>();
		// Collects the data of each change event, expected to be a LocationManagerDelta.
		myManager.onChange.add(e -> deltas.add(((DataEvent) e).data));

		myManager.setFixedHomeId(PARIS);
		// The fixed home is taken out of recents.
		assertEquals(Arrays.asList(LONDON), myManager.getRecentLocations());
		myManager.setFixedHomeId(BERLIN);
		// When BERLIN becomes home, PARIS returns to recents at the front.
		assertEquals("the old home goes back to recents", Arrays.asList(PARIS, LONDON), myManager.getRecentLocations());

		myManager.selectLocation(Location.ID_HOME, true);
		// Selecting the home id never adds it to recents.
		assertFalse(myManager.hasRecent(Location.ID_HOME));
		assertEquals(Location.ID_HOME, myManager.getSelectedId());
		assertEquals(BERLIN, myManager.resolveHomeId());

		myManager.getGeoLocationInfo().setLocationId(MADRID);
		// A geo-location id alone does not change the home while geo-location is off.
		assertEquals("geo-location is off", BERLIN, myManager.resolveHomeId());
		Monitor monitor = new Monitor();
		myManager.setGeoLocationMonitor(monitor);
		myManager.setGeoLocationEnabled(true);
		assertEquals(MADRID, myManager.resolveHomeId());
		// Enabling geo-location with the monitor set asks it to watch exactly once.
		assertEquals(1, monitor.watching);

		// apply reports pending changes. The event reaches the listener only after the main looper
		// runs, and then as a single delta with both home and selection marked.
		assertTrue(myManager.apply());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, deltas.size());
		LocationManagerDelta delta = (LocationManagerDelta) deltas.get(0);
		assertTrue(delta.home);
		assertTrue(delta.selection);
	}

	/**
	 * A device position watcher that only counts the watch requests.
	 */
	private static class Monitor implements IGeoLocationMonitor {
		/**
		 * A signal that is never dispatched, so no geo-location change arrives by itself.
		 */
		final Signal<Event> signal = new Signal<>();
		int watching;

		public void dispose() {
		}

		public Signal getLastGeoLocationChangeSignal() {
			return signal;
		}

		public ArrayList<String> getVisitedLocationIds() {
			// A new empty list on each call.
			return new ArrayList<>();
		}

		public void requestWatching() {
			// watching goes up on each request and down on each release, so it counts the watches
			// still open.
			watching++;
		}

		public void releaseWatching() {
			watching--;
		}
	}
}
