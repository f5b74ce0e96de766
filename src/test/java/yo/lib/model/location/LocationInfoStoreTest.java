package yo.lib.model.location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.ModelTestSupport;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoStoreTest {
	private LocationManager myManager;

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		myManager = new LocationManager();
	}

	/**
	 * Runs a download task to its end on the main looper and asserts that it succeeded, so each
	 * test gets a finished task.
	 */
	private LocationInfoDownloadTask download(String id) {
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
		request.clientItem = "test";
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, myManager);
		task.start();
		ModelTestSupport.runUntilFinished(task);
		assertTrue("" + task.getError(), task.isSuccess());
		return task;
	}

	@Test
	public void districtAndItsCityAreMergedIntoTheCollectionAndSavedWithRoom() {
		// The request uses the bare number, and the info id comes back with the "gn:" prefix.
		LocationInfo district = download("5110302").getInfo();
		assertEquals("gn:5110302", district.getId());
		assertTrue(district.getServerInfo().isDistrict());
		// The district's answer also carries its city, found through getCityId.
		LocationInfo city = LocationInfoCollection.geti().get(district.getServerInfo().getCityId());
		assertNotNull("the city came with the district", city);
		// A district's title is its city's name.
		assertEquals(city.getName(), district.formatTitle());
		assertTrue(district.isUsa());
		LocationDao dao = OptionsDatabase.geti().locationDao();
		assertEquals("Brooklyn", dao.get("gn:5110302").locationInfo.getName());
		assertNotNull(dao.get(city.getId()));

		// Set locally, before a second download of the same location.
		district.setLandscapeId("landscape-1");
		// The second answer is merged into the existing object. The locally set landscape id
		// survives the merge and is saved.
		assertSame("a second answer is merged into the same info", district, download("gn:5110302").getInfo());
		assertEquals("landscape-1", dao.get("gn:5110302").locationInfo.getLandscapeId());

		// The district is removed by its bare number and the city by its full id.
		LocationInfoCollection.geti().remove("5110302");
		LocationInfoCollection.geti().remove(city.getId());
		new LocationRepository().readFromDatabase();
		LocationInfo restored = LocationInfoCollection.geti().get("gn:5110302");
		assertEquals("landscape-1", restored.getLandscapeId());
		// The restored entry has the district's latitude to within 1e-6.
		assertEquals(district.getEarthPosition().getLatitude(), restored.getEarthPosition().getLatitude(), 1e-6);
	}
}
