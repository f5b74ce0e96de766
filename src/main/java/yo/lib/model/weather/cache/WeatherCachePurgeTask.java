package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import rs.lib.Logger;
import rs.lib.RsSystemContext;

import yo.lib.model.location.database.IOExecutorTask;

/**
 * Looks for old cache files
 */
public class WeatherCachePurgeTask extends IOExecutorTask {
    private final static String LOG_TAG = "WeatherCachePurgeTask";
    private Context myContext = RsSystemContext.getInstance().getContext();

    @Override
    protected void doRun() {
        Logger.logFormattedIfDebug(LOG_TAG, "doRun");
        File dir = WeatherCache.getCacheDir(myContext);
		if (!dir.exists()) return;
        // Only files ending in ".json" are considered.
        File[] files = dir.listFiles(pathname -> pathname.getName().endsWith(".json"));
        Logger.logFormatted(LOG_TAG, "run: %d files found", files.length);

		// an hour in debug builds, a week otherwise
		long maxOldAge = Logger.debugBuild ? 3600000L : 604800000L;

		// A file counts as old when its modification time is older than maxOldAge.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (System.currentTimeMillis() - file.lastModified() > maxOldAge) {
			    Logger.logFormatted(LOG_TAG, "run: removing %s", file.getName());
			    file.delete();
            }
        }
    }
}
