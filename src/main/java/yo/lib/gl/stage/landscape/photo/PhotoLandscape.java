/*
 * Loads and describes a landscape drawn from a photo identified by a URI. doContributePreloadTask
 * puts a delayed composite into the parent preload. That composite switches to the main thread and
 * builds the main task, which deletes cached files when a reload is pending and then loads the
 * manifest. When the sub-task succeeds, glAfterMainTaskFinish marks the manifest loaded, takes the
 * info and assets directory from the shared LandscapeInfoCollection, and hands over to the views
 * controller. When the manifest load finishes for a remote landscape, the file expiration is
 * extended and a server version check may start.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayedTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.TimeUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscape extends Landscape {
	/**
	 * Set only by glAfterMainTaskFinish after a successful main preload; isManifestLoaded reports
	 * it.
	 */
	private boolean myIsManifestLoaded;
	private PhotoViewsController myViewsController;
	private Uri myUrl;
	/**
	 * Kept so doDispose can cancel a preload that is still running, and so the views controller
	 * can receive it after the manifest loads.
	 */
	private CompositeTask myPreloadTask;

	public PhotoLandscape(Uri url) {
		myUrl = url;
		myViewsController = new PhotoViewsController();
		myRootPart.add(myViewsController);
	}

	@Override
	protected void doDispose() {
		// If the landscape is disposed mid-load, the unfinished preload is cancelled;
		// onLandscapeManifestLoad also checks myIsDisposed for a load that completes anyway.
		if (myPreloadTask != null) {
			if (!myPreloadTask.isFinished()) myPreloadTask.cancel();
			myPreloadTask = null;
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		myViewsController.init();
    }

    @Override
	protected void doContributePreloadTask(CompositeTask task, YoStage yostage) {
		myPreloadTask = new CompositeTask();
		// The main preload task is created by the factory through the dispatcher;
		// createMainPreloadTask asserts that it is running on the main thread.
		ThreadSwitchTask subTask = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher, () -> createMainPreloadTask());
		subTask.onFinishCallback = glAfterMainTaskFinish;
		myPreloadTask.add(subTask);

		myPreloadTask.setName("PhotoLandscape.myLoadTask, myUri=" + myUrl);
		// addOnce limits contentLoadTaskStart to the first start signal of this composite.
		myPreloadTask.onStartSignal.addOnce(event -> contentLoadTaskStart(myPreloadTask));

		// The preload runs inside a 2000 ms DelayedTask, added "successive" so it waits for the
		// tasks already queued in the parent.
		DelayedTask delayTask = new DelayedTask(2000, myPreloadTask);
		task.add(delayTask, false, "successive");

		myPreloadTask.setName("PhotoLandscape.myPreloadTask, myUri=" + myUrl);
	}

	private CompositeTask createMainPreloadTask() {
		RsSystemContext.getInstance().dispatcher.assertMainThread();

		CompositeTask mainTask = new CompositeTask();
		mainTask.setName("PhotoLandscape.mainTask()");

		String url = myUrl.toString();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(url);
		// With a reload pending, the cached directory is deleted before the manifest loads. If
		// removal fails, the flag stays set, so the next preload tries again. If the directory is
		// absent, the flag is cleared at once.
		if (info != null && info.isReloadPending()) {
			// The directory is keyed by the short id, so a path /l/42 resolves "landscape/42".
			File cacheDir = LandscapeServer.resolveFile("landscape/" + parseShortId(url));

			if (cacheDir.exists()) {
				final RemoveLandscapeFilesTask removeFilesTask = new RemoveLandscapeFilesTask(url);
				// Added as "successive", so the manifest load added below waits for the removal to
				// finish.
				mainTask.add(removeFilesTask, false, "successive");
				removeFilesTask.onFinishSignal.addOnce(event -> {
					if (removeFilesTask.isSuccess()) {
						info.setReloadPending(false);
						info.apply();
						LandscapeInfoCollection.geti().apply();
					}
				});
			} else {
				info.setReloadPending(false);
				info.apply();
				LandscapeInfoCollection.geti().apply();
			}
		}

		LandscapeManifestLoadTask loadTask = new LandscapeManifestLoadTask(myUrl.toString());
		loadTask.onFinishCallback = onLandscapeManifestLoad;

		mainTask.add(loadTask, false, "successive");

		return mainTask;
	}

	public static String parseShortId(String url) {
		return parseShortId(Uri.parse(url));
	}

	/**
	 * Returns the second path segment. A path /l/42 has segments l and 42 and gives 42; a path
	 * with fewer than two segments throws a RuntimeException.
	 */
	public static String parseShortId(Uri uri) {
		List<String> list = uri.getPathSegments();
		if (list.size() < 2) {
			throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
		}
		return list.get(1);
	}

	public void setUrl(Uri uri) {
		myUrl = uri;
	}

	public Uri getUrl() {
		return myUrl;
	}

	public String toString() {
		// Prefers the manifest name, then the URI, then the default object string.
		if (info != null && info.getManifest().getName() != null) {
			return info.getManifest().getName();
		}
		if (myUrl != null) return myUrl.toString();
		return super.toString();
	}

	private Task.FinishCallback glAfterMainTaskFinish = new Task.FinishCallback() {
		public void onFinish(TaskEvent event) {
			// On failure or cancellation the manifest stays marked as not loaded and the views
			// controller is not told.
			if (!event.getTask().isSuccess()) {
				return;
			}

			myIsManifestLoaded = true;

			String url = myUrl.toString();
			// Replaces the landscape's info with the collection entry for this URL, so that
			// assetsDir and later reads use the loaded data.
			info = LandscapeInfoCollection.geti().get(url);
			assetsDir = info.getLocalPath();
			myViewsController.afterManifestLoad(myPreloadTask);
		}
	};

	public boolean isManifestLoaded() {
		return myIsManifestLoaded;
	}

	private Task.FinishCallback onLandscapeManifestLoad = new Task.FinishCallback() {
		public void onFinish(TaskEvent event) {
			LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTask();
			// Cancellation, error, disposal, a missing info or a missing manifest each end the
			// handler before any timestamps change. The last two are recorded as asserts.
			if (loadTask.isCancelled()) return;
			if (loadTask.getError() != null) {
				// TODO: how shall we react on error here
				return;
			}
			if (myIsDisposed) return;
			LandscapeInfo info = LandscapeInfoCollection.geti().get(loadTask.getLandscapeId());
			if (info == null) {
				Logger.recordAssert("info is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
				return;
			}
			if (info.getManifest() == null) {
				Logger.recordAssert("info.manifest is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
				return;
			}
			// Remote content: extend files lifetime and check the server for a new version.
			if (LandscapeInfo.isRemote(info.getId())) {
				updateLandscapeFileTimestamp(info);
				startCheckVersionTaskIfRequired(info);
				// Commits the updated expiration and check timestamps on the info, then on the
				// collection.
				info.apply();
				LandscapeInfoCollection.geti().apply();
			}
		}
	};

	/**
	 * The new expiration is the current time plus 604,800,000 ms (7 days). This product still fits
	 * in an int before it is added to the long time. The old value is read only for the debug log.
	 */
	private void updateLandscapeFileTimestamp(LandscapeInfo info) {
		long timestamp = info.getFilesExpirationGmt();
		String id = info.getId();
        Logger.logDebug("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + (TimeUtils.isUnset(timestamp)?"?": TimeUtils.formatDate(timestamp)+ " GMT"));
		// start new 7 day-period
		info.setFilesExpirationGmt(TimeUtils.currentTime() + 7 * 24 * 3600 * 1000);
	}

	/**
	 * A check runs only when a previous check time is set and more than 86,400,000 ms (one day)
	 * have passed. For example, a stamp of T and a current time of T+86,400,001 starts a check. An
	 * unset stamp never triggers one.
	 */
	private void startCheckVersionTaskIfRequired(LandscapeInfo info) {
		String id = info.getId();
		long now = TimeUtils.currentTime();
		long timestamp = info.getServerVersionCheckTimestamp();
		// this task checks for new content on server
		if (LandscapeInfo.isRemote(id) && !TimeUtils.isUnset(timestamp) && now > timestamp + 24 * 3600 * 1000) {
			Logger.logDebug("CheckLandscapeServerVersion for " + id);
			// The stamp is set before the task starts, so manifest loads within the next day skip
			// the check.
			info.setServerVersionCheckTimestamp(now);
			(new CheckLandscapeServerVersionTask(id)).start();
		}
	}

}
