/*
 * Checks that deleting a landscape stored in the user's granted shared-storage folder removes it
 * there and removes the thumbnail the organizer made for it. A documents provider is registered
 * and a photo landscape is written into its "my" folder. The test takes the persistable permission
 * on the tree and hands the tree to the app's landscape storage before the app starts. After the
 * organizer lists Garden and its thumbnail exists, Delete is tapped, and the test checks the row,
 * the backing file, the document and the thumbnail are all gone.
 */
package yo.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import rs.lib.Logger;
import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItem;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertFalse;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * Deleting in the organizer a landscape of the shared-storage folder (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TreeDocumentsProvider.ShadowQuery.class)
public class LandscapeStorageDeleteTest {

	@After
	public void stop() {
		// Verbose logging is reset so the setting does not carry over after this test.
		StandInServer.stop();
		Logger.verbose = false;
	}

	@Test
	public void theLandscapeDeletedTakesTheThumbnailTheOrganizerShowsForIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Garden among the user's own landscapes ("my") of the folder the user granted, as the folder picker leaves it
		Uri tree = TreeDocumentsProvider.register(app);
		// The plain file behind the provider's document in the tree's "my" folder; its parent
		// folders are made before writing.
		File garden = TreeDocumentsProvider.file(app, "root/my/Garden.yla");
		garden.getParentFile().mkdirs();
		LandscapeOrganizerTest.writeLandscape(garden, "Garden", true);
		// The permission is taken before the tree is handed to the landscape storage, so the app
		// can both read and write in the folder.
		app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		HostApp.geti().getModel().getLandscapeStorage().setTreeUri(tree);
		// the organizer lists the storage folder in verbose mode only
		Logger.verbose = true;
		MainFragment fragment = RunApp.start();
		fragment.openLandscapeOrganizer(null);
		View list = fragment.getView().findViewById(R.id.landscape_organizer_container);
		runClockUntil(30000, "Garden", () -> PhotoLandscapeOrganizerTest.find(list, "Garden") != null);
		LandscapeItem item = (LandscapeItem) PhotoLandscapeOrganizerTest.find(list, "Garden").getTag();
		// The thumbnail file the organizer's item maps to; the wait below ensures it exists before
		// the delete.
		File thumbnail = new LandscapeFiles(app).getThumbnailFile(item.info);
		runClockUntil(15000, "no thumbnail", thumbnail::exists);

		PhotoLandscapeOrganizerTest.tap(fragment, "Delete");
		runClockUntil(15000, "Garden is not deleted", () -> PhotoLandscapeOrganizerTest.find(list, "Garden") == null);
		assertFalse(garden.exists());
		// The item's id is the document uri, so the document is checked through the provider as
		// well as the backing file.
		assertFalse(DocumentFile.fromSingleUri(app, Uri.parse(item.id)).exists());
		assertFalse("its thumbnail is kept", thumbnail.exists());
	}
}
