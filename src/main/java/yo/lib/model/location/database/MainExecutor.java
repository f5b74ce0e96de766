/*
 * Executor that posts each command to a Handler on the main looper, so commands run later on the
 * main thread in posting order. Companion.geti() lazily creates one shared instance under the
 * Companion's lock.
 */
package yo.lib.model.location.database;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs work on the main thread (for listeners of futures).
 */
public class MainExecutor implements Executor {
	public static final Companion Companion = new Companion();

	private final Handler myHandler = new Handler(Looper.getMainLooper());

	@Override
	public void execute(Runnable command) {
		myHandler.post(command);
	}

	public static final class Companion {
		private MainExecutor myInstance;

		public synchronized MainExecutor geti() {
			if (myInstance == null) {
				myInstance = new MainExecutor();
			}
			return myInstance;
		}
	}
}
