/*
 * Builds landscape archives on disk and checks what UserLandscapeRepository and
 * ImportedLandscapeRepository list from their folders. It then checks that the showcase repository
 * lists its stored content while server requests fail.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.task.Task;
import stubs.server.StandInServer;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.repository.YoRepository;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoriesTest {

	/**
	 * Writes an archive whose manifest carries the name, then sets its modification time so the
	 * test can set the order. Hill at 2000000 is expected before Beach at 1000000.
	 */
	static File writeLandscape(File dir, String fileName, String name, long modified) throws IOException {
		dir.mkdirs();
		File file = new File(dir, fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			// The name goes into the JSON as it is, so callers pass plain names without quotes.
			zip.write(("{\"version\":2,\"name\":\"" + name + "\"}").getBytes("UTF-8"));
			zip.closeEntry();
		}
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void userAndImportedLandscapesAreListedFromTheirFolders() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LandscapeFiles files = new LandscapeFiles(context);
		File my = new File(files.getDirPath(LandscapeFiles.DIR_MY));
		File beach = writeLandscape(my, "Beach.yla", "Beach", 1000000L);
		writeLandscape(my, "Hill.yla", "Hill", 2000000L);
		// A .yla file that is not a zip, expected to be left out of the list.
		try (FileOutputStream out = new FileOutputStream(new File(my, "Broken.yla"))) {
			out.write("not a zip".getBytes());
		}
		// Written to the imported folder, so only the imported repository lists it.
		writeLandscape(new File(files.getDirPath(LandscapeFiles.DIR_IMPORTED)), "Town.yla", "Town", 3000000L);

		UserLandscapeRepository user = new UserLandscapeRepository(context);
		LandscapeSelection selection = new LandscapeSelection();
		selection.landscapeId = "file://" + beach.getAbsolutePath();
		// Set before loadItems, which marks the item whose url matches the selection's id.
		user.setSelectedLandscape(selection);
		List<LandscapeItem> items = user.loadItems();
		// Runs anything the load posted to the main thread before the items are checked.
		ShadowLooper.idleMainLooper();

		// the newest first, the broken file left out
		assertEquals(2, items.size());
		assertEquals("Hill", items.get(0).title);
		LandscapeItem item = items.get(1);
		assertEquals("Beach", item.title);
		assertTrue(item.selected && item.editable && item.deletable);
		assertFalse(items.get(0).selected);
		assertEquals("file://" + beach.getAbsolutePath(), item.url);
		// getItem returns the very instance from the list, found by the url used as id.
		assertSame(item, user.getItem(selection.landscapeId));

		// imported ones are listed once: the storage folder is not granted, so it adds none
		List<LandscapeItem> imported = new ImportedLandscapeRepository(context).loadLandscapes();
		assertEquals(1, imported.size());
		assertEquals("Town", imported.get(0).title);
		assertEquals("recent", imported.get(0).groupId);
		assertTrue(imported.get(0).shown);
	}

	@Test
	public void theStoredShowcaseIsListedWhenTheServerFails() throws Exception {
		ModelTestSupport.setUp();
		// A first update, made while the server works, stores the showcase locally.
		Task check = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
		check.start();
		ModelTestSupport.runUntilFinished(check);
		// The next requests are made to fail, so loadMore can succeed only from the stored copy.
		StandInServer.failNext(10);
		ShowcaseViewItemRepository showcase = new ShowcaseViewItemRepository();
		showcase.loadMore(0);
		// The wait ends when the live data's value reports success; failNext(0) is set only after
		// that.
		ModelTestSupport.runUntil("the stored showcase is not listed", () -> showcase.getResultLiveData().getValue().isSuccess());
		StandInServer.failNext(0);
	}
}
