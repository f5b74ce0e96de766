/*
 * Moves a user landscape from the app's own folder into a document tree and checks that the place
 * keeps pointing at it. Garden.yla is written into the my folder and TreeDocumentsProvider is
 * registered over a cache folder. At the start the migration offer is declined, and Garden is
 * picked for the current place. The storage time is then put back a day, so a new GuideController
 * offers the move again. Accepting it and returning the tree URI as the picker's result starts the
 * move. Afterwards the old file is gone and the place's landscape id is the document URI.
 */
package yo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import rs.lib.time.TimeUtils;
import stubs.server.StandInServer;
import yo.activity.guide.GuideController;
import yo.activity.guide.MigrationGuide;
import yo.app.R;
import yo.host.HostApp;
import yo.host.config.options.GeneralOptions;
import yo.host.model.options.AppPreferences;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The user's landscapes moved to the storage folder the user grants (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TreeDocumentsProvider.ShadowQuery.class)
public class StorageMigrationTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theMovedLandscapeStaysThePlacesLandscape() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both storage permissions are granted before the start, so the app finds them held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The tutorial is marked done, so the guide shown at the start can be the migration one
		// checked below.
		GeneralOptions.setTutorialComplete(true);
		LandscapeOrganizerTest.writeLandscape(LandscapeFiles.DIR_MY, "Garden", true);
		// The file's path before the move, checked afterwards to be gone.
		File garden = new File(new LandscapeFiles(app).getDirPath(LandscapeFiles.DIR_MY), "Garden.yla");
		Uri tree = TreeDocumentsProvider.register(app);
		// The tree's root folder has to exist on disk, because the provider throws
		// FileNotFoundException for any id that has no file.
		TreeDocumentsProvider.file(app, "root").mkdirs();
		MainFragment fragment = RunApp.start();
		// the start offers the move: Later, and Garden picked for the place shown
		assertTrue(fragment.getGuideController().getCurrentGuide() instanceof MigrationGuide);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the Later choice be handled before the landscape organizer opens.
		shadowOf(Looper.getMainLooper()).idle();
		fragment.openLandscapeOrganizer(null);
		View list = fragment.getView().findViewById(R.id.landscape_organizer_container);
		runClockUntil(30000, "Garden", () -> PhotoLandscapeOrganizerTest.find(list, "Garden") != null);
		PhotoLandscapeOrganizerTest.find(list, "Garden").performClick();
		String locationId = fragment.getAppController().getModel().getLocation().getId();
		// String.valueOf turns a null id into "null" while the pick is not stored yet, so the
		// check fails and the loop keeps polling.
		runClockUntil(30000, "Garden picked", () -> String.valueOf(HostApp.geti().getModel().getLandscapeId(locationId)).endsWith("/my/Garden.yla"));

		// a day on, the offer accepted and the folder picked
		AppPreferences.storage.setTime(TimeUtils.now() - 25 * 3600 * 1000L);
		// A new GuideController runs the start's guide check again without restarting the screen.
		GuideController next = new GuideController(fragment);
		next.start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity main = shadowOf(fragment.getActivity());
		// Answers the activity started for a result with the tree URI, as the system folder picker
		// would.
		main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
		// The landscape_moved_to_storage preference marks the move as finished.
		runClockUntil(30000, "not moved", () -> AppPreferences.getBoolean("landscape_moved_to_storage", false));
		assertFalse(garden.exists());
		assertTrue(TreeDocumentsProvider.file(app, "root/my/Garden.yla").exists());
		// the place shows the moved document, not the deleted file
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root/my/Garden.yla").toString(), HostApp.geti().getModel().getLandscapeId(locationId));
	}
}
