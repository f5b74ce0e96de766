package rs.lib;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The process's system services: the application Context (from {@link RsSystemContext}) and an
 * executor that runs jobs on the main thread.
 */
public class RsSystem {
	private static RsSystem instance;

	public final MainExecutor mainExecutor = new MainExecutor();

	public static synchronized RsSystem getInstance() {
		if (instance == null) {
			instance = new RsSystem();
		}
		return instance;
	}

	public Context getContext() {
		return RsSystemContext.getInstance().getContext();
	}

	/**
	 * Jobs run on the main looper in the order they were submitted; a job submitted on the main
	 * thread runs after the current one.
	 */
	public static class MainExecutor extends AbstractExecutorService {
		private final Handler myHandler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable command) {
			myHandler.post(command);
		}

		@Override
		public void shutdown() {
		}

		@Override
		public List<Runnable> shutdownNow() {
			return java.util.Collections.emptyList();
		}

		@Override
		public boolean isShutdown() {
			return false;
		}

		@Override
		public boolean isTerminated() {
			return false;
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) {
			return false;
		}
	}
}
