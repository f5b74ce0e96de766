package yo.lib.model.location.database;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread for disk and database work, so writes happen in order.
 */
public class IOExecutor {
	private static IOExecutor ourInstance;

	public static synchronized IOExecutor geti() {
		if (ourInstance == null) {
			ourInstance = new IOExecutor();
		}
		return ourInstance;
	}

	private final ExecutorService myExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "IOExecutor");
		t.setDaemon(true);
		return t;
	});

	public Executor getExecutor() {
		return myExecutor;
	}
}
