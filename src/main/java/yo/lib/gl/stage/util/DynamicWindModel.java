/*
 * Drives a DynamicWindSpeedGenerator ticking at 5 fps from the wind data of an attached
 * YoStageModel and re-dispatches each generator change on onChange. Attaching a model, or a model
 * delta flagged all or weather, makes update() recompute the generator's base value, fluctuation
 * radius and interpolation functor. Speed and play state go straight to the generator. Only one
 * model may be attached at a time, and dispose releases both the generator and the model listener.
 */
package yo.lib.gl.stage.util;

import rs.lib.Logger;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private YoStageModel myStageModel;
	private DynamicWindSpeedGenerator myGenerator;
	public Signal onChange = new Signal();

	public DynamicWindModel() {
		myGenerator = new DynamicWindSpeedGenerator();
		myGenerator.setFps(5);
		myGenerator.onChange.add(onWindGeneratorChange);
	}

	public void dispose() {
		// A second dispose finds the generator already nulled and returns early.
		if (myGenerator == null) {
			Logger.logSevere("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
			return;
		}
		myGenerator.onChange.remove(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;
		
		if(myStageModel == null) return;
		myStageModel.onChange.remove(onStageModelChange);
		myStageModel = null;
	}

	public void setStageModel(YoStageModel stageModel) {
		// Swapping one model directly for another is refused; the current one must first be
		// cleared with null.
		if(myStageModel != null && stageModel != null){
			Logger.logSevere("DynamicWindModel, stageModel is already set");
			return;
		}
		if(myStageModel == stageModel) return;
		
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageModelChange);
		}
		myStageModel = stageModel;
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageModelChange);
		}
		// Only attaching a model triggers update; clearing keeps the generator's last settings.
		if(myStageModel == null) return;
		update();
	}

	private void update() {
		if(myStageModel == null) return;
		float baseSpeed = myStageModel.getWindSpeed2d();
		if(Float.isNaN(baseSpeed)) baseSpeed = 0;
		float gustsSpeed = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
		if(Float.isNaN(gustsSpeed)) gustsSpeed = 0;
		// Radius is 20% of the base speed unless gusts exceed it. For example, base 5 with gusts 4
		// gives radius 1, while base 5 with gusts 8 gives radius 3.
		float radius = Math.abs(baseSpeed * 0.2f);
		// Gusts stronger than the base speed widen the fluctuation range
		if(Math.abs(gustsSpeed) > Math.abs(baseSpeed)){
			radius = Math.abs(gustsSpeed) - Math.abs(baseSpeed);
		}
		// Builds a functor with zero starting velocity and acceleration |base|. With base 5, an
		// interpolation covers 5*t*t/2, which is 2.5 after one second.
		float dv = Math.abs(baseSpeed / 1);
		DynamicWindSpeedGenerator.SimpleInterpolationFunctor functor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(baseSpeed *0f, dv);
		myGenerator.setRadius(radius);
		myGenerator.setInterpolationFunctor(functor);
		// Set last: this resets the current value to the base. The radius setter has already
		// invalidated the running interpolation.
		myGenerator.setBaseValue(baseSpeed);
	}

	/**
	 * Must not be called after dispose, which nulls the generator.
	 */
	public float getSpeed() {
		return myGenerator.getValue();
	}

	public void setPlay(boolean value) {
		myGenerator.setPlay(value);
	}

	public boolean getPlay() {
		return myGenerator.isPlay();
	}

	private EventListener onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Expects the model to dispatch DataEvents carrying a YoStageModelDelta.
			DataEvent _event = (DataEvent) event;
			if (myStageModel == null) return;
			YoStageModelDelta delta = (YoStageModelDelta) _event.data;
			if (delta.all || delta.weather) {
				update();
			}
		}

	};

	private EventListener onWindGeneratorChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			DynamicWindModel.this.onChange.dispatch(null);
		}
	};

}
