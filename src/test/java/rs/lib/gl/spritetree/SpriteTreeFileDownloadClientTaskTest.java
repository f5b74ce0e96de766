/*
 * Serves an in-memory zip from a local HTTP server and runs three download tasks for the same tree
 * and version into one folder. It checks that the file is requested once and that the zip's
 * entries are stored under the tree's versioned name. It also checks that a file from an older
 * version is removed.
 */
package rs.lib.gl.spritetree;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static rs.lib.json.JsonDownloadTaskTest.runUntilFinished;

@RunWith(RobolectricTestRunner.class)
public class SpriteTreeFileDownloadClientTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zipIsDownloadedUnpackedAndOldVersionsPurged() throws Exception {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Writes two entries, each holding its own name as its content.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] {"a.png", "a.bin"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port on loopback. requests counts the hits on the zip
		// path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tree_3.zip", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, zip.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip.toByteArray());
			}
		});
		server.start();
		try {
			File dir = folder.getRoot();
			// A file from an older version is left in the folder, and the download is expected to
			// remove it.
			new File(dir, "tree_2.png").createNewFile();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tree_3.zip";
			SpriteTreeFileDownloadClientTask task = new SpriteTreeFileDownloadClientTask("tree", 3, url, dir);
			// two more loads of the same file at once share its download, even when one is cancelled
			SpriteTreeFileDownloadClientTask second = new SpriteTreeFileDownloadClientTask("tree", 3, url, dir);
			SpriteTreeFileDownloadClientTask cancelled = new SpriteTreeFileDownloadClientTask("tree", 3, url, dir);
			task.start();
			second.start();
			cancelled.start();
			// This task is cancelled right after it starts, yet the other two must still complete.
			cancelled.cancel();
			runUntilFinished(task);
			runUntilFinished(second);

			assertNull(task.getError());
			assertNull(second.getError());
			// A single request served all three tasks.
			assertEquals(1, requests.get());
			String[] names = dir.list();
			Arrays.sort(names);
			// The entries a.png and a.bin are stored as tree_3.png and tree_3.bin, and tree_2.png
			// is gone.
			assertArrayEquals(new String[] {"tree_3.bin", "tree_3.png"}, names);
		}
		finally {
			// The server is stopped in finally so a failing assertion does not leave it running.
			server.stop(0);
		}
	}
}
