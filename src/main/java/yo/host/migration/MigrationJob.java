package yo.host.migration;

import rs.lib.Logger;
import rs.lib.event.Event;

import yo.host.model.options.AppPreferences;
import yo.host.storage.StorageMigrationTask;

/**
 * Moves the user's landscapes into the granted storage folder in the background; once every file
 * is moved the migration guide is not offered again.
 */
public class MigrationJob {
	public static final String KEY_MOVED = "landscape_moved_to_storage";

	private StorageMigrationTask myTask;

	public void start() {
		myTask = new StorageMigrationTask();
		myTask.onFinishSignal.addOnce(this::onTaskFinish);
		myTask.start();
	}

	private void onTaskFinish(Event event) {
		if (myTask.isSuccess()) {
			AppPreferences.setBoolean(KEY_MOVED, true);
			Logger.verbose = true;
		} else {
			Logger.logWithTag("MigrationJob", "migration failed: " + myTask.getError());
		}
		myTask = null;
	}
}
