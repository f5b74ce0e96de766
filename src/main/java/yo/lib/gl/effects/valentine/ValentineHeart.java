package yo.lib.gl.effects.valentine;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * A heart on a house on Valentine's day; it beats (pulses in size) and glows in the dark.
 */
public class ValentineHeart {
	private static final float BEAT_PERIOD_MS = 900;

	public DisplayObjectContainer container;

	private final YoStageModel myModel;
	private final float myDistance;
	private final float[] myColorTransform = new float[8];
	private float myTime = 0;
	private float myLastK = 1;

	private EventListener<Event> onTick = event -> tick();
	private EventListener<Event> onModelChange = event -> updateLight();

	public ValentineHeart(YoStageModel model, float distance) {
		myModel = model;
		myDistance = distance;
	}

	public void attach(DisplayObjectContainer symbol) {
		container = symbol;
		if (symbol == null) return;
		myLastK = 1;
		myModel.ticker.onTick.add(onTick);
		myModel.onChange.add(onModelChange);
		updateLight();
	}

	public void detach() {
		myModel.ticker.onTick.remove(onTick);
		myModel.onChange.remove(onModelChange);
		container = null;
	}

	private void tick() {
		beat(myModel.ticker.deltaMs);
	}

	private void beat(long deltaMs) {
		if (container == null || !myModel.isPlay()) return;
		myTime = (myTime + deltaMs) % BEAT_PERIOD_MS;
		float phase = myTime / BEAT_PERIOD_MS;
		// a quick double beat, then rest
		float pulse = phase < 0.15f ? phase / 0.15f : phase < 0.3f ? (0.3f - phase) / 0.15f : 0;
		float k = 1 + 0.08f * pulse;
		// the owner may scale the heart, so the beat scales whatever size it has
		container.setScaleX(container.getScaleX() / myLastK * k);
		container.setScaleY(container.getScaleY() / myLastK * k);
		myLastK = k;
	}

	private void updateLight() {
		if (container == null) return;
		String material = myModel.light.isDarkForHuman() ? "light" : "ground";
		myModel.findColorTransform(myColorTransform, myDistance, material);
		container.setColorTransform(myColorTransform);
	}
}
