/*
 * Checks the host application at start and what it keeps across a restart. At start it checks the
 * shared HostApp and Host models, a free licence with its limits, the weather cache work, and
 * purchases through the test billing hook. For the restart, preferences, options and locations are
 * written first. A new HostApp is then attached to the same base context and created, and must
 * read them back from storage.
 */
package yo.host;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import yo.host.billing.BillingService;
import yo.host.model.LicenseManager;
import yo.host.model.options.AppOptions;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.SkyEraserOptions;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HostAppTest {

	/**
	 * Clears the test purchase flags after each test, so a full version set by one test does not
	 * carry into the next.
	 */
	@After
	public void resetBilling() {
		BillingService.setPurchasedForTest(false, false);
	}

	@Test
	public void applicationStartsTheHostWithAFreeLicence() throws Exception {
		HostApp app = HostApp.geti();
		// Under Robolectric, the application object is this HostApp, so geti returns it.
		assertSame(RuntimeEnvironment.getApplication(), app);
		assertTrue(app.isModelLoaded());
		assertSame(app.getModel(), Host.geti().getModel());
		LicenseManager licence = app.getModel().getLicenseManager();
		assertTrue(licence.isFree());
		assertFalse(licence.isTrial());
		// The free licence limits the forecast to FREE_FORECAST_DAYS.
		assertEquals(LicenseManager.FREE_FORECAST_DAYS, licence.getLimitedDaysCount());
		assertTrue(app.getModel().getExitAdSettings().isEnabled());
		assertEquals(15, app.getSettings().getLong("job_controller_update_interval_minutes"));
		// get() waits on the future; a non-empty list means unique work named weather_cache was
		// enqueued at start.
		assertFalse(androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_cache").get().isEmpty());
		boolean[] ran = {false};
		// runWhenReady takes a Kotlin function returning Unit. With the model already loaded, the
		// block has run by the time the call returns.
		app.runWhenReady(() -> { ran[0] = true; return kotlin.Unit.INSTANCE; });
		assertTrue(ran[0]);
	}

	@Test
	public void onlyTheStoreOpensTheFullVersion() {
		LicenseManager licence = HostApp.geti().getModel().getLicenseManager();
		int[] changes = {0};
		licence.onChange.add(e -> changes[0]++);
		// A reward leaves the licence free; only the purchase flag lifts it.
		licence.applyReward();
		assertTrue(licence.isFree());
		BillingService.setPurchasedForTest(true, false);
		assertFalse(licence.isFree());
		assertTrue(licence.isFullVersion());
		// The full version reports -1 days instead of the free limit.
		assertEquals(-1, licence.getLimitedDaysCount());
		// The listener counted two changes, across the reward and the purchase.
		assertEquals(2, changes[0]);
	}

	@Test
	public void optionsSurviveARestart() throws Exception {
		AppPreferences.setLaunchCount(7);
		AppPreferences.setParallaxEffect(false);
		DebugOptions.setServerUrl("http://127.0.0.1:8080");
		AppOptions.addRecentLandscape("a");
		AppOptions.addRecentLandscape("b");
		// Adding "a" again does not add a second entry; after the restart the list reads "a", "b".
		AppOptions.addRecentLandscape("a");
		android.os.Bundle params = new android.os.Bundle();
		params.putFloat("brush", 0.5f);
		params.putString("mode", "erase");
		new SkyEraserOptions().save(params);
		// The client id and base time are read before the restart, to check they are kept rather
		// than made anew.
		String cid = AppPreferences.getCid();
		long baseTime = AppPreferences.getBaseTime();

		// attachBaseContext is protected, so it is called by reflection to attach the new instance
		// to the running application's base context. onCreate then runs as at a process start.
		HostApp restarted = new HostApp();
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, restarted, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, base));
		restarted.onCreate();

		assertSame(restarted, HostApp.geti());
		assertEquals(7, AppOptions.getLaunchCount());
		assertFalse(AppPreferences.isParallaxEnabled());
		// The stored URL comes back with a trailing slash.
		assertEquals("http://127.0.0.1:8080/", yo.lib.model.server.YoServer.geti().getServerUrl());
		assertEquals(java.util.List.of("a", "b"), AppOptions.getRecentLandscapes());
		android.os.Bundle loaded = new SkyEraserOptions().load();
		assertNotNull(loaded);
		assertEquals(0.5f, loaded.getFloat("brush"), 0);
		assertEquals("erase", loaded.getString("mode"));
		assertEquals(cid, AppPreferences.getCid());
		assertEquals(baseTime, AppPreferences.getBaseTime());
		assertTrue(restarted.getModel().getLicenseManager().isFree());
	}

	@Test
	public void locationsSurviveARestart() throws Exception {
		ModelTestSupport.setUp();
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		List<String> ids = new ArrayList<>();
		for (String id : new String[] {"2643743", "2988507", "2950159"}) {
			// as a pick in the organizer downloads a place
			LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
			task.start();
			ModelTestSupport.runUntilFinished(task);
			ids.add(task.getInfo().getId());
		}
		String london = ids.get(0), paris = ids.get(1), berlin = ids.get(2);
		manager.selectLocation(london);
		// Paris is selected last, which gives the recent order London, then Paris.
		manager.selectLocation(paris);
		manager.setFavoriteLocation(london, true);
		manager.selectHomeLocation(LocationInfoCollection.geti().get(berlin));
		manager.apply();
		LocationInfo parisInfo = LocationInfoCollection.geti().get(paris);
		parisInfo.setProviderId("current", "metar");
		parisInfo.apply();
		// Waits until the options database holds the new provider, so the restart can only find it
		// in storage.
		ModelTestSupport.runUntil("the provider was not saved", () -> "metar".equals(OptionsDatabase.geti().locationDao().get(paris).locationInfo.getProviderId("current")));

		for (String id : ids) {
			// Removing the infos from the shared collection makes the restart load them back from
			// the database rather than find them in memory.
			LocationInfoCollection.geti().remove(id);
		}
		HostApp restarted = new HostApp();
		ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, restarted, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		restarted.onCreate();

		LocationManager restored = restarted.getModel().getLocationManager();
		assertEquals(List.of(london, paris), restored.getRecentLocations());
		assertTrue(restored.isFavorite(london));
		assertFalse(restored.isFavorite(paris));
		// After the restart the selection is the generic home id, which resolves to Berlin.
		assertEquals(Location.ID_HOME, restored.getSelectedId());
		assertEquals(berlin, restored.resolveHomeId());
		assertEquals("metar", LocationInfoCollection.geti().get(paris).getProviderId("current"));
		LocationInfo restoredParis = LocationInfoCollection.geti().get(paris);
		// A change made after the restart still reaches the database row, so the restored info is
		// still tied to storage.
		restoredParis.setLandscapeId(LandscapeRepository.DEFAULT_LANDSCAPE_ID);
		restoredParis.apply();
		ModelTestSupport.runUntil("the landscape was not saved", () -> LandscapeRepository.DEFAULT_LANDSCAPE_ID.equals(OptionsDatabase.geti().locationDao().get(paris).locationInfo.getLandscapeId()));
	}
}
