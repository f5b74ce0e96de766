/*
 * Loads a landscape by id: on init it looks up the registered LandscapeInfo, builds the landscape
 * object from the info's class, initialises it and adds its preload task as a child of this
 * composite task. A load that is cancelled after it started disposes the half-built landscape and
 * clears the reference.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.AppException;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

	public LandscapeClassLoadTask(YoStage yoStage, String landscapeId){
        super (yoStage, landscapeId);
        myLandscapeId = landscapeId;
        myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
    }
	
	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		if(info == null){
			errorFinish(new AppException("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
			return;
		}
		Class<Landscape> landscapeClass = info.getLandscapeClass();
		// SkyLandscape is constructed directly with the stage and returned at once, with no init()
		// call and no preload child.
		if (landscapeClass == (Class) SkyLandscape.class) {
			landscape = new SkyLandscape(myYoStage);
			return;
		}

		try {
			// Reflective construction needs a no-argument constructor the caller can access.
			landscape = landscapeClass.newInstance();
		} catch (InstantiationException e) {
			errorFinish(new AppException(e));
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			errorFinish(new AppException(e));
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		landscape.init(myYoStage, info);
		add(landscape.createPreloadTask(myYoStage), false);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if(isCancelled() && isStarted()) {
			landscape.dispose();
			landscape = null;
		}
	}
	
}
