/*
 * Loads a cached weather entity from a JSON file as a composite task with two steps. A disk load
 * runs on the IO executor, and when it returns JSON its finish handler adds a parse task that
 * builds the entity. A missing file is skipped, so no parse task is added and getEntity stays
 * null. The path either comes from the caller or is built from a weather request.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.Logger;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.task.CompositeTask;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.WeatherRequest;

public class WeatherCacheFileLoadTask extends CompositeTask {
	private WeatherCacheEntity myEntity;
	private final String myPath;

	public WeatherCacheFileLoadTask(WeatherRequest weatherRequest) {
		// The file name is built from the location id, request id and resolved server provider id,
		// inside WeatherCache's cache directory.
		this(buildFilePath(weatherRequest));
	}


    public WeatherCacheFileLoadTask(String path) {
    	myPath = path;
        File file = new File(path);
        JsonDiskLoadTask loadTask = new JsonDiskLoadTask(file);
        loadTask.setSkipIfMissing(true);
        loadTask.setExecutor(IOExecutor.geti().getExecutor());
    	// Runs once the disk load has finished; null JSON, as from a skipped missing file, stops
    	// here.
    	loadTask.onFinishSignal.add(e->{
    		JSONObject json = loadTask.getJson();
			if (json == null) return;
    		IOExecutorTask parseJsonTask = new IOExecutorTask() {
				@Override
				protected void doRun() {
					WeatherCacheEntity entity = new WeatherCacheEntity();
					entity.readJson(json);
					// Set only after readJson has returned, so getEntity returns either null or a
					// fully read entity.
					myEntity = entity;
				}
    		};
    		
    		Logger.logDebug("WeatherCacheFileLoadTask.loadTask.onFinishSignal(), myPath="+myPath);
    		// Appended to this composite task from the finish handler, after the load task has
    		// already been added.
    		add(parseJsonTask);
    	});
    	add(loadTask);
	}

	private static String buildFilePath(WeatherRequest weatherRequest) {
    	String fileName = WeatherCache.createCacheFileName(weatherRequest.getLocationId(), weatherRequest.getRequestId(), weatherRequest.resolveServerProviderId());
		Context context = RsSystemContext.getInstance().getContext();
		File dir = WeatherCache.getCacheDir(context);
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * Returns loaded entity or null in case of no file
	 */
	public WeatherCacheEntity getEntity() {
		return myEntity;
	}
	


	public String getPath() {
		return myPath;
	}
}
