/*
 * A display container named sky that owns a sky model built from the stage model, and copies the
 * model's location and scale onto itself on each model change.
 */
package yo.lib.gl.stage.sky;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Display object of the sky; follows its model's frame and colors.
 */
public class SkyView extends DisplayObjectContainer {
	private final SkyModel myModel;

	private EventListener<Event> onModelChange = event -> update();

	public SkyView(YoStageModel stageModel) {
		name = "sky";
		myModel = new SkyModel(stageModel);
		myModel.onChange.add(onModelChange);
	}

	@Override
	protected void doDispose() {
		// Unsubscribes from the model it owns before disposing it.
		myModel.onChange.remove(onModelChange);
		myModel.dispose();
		super.doDispose();
	}

	private void update() {
		setX(myModel.getX());
		setY(myModel.getY());
		// The same scale is used for both axes.
		setScaleX(myModel.getScale());
		setScaleY(myModel.getScale());
	}

	public SkyModel getModel() {
		return myModel;
	}
}
