/*
 * Checks that deleting a landscape from the organizer while places still use it gives those places
 * the default landscape and removes its thumbnail. The test writes a photo landscape named Beach
 * into the user's directory, starts the main screen, and selects Beach first for Paris and then
 * for London, waiting for the thumbnail to appear. It then deletes Beach in the organizer, checks
 * the file, the row and the thumbnail are gone, and after going back checks the stage and the
 * stored landscape ids. Paris is shown again last to confirm the default sticks for a place that
 * was not on screen during the delete.
 */
package yo.activity;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.landscape.LandscapeRepository;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * Deleting a landscape in force in the organizer (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeDeleteTest {
	/**
	 * The resolved id the test waits for once Paris is shown; London is recognised only as a
	 * location whose id differs from it.
	 */
	private static final String PARIS = "gn:2988507";

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theLandscapeDeletedGivesEachPlaceThatShowsItTheDefaultOneAndTakesItsThumbnail() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		LandscapeOrganizerTest.writeLandscape(LandscapeFiles.DIR_MY, "Beach", true);
		LandscapeFiles files = new LandscapeFiles(app);
		File beach = new File(files.getDirPath(LandscapeFiles.DIR_MY), "Beach.yla");
		// The thumbnail lives in the thumbnail directory under the landscape file's name plus the
		// thumbnail suffix, so Beach.yla gives Beach.yla followed by the suffix.
		File thumbnail = new File(files.getDirPath(LandscapeFiles.DIR_THUMB), "Beach.yla" + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
		MainFragment fragment = RunApp.start();
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		// Beach for Paris, then for London, shown
		LocationSwitchTest.pick(fragment, "Paris");
		runClockUntil(30000, "Paris", () -> PARIS.equals(fragment.getAppController().getModel().getLocation().getResolvedId()));
		selectBeach(fragment, stage);
		LocationSwitchTest.pick(fragment, "London");
		runClockUntil(30000, "London", () -> !PARIS.equals(fragment.getAppController().getModel().getLocation().getResolvedId()));
		selectBeach(fragment, stage);
		// Waiting for the thumbnail first means the later check that it is gone proves the delete
		// removed it, rather than it never having been made.
		runClockUntil(15000, "no thumbnail", thumbnail::exists);

		fragment.openLandscapeOrganizer(null);
		// Beach is the only landscape this test writes into the user's own directory.
		PhotoLandscapeOrganizerTest.tap(fragment, "Delete");
		runClockUntil(15000, "Beach is not deleted", () -> !beach.exists()
				&& PhotoLandscapeOrganizerTest.find(fragment.getView().findViewById(R.id.landscape_organizer_container), "Beach") == null);
		assertFalse(thumbnail.exists());
		fragment.onBackPressed();
		// After the organizer closes, the stage must switch the shown place, London, from the
		// deleted Beach to the default landscape.
		runClockUntil(30000, "the deleted landscape stays on the stage", () -> LandscapeRepository.DEFAULT_LANDSCAPE_ID.equals(stage.getLandscape().info.getId()));
		assertEquals(LandscapeRepository.DEFAULT_LANDSCAPE_ID, HostApp.geti().getModel().getLandscapeId(fragment.getAppController().getModel().getLocation().getId()));
		// Paris, shown again, has the default one
		assertEquals(LandscapeRepository.DEFAULT_LANDSCAPE_ID, HostApp.geti().getModel().findLandscapeId(PARIS));
		LocationSwitchTest.pick(fragment, "Paris");
		runClockUntil(30000, "Paris", () -> PARIS.equals(fragment.getAppController().getModel().getLocation().getResolvedId()));
		// Idling and then waiting again makes sure no later pass restores the deleted landscape
		// once Paris loads.
		MainMenuTest.idle(20);
		runClockUntil(30000, "Paris keeps the deleted landscape", () -> LandscapeRepository.DEFAULT_LANDSCAPE_ID.equals(stage.getLandscape().info.getId()));
	}

	/**
	 * Opens the organizer, taps Beach and waits until the stage shows the file from the user's
	 * directory, then drains the main looper. Callers must have the wanted location shown before
	 * calling.
	 */
	private static void selectBeach(MainFragment fragment, YoStage stage) {
		fragment.openLandscapeOrganizer(null);
		PhotoLandscapeOrganizerTest.tap(fragment, "Beach");
		runClockUntil(30000, "Beach is not shown", () -> stage.getLandscape() != null && stage.getLandscape().info.getId().endsWith("/my/Beach.yla"));
		// the next tap comes after the closed organizer's removal has run, as a user's tap does
		shadowOf(Looper.getMainLooper()).idle();
	}
}
