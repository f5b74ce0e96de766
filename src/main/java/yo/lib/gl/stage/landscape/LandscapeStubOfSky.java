/*
 * Colors a mesh from the stage model. While the mesh is on stage, it listens for model changes and
 * recolors itself, and it stops listening once removed; the listener is added and removed in
 * pairs.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.ColoredMesh;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeStubOfSky extends ColoredMesh {

	private EventListener onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

	private final LandscapeView myLandscapeView;

	public LandscapeStubOfSky (LandscapeView landscapeView) {
		myLandscapeView = landscapeView;
	}

	@Override
	protected void doStageAdded () {
		myLandscapeView.getStageModel().onChange.add(onStageModelChange);

		// Colors the mesh now, without waiting for the first model change.
		updateColor();
	}

	@Override
	protected void doStageRemoved () {
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
	}

	private void updateColor () {
		YoStageModel model = myLandscapeView.getStageModel();
		// Overcast weather takes the air color; otherwise the sky gradient color at ratio 255 is
		// used.
		int color = model.getWeather().sky.isOvercast() ? model.air.airColor : myLandscapeView.getSkyModel().findGradientColorForRatio(255);
		setColor(color);
	}
}
