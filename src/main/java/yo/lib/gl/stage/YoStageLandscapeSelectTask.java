/*
 * Composite task that loads a landscape by id and installs it on a YoStage. doInit builds the
 * loader through LandscapeLoadTaskFactory, hooks onLoadFinish and adds the loader as a child. When
 * the loader finishes, a cancelled load is simply dropped. Otherwise the preview flag is set, the
 * landscape goes to setLandscape, the reference is cleared and a render is requested.
 */
package yo.lib.gl.stage;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends CompositeTask {
    private final YoStage myYoStage;
    private final String myLandscapeId;
    public boolean preview = false;
    private LandscapeLoadTask myLandscapeLoadTask;
    private Task.FinishCallback onLoadFinish = new Task.FinishCallback() {
        public void onFinish(TaskEvent event) {
            if (myLandscapeLoadTask == null) {
                Crashlytics.logException(new IllegalStateException("myLandscapeLoadTask is null"));
                return;
            }
            if (myLandscapeLoadTask.isCancelled()) {
                myLandscapeLoadTask = null;
                return;
            }

            // Preview mode is turned on only if it was asked for and the load succeeded.
            myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();
            Landscape landscape = myLandscapeLoadTask.landscape;
            // A load that left the landscape null makes the stage fall back to its stub landscape.
            myYoStage.setLandscape(landscape);
            myLandscapeLoadTask = null;

            myYoStage.getRenderer().getView().getController().requestRender();
        }
    };

    public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
        myYoStage = stage;
        myLandscapeId = landscapeId;
        setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
    }

    @Override
    protected void doInit() {
        String landscapeId = myLandscapeId;
        // A null id is reported and no child is added, so nothing is loaded.
        if (landscapeId == null) {
            Logger.failWithStack("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
            return;
        }
        myLandscapeLoadTask = LandscapeLoadTaskFactory.build(myYoStage, landscapeId);
        myLandscapeLoadTask.onFinishCallback = onLoadFinish;
        add(myLandscapeLoadTask);
    }

    public String getLandscapeId() {
        return myLandscapeId;
    }
}
