/*
 * Checks that a scheduled purge waits for running file tasks, and that a file task created while
 * the purge runs waits for the purge to end. The manager is a singleton. The main looper is idled
 * after each step so posted work runs before the next assertion.
 */
package rs.lib.file;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.task.FileTask;
import rs.lib.task.Task;
import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilePurgeManagerTest {

	/** Runs until done() is called. */
	private static class OpenTask extends Task {
		@Override
		protected void doStart() {
		}
	}

	@Test
	public void purgeWaitsForRunningFileTasksAndHoldsWaitForPurge() {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		FilePurgeManager manager = FilePurgeManager.getInstance();

		OpenTask fileTask = new OpenTask();
		fileTask.start();
		manager.add(fileTask);
		ShadowLooper.idleMainLooper();

		OpenTask purge = new OpenTask();
		manager.schedule(purge);
		ShadowLooper.idleMainLooper();
		// fileTask is still running, so the purge has not started.
		assertFalse(purge.isStarted());

		fileTask.done();
		ShadowLooper.idleMainLooper();
		// The only running file task has ended, so the purge starts.
		assertTrue(purge.isRunning());

		// a file task asked for while the purge runs waits for its end
		FileTask hold = manager.createTask();
		hold.start();
		assertFalse(hold.isFinished());
		purge.done();
		ShadowLooper.idleMainLooper();
		// Ending the purge lets the held task finish with success.
		assertTrue(hold.isSuccess());

		// a later batch of file tasks ends with no purge pending
		OpenTask later = new OpenTask();
		later.start();
		manager.add(later);
		ShadowLooper.idleMainLooper();
		later.done();
		ShadowLooper.idleMainLooper();
		// The purge task keeps its success state after the later file task ends.
		assertTrue(purge.isSuccess());
	}
}
