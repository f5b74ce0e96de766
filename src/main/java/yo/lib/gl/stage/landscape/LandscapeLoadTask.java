/*
 * Base composite task for loading one landscape for a stage: it holds the target id, the stage and
 * the resulting landscape, and drops the stage reference once the task finishes.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
	public String landscapeId;
	protected YoStage myYoStage;
	public Landscape landscape;

    public LandscapeLoadTask(YoStage yoStage, String landscapeId) {
        myYoStage = yoStage;
        this.landscapeId = landscapeId;
    }

    @Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		myYoStage = null;
	}

}
