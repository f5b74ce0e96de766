/*
 * Supplies the weather cache entity for one request without downloading anything. The constructor
 * takes an entity already held in the in-memory cache, and in that case no work is needed.
 * Otherwise doStart reads the request's cache file as JSON on the IO executor and parses it into
 * an entity inside an IOExecutorTask. onEntityTaskFinish then reconciles the result with the cache
 * and finishes. myCacheEntity is set in doRun and read through getEntity once the task is done.
 */
package yo.lib.model.weather;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * loads weather entity from cache, unlike WeatherLoadTask doesn't initiate weather download
 */
public class WeatherLoadFromCacheTask extends Task  {
	private Context myContext;
	private WeatherRequest myRequest;
	WeatherCacheEntity myCacheEntity;

	/**
	 * A null request id throws IllegalStateException before the request is stored, so no task
	 * exists for it.
	 */
	public WeatherLoadFromCacheTask(WeatherRequest request) {
		myContext = RsSystemContext.getInstance().getContext();
		setThread(RsSystemContext.getInstance().dispatcher.getThread());
		if (request.getRequestId() == null) {
			throw new IllegalStateException("requestId is null");
		}
		myName = "WeatherLoadFromCacheTask, request=" + request.getRequestId();
		myLabel = "Updating weather";
		myRequest = request;
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest, false);
		if (entity != null) {
			myCacheEntity = entity;
		}
	}
	
	@Override
	protected boolean doNeed() {
		// Work is needed only when the constructor found no entity in memory.
		return myCacheEntity == null;
	}
	
	@Override
	protected void doStart() {
		String fileName = WeatherCache.createCacheFileName(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.resolveServerProviderId());
		File file = new File(WeatherCache.getCacheDir(myContext), fileName);
		JsonDiskLoadTask task = new JsonDiskLoadTask(file);
		// A missing file is allowed; getJson then yields null, and the branch below creates an
		// empty entity instead.
		task.setSkipIfMissing(true);
		task.setExecutor(IOExecutor.geti().getExecutor());
		task.onFinishSignal.addOnce((Event e)-> {
			final JSONObject o = task.getJson();
			if (o == null) {
				onEntityTaskFinish();
				return;
			}
			new IOExecutorTask() {
				@Override
				protected void doRun() {
					WeatherCacheEntity e = new WeatherCacheEntity();
					e.readJson(o);
					myCacheEntity = e;
				}

				@Override
				protected void doFinish(TaskEvent e) {
					onEntityTaskFinish();
				}
			}.start();
		});
		task.start();
	}

	/**
	 * Called when loading of the cache file has finished.
	 */
	final void onEntityTaskFinish() {
		// A cancelled task returns without calling done and without putting anything into the
		// cache.
		if (myIsCancelled) {
			return;
		}
		WeatherCache cache = WeatherManager.geti().getCache();
		// it could already appear in cache while load was in progress
		WeatherCacheEntity entity = cache.getEntity(myRequest, false);
		if (entity != null) {
			myCacheEntity = entity;
			done();
			return;
		}
		// An absent or empty file leaves myCacheEntity null, so a blank entity keyed by location,
		// request id and resolved provider is created. It is stored so that later lookups find it.
		if (myCacheEntity == null) {
			myCacheEntity = new WeatherCacheEntity(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.resolveServerProviderId());
		}
		cache.putEntity(myCacheEntity);
		done();
	}
	
	public WeatherCacheEntity getEntity() {
		return myCacheEntity;
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
}
