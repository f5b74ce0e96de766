/*
 * Runs LandscapeImportTask on content served through Robolectric's content resolver and checks
 * where the result ends up. runImport registers the bytes for a uri, starts the task and polls it
 * while idling the main looper. The tests then read the task's error and uri, the imported folder
 * from LandscapeFiles, and the list ImportedLandscapeRepository builds.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.thread.MainThreadController;
import yo.host.ui.landscape.repository.ImportedLandscapeRepository;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandscapeImportTest {
	private Context myContext;

	@Before
	public void setUp() {
		myContext = RuntimeEnvironment.getApplication();
		// Built over the main looper's handler, so that posts made through it reach the looper
		// that runImport idles.
		new MainThreadController(new Handler(Looper.getMainLooper()));
	}

	/**
	 * A minimal landscape archive: one landscape.ywlj entry holding version 2 JSON and nothing
	 * else.
	 */
	static byte[] landscapeZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write("{\"version\":2}".getBytes("UTF-8"));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private LandscapeImportTask runImport(Uri uri, byte[] content) throws InterruptedException {
		// Any open of this uri through the resolver now reads these bytes.
		shadowOf(myContext.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		LandscapeImportTask task = new LandscapeImportTask(myContext, uri);
		task.start();
		// At most 200 rounds of 10 ms, about two seconds; each round also runs what the task
		// posted to the main thread.
		for (int i = 0; i < 200 && !task.isFinished(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(task.isFinished());
		return task;
	}

	@Test
	public void importedLandscapeIsListedUnderRecent() throws Exception {
		LandscapeImportTask task = runImport(Uri.parse("content://docs/landscape/42"), landscapeZip());
		assertNull(task.getError());
		File file = new File(task.getLandscapeUri().getPath());
		// The imported copy is stored in a folder named "imported".
		assertTrue(file.getParent().endsWith("imported"));

		List<LandscapeItem> recent = new ImportedLandscapeRepository(myContext).loadLandscapes();
		assertEquals(1, recent.size());
		assertEquals("recent", recent.get(0).groupId);
		// Listed under the "recent" group, with a file url built from the copy's absolute path.
		assertEquals("file://" + file.getAbsolutePath(), recent.get(0).url);
	}

	@Test
	public void twoLandscapesOfOneNameThatAFileCantHoldAreBothKept() throws Exception {
		for (String folder : new String[] {"a", "b"}) {
			// The same file name in two folders, so the two imports share a name.
			File source = new File(new File(myContext.getCacheDir(), folder), "Lake #1.yla");
			source.getParentFile().mkdirs();
			Files.write(source.toPath(), landscapeZip());
			assertNull(runImport(Uri.fromFile(source), landscapeZip()).getError());
		}
		File dir = new File(new LandscapeFiles(myContext).getPath(LandscapeFiles.DIR_IMPORTED));
		// Two files, so the second import did not overwrite the first.
		assertEquals(2, LandscapeFiles.listFiles(dir).size());
	}

	@Test
	public void contentWithoutManifestIsRejectedAndNotKept() throws Exception {
		// Bytes that are not a zip, so there is no landscape.ywlj manifest to read.
		LandscapeImportTask task = runImport(Uri.parse("content://docs/other/7"), "not a zip".getBytes());
		assertNotNull(task.getError());
		File dir = new File(new LandscapeFiles(myContext).getPath(LandscapeFiles.DIR_IMPORTED));
		// The failed import leaves nothing in the imported folder.
		assertTrue(LandscapeFiles.listFiles(dir).isEmpty());
	}
}
