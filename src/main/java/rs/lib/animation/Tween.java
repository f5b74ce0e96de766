package rs.lib.animation;

import rs.lib.display.DisplayObject;
import rs.lib.display.render.FrameTicker;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Moves one property of a display object from its value at start() to the target, eased in and
 * out. While the object is on a stage the tween follows the stage's frames.
 */
public class Tween extends Animation {
	private final DisplayObject myTarget;
	private final String myProperty;
	private float[] myTargets = new float[0];
	private float myFrom;
	private FrameTicker myTicker;

	private final EventListener<Event> onFrame = e -> tick();

	public static Tween to(DisplayObject target, String property) {
		return new Tween(target, property);
	}

	public Tween(DisplayObject target, String property) {
		myTarget = target;
		myProperty = property;
		getValue();
	}

	/**
	 * The last value is the end; values before it are passed through in equal parts of the time.
	 */
	public void setTargets(float... values) {
		myTargets = values;
	}

	@Override
	protected void doStart() {
		myFrom = getValue();
		if (myTarget.stage != null) {
			// The ticker is kept, as the target may leave its stage before the tween stops.
			myTicker = myTarget.stage.getFrameTicker();
			myTicker.onTick.add(onFrame);
		}
	}

	@Override
	protected void doStop() {
		if (myTicker != null) {
			myTicker.onTick.remove(onFrame);
			myTicker = null;
		}
	}

	@Override
	protected void update(float fraction) {
		if (myTargets.length == 0) return;
		float k = fraction < 0.5f ? 2 * fraction * fraction : 1 - 2 * (1 - fraction) * (1 - fraction);
		int n = myTargets.length;
		float scaled = k * n;
		int i = Math.min((int) scaled, n - 1);
		float from = i == 0 ? myFrom : myTargets[i - 1];
		float to = myTargets[i];
		setValue(from + (to - from) * (scaled - i));
	}

	private float getValue() {
		switch (myProperty) {
			case "x": return myTarget.getX();
			case "y": return myTarget.getY();
			case "alpha": return myTarget.getAlpha();
			case "scaleX": return myTarget.getScaleX();
			case "scaleY": return myTarget.getScaleY();
			case "rotation": return myTarget.getRotation();
			default: throw new IllegalArgumentException("Unknown tween property " + myProperty);
		}
	}

	private void setValue(float value) {
		switch (myProperty) {
			case "x": myTarget.setX(value); break;
			case "y": myTarget.setY(value); break;
			case "alpha": myTarget.setAlpha(value); break;
			case "scaleX": myTarget.setScaleX(value); break;
			case "scaleY": myTarget.setScaleY(value); break;
			case "rotation": myTarget.setRotation(value); break;
		}
	}

	public DisplayObject getTarget() {
		return myTarget;
	}
}
