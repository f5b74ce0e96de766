/*
 * An asynchronous load task that builds a PhotoLandscape with a placeholder info, runs its preload
 * as a child task, and exposes the result as landscape. It disposes the landscape if the load is
 * cancelled.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import rs.lib.DeviceMetrics;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * Async loads photo landscape.
 */
public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
	private Uri myUrl;

	public PhotoLandscapeLoadTask(YoStage yoStage, Uri uri) {
		super(yoStage, uri.toString());
		myUrl = uri;
		myName = "PhotoLandscapeLoadTask, uri:" + uri;
		
	}

	protected void doInit() {
		super.doInit();
		PhotoLandscape landscape = new PhotoLandscape(myUrl);
		LandscapeInfo info = createCleanInfo();
		// init must run before createPreloadTask so the preload sees the stage and info.
		landscape.init(myYoStage, info);
		Task task = landscape.createPreloadTask(myYoStage);
		// The preload is excluded from this task's progress.
		task.progressable = false;
		add(task, false);
		this.landscape = landscape;
	}

	/**
	 * Builds a default-view manifest that wants sky and has a 1024x768 size scaled by screen
	 * density. A density of 2 gives 2048x1536, and the int cast truncates fractions.
	 */
	private LandscapeInfo createCleanInfo() {
		float density = DeviceMetrics.density;
		LandscapeInfo info = new LandscapeInfo(myUrl.toString());
		LandscapeManifest manifest = new LandscapeManifest();
		LandscapeViewManifest view = manifest.getDefaultView();
		view.setWantSky(true);
		int width = 1024;
		int height =  768;
		view.setWidth((int) (width * density));
		view.setHeight((int) (height * density));

		info.setManifest(manifest);
		
		return info;
	}

	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// Only cancellation disposes the landscape. On error it is kept and left to the caller.
		if (isCancelled() && landscape != null) {
			landscape.dispose();
			landscape = null;
		}

	}
}
