/*
 * Turns the pump wheel at a rate derived from 2D wind speed and tints the body, wheel, vane and
 * optional snow with the stage's color transforms. The ticker listener is added in doAttach and
 * removed in doDetach, so the wheel turns only while the part is attached. updateWeather runs on
 * attach and on weather or light changes; it recomputes both the rotation rate and the tints.
 */
package yo.lib.gl.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.color.ColorTransforms;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterPumpPart extends LandscapePart {
	
	private DisplayObject body;
	private DisplayObject snow;
	private DisplayObject wheel;
	private DisplayObject vane;
	private EventListener tickerListener = new EventListener() {
			@Override
			public void onEvent(Object event) {
				onTick((Event)event);
			}

		public void onTick (Event e) {
			// Converts the tick's milliseconds to seconds, so windAngle acts as a rate per second.
			float dt = stageModel.ticker.deltaMs/1000f;
			float dr = windAngle*dt;
			wheel.setRotation(wheel.getRotation() + dr);
		}
	};
	private float windAngle = 0;
	
	public WaterPumpPart() {
		super("waterPump");
	}

	@Override
	protected void doAttach() {
		body = getContentContainer().getChildByName("body");
		snow = getContentContainer().getChildByName("snow");
		// Without a "body" child, the whole content container is tinted as the body.
		if (body == null) body = getContentContainer();
		vane = getContentContainer().getChildByName("vane");
		wheel = getContentContainer().getChildByName("wheel");
		updateWeather();
		stageModel.ticker.onTick.add(tickerListener);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tickerListener);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) {
			updateWeather();
		}
	}
	
	private void updateWeather() {
		float ws = stageModel.getWindSpeed2d();
		// The rate grows with the square of the wind speed, converted from degrees to radians.
		// Squaring drops the sign, so it is restored below; for example, ws = −3 gives 9·π/180 ≈
		// 0.157, then −0.157.
		windAngle = (float)(ws*ws*Math.PI/180);
		if (ws < 0) {
			windAngle = -windAngle;
		}
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer dob = (DisplayObjectContainer)getDob();
		float[] ct = body.requestColorTransform();
		stageModel.findColorTransform(ct, 1200);
		body.applyColorTransform();
		DisplayObject o;
		o = wheel;
		// The wheel and vane copy the body's transform instead of computing their own, so all
		// three always share one tint.
		ColorTransforms.copy(ct, o.requestColorTransform());
		o.applyColorTransform();
		o = vane;
		ColorTransforms.copy(ct, o.requestColorTransform());
		o.applyColorTransform();
		if (snow != null) {
			ct = snow.requestColorTransform();
			// Snow uses a separate "snow" transform at the same 1200 distance, so it is lit
			// differently from the body.
			stageModel.findColorTransform(ct, 1200, "snow");
			snow.applyColorTransform();
		}
	}

}
