/*
 * Checks when the move of landscapes to storage is offered. It is offered when a landscape file is
 * in the user's own landscape folder. A stored storage time less than a day old holds the offer
 * back, and one 25 hours old allows it again.
 */
package yo.activity.guide;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import rs.lib.time.TimeUtils;
import yo.host.model.options.AppPreferences;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationGuideTest {
	@Test
	public void theMoveToStorageIsOfferedAtMostOnceADay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File mine = new File(new LandscapeFiles(app).getDirPath(LandscapeFiles.DIR_MY), "Beach.yla");
		// Writing two bytes creates the file on disk, which is all the check needs.
		Files.write(mine.toPath(), new byte[] {'P', 'K'});
		assertTrue(MigrationGuide.isMigrationNeeded(app));

		// One hour ago, which is inside the one-day wait.
		AppPreferences.storage.setTime(TimeUtils.now() - 3600 * 1000L);
		assertFalse(MigrationGuide.isMigrationNeeded(app));
		AppPreferences.storage.setTime(TimeUtils.now() - 25 * 3600 * 1000L);
		assertTrue(MigrationGuide.isMigrationNeeded(app));
	}
}
