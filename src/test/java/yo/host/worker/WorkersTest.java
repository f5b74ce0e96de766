/*
 * Tests two background workers by building each with TestListenableWorkerBuilder, starting it and
 * waiting for its future. The cache purge worker must delete a file older than its limit and keep
 * a new one. The showcase worker must store the server's groups both in memory and in the
 * database. It must ask for a retry when the server keeps failing.
 */
package yo.host.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import rs.lib.RsSystemContext;
import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.weather.cache.WeatherCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
	private Context myContext;

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		myContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * startWork returns a future, and runUntil polls until it is done, so get() returns without
	 * blocking.
	 */
	private static ListenableWorker.Result run(ListenableWorker worker) throws Exception {
		ListenableFuture<ListenableWorker.Result> future = worker.startWork();
		ModelTestSupport.runUntil("worker not finished", future::isDone);
		return future.get();
	}

	@Test
	public void cachePurgeRemovesOnlyExpiredFiles() throws Exception {
		// the context the app's system context keeps (the first test's, in one test process)
		File dir = WeatherCache.getCacheDir(RsSystemContext.getInstance().getContext());
		dir.mkdirs();
		File old = new File(dir, "old.json"), fresh = new File(dir, "fresh.json");
		for (File f : new File[]{old, fresh}) {
			try (FileWriter w = new FileWriter(f)) {
				w.write("{}");
			}
		}
		// The old file's time is set 8 days back (8 × 24 × 3,600,000 ms = 691,200,000 ms), while
		// the fresh file keeps the current time. Only the old file should be purged.
		old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600000L);
		ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(myContext, WeatherCachePurgeWorker.class).build());
		assertEquals(ListenableWorker.Result.success(), result);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void showcaseWorkerStoresTheServersGroups() throws Exception {
		ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(myContext, CheckShowcaseVersionWorker.class).build());
		assertEquals(ListenableWorker.Result.success(), result);
		ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
		assertTrue(showcase.groups.size() > 0);
		// The group count in the showcase's header matches the number of groups actually stored.
		assertEquals(showcase.showcase.groupCount, showcase.groups.size());
		// Reading back from the database and comparing counts shows that the groups were written
		// there, not only kept in memory.
		YoRepository.geti().getShowcaseRepository().readFromDatabase();
		assertEquals("stored in the database", showcase.groups.size(), YoRepository.geti().getShowcaseRepository().getShowcase().groups.size());
	}

	@Test
	public void aShowcaseCheckTheServerFailsIsRetried() throws Exception {
		// failNext(10) makes the next ten requests fail, so the check cannot reach the server.
		StandInServer.failNext(10);
		ListenableWorker.Result result = run(TestListenableWorkerBuilder.from(myContext, CheckShowcaseVersionWorker.class).build());
		// The failure count is reset right after the run, so leftover failures do not reach later
		// tests.
		StandInServer.failNext(0);
		assertEquals(ListenableWorker.Result.retry(), result);
	}
}
