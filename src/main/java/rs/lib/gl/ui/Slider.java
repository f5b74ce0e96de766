/*
 * A down on the attached target stops any settle animation and records the pointer and the value.
 * Each move sets the value to the start value plus the pointer's travel and sends onDrag. The up
 * animates to the settled state on the stage's frame ticker, and onFinish follows when the
 * animation ends. Drags and the animation both write the value through setValue, which sends
 * onValueChange only when the value really changes.
 */
package rs.lib.gl.ui;

import rs.lib.animation.Animation;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * Drags a value with the touches of an attached container. The value runs from minValue down to
 * minValue - range; state k of stateCount sits at minValue - k * range / (stateCount - 1). A
 * release settles to the nearest state, or to the next one in the drag's direction after a drag
 * of more than a quarter of a step.
 */
public class Slider {
	public static final int MODE_LOCKED = 0;
	public static final int MODE_DRAG = 1;

	/**
	 * Lets the value run a tenth of the range past the last state: with min 0 and range 100,
	 * values down to -110 are allowed.
	 */
	public boolean bounceEnabled = true;
	/**
	 * A drag starts: the pointer went down and moves.
	 */
	public final Signal<Event> onStart = new Signal<Event>();
	public final Signal<Event> onDrag = new Signal<Event>();
	public final Signal<Event> onValueChange = new Signal<Event>();
	public final Signal<Event> onFinish = new Signal<Event>();

	private DisplayObjectContainer myTarget;
	private boolean myIsVertical = true;
	private int myMode = MODE_DRAG;
	private int myState = 0;
	private int myStateCount = 2;
	private float myRange = 100;
	private float myMinValue = 0;
	private float myValue = 0;
	private float myDragStartValue;
	private float myDragStartPointer;
	private boolean myIsDragging = false;
	private boolean myIsMoved = false;
	private ValueAnimation myAnimation;

	private final EventListener<Event> myMotionListener = e -> onTouch((TouchEvent) e);
	private final EventListener<Event> myFrameListener = e -> {
		if (myAnimation != null) myAnimation.tick();
	};

	public void attach(DisplayObjectContainer target) {
		myTarget = target;
		target.setInteractive(true);
		target.onMotion.add(myMotionListener);
	}

	public void dispose() {
		stopAnimation();
		if (myTarget != null) {
			myTarget.onMotion.remove(myMotionListener);
			myTarget = null;
		}
	}

	public void setDirection(String value) {
		myIsVertical = !"horizontal".equals(value);
	}

	public void setMode(int value) {
		myMode = value;
	}

	public void setState(int value) {
		myState = value;
	}

	public int getState() {
		return myState;
	}

	public void setStateCount(int value) {
		// Keeps at least two states, so the step divisor stateCount - 1 is never zero.
		myStateCount = Math.max(2, value);
	}

	public void setRange(float value) {
		myRange = value;
	}

	public float getRange() {
		return myRange;
	}

	public void setMinValue(float value) {
		myMinValue = value;
	}

	public float getValue() {
		return myValue;
	}

	public void setValue(float value) {
		float v = clamp(value);
		if (v == myValue) return;
		myValue = v;
		onValueChange.dispatch(null);
	}

	/**
	 * Puts the value back on the current state, as after a range change.
	 */
	public void update() {
		setValue(stateValue(myState));
	}

	public float stateValue(int state) {
		// Example: min 0, range 100 and 3 states give 0, -50 and -100.
		return myMinValue - state * myRange / (myStateCount - 1);
	}

	public void animateToState(int state) {
		myState = Math.max(0, Math.min(myStateCount - 1, state));
		animateTo(stateValue(myState));
	}

	public void animateTo(float value) {
		stopAnimation();
		// Starts from the current value and aims at a clamped target, so a settle cannot leave the
		// allowed range.
		myAnimation = new ValueAnimation(myValue, clamp(value));
		myAnimation.addListener(new Animation.Listener() {
			@Override
			public void onEnd(Animation animation) {
				onFinish.dispatch(new Event("finish"));
			}
		});
		if (myTarget != null && myTarget.stage != null) {
			myTarget.stage.getFrameTicker().onTick.add(myFrameListener);
		}
		myAnimation.start();
		// With no stage there is no ticker to drive the animation, so it is finished at once.
		if (myTarget == null || myTarget.stage == null) {
			myAnimation.finishNow();
		}
	}

	public boolean isAnimating() {
		return myAnimation != null && myAnimation.isRunning();
	}

	private void stopAnimation() {
		if (myAnimation != null) {
			ValueAnimation a = myAnimation;
			myAnimation = null;
			a.cancel();
		}
		if (myTarget != null && myTarget.stage != null && myTarget.stage.getFrameTicker() != null) {
			myTarget.stage.getFrameTicker().onTick.remove(myFrameListener);
		}
	}

	private float clamp(float v) {
		float low = myMinValue - myRange;
		if (bounceEnabled) low -= myRange * 0.1f;
		return Math.max(low, Math.min(myMinValue, v));
	}

	private int settleState() {
		float step = myRange / (myStateCount - 1);
		float delta = myValue - myDragStartValue;
		// Example: range 100 with 2 states gives a step of 100. A drag that moved the value by -30
		// passes step/4 = 25 and goes to the next state. A drag of -20 from 0 rounds (0 -
		// (-20))/100 = 0.2, which gives state 0.
		if (Math.abs(delta) > step / 4) {
			// A falling value means a higher state, because states run downwards from minValue;
			// the result is kept within 0..stateCount-1.
			return Math.max(0, Math.min(myStateCount - 1, delta < 0 ? myState + 1 : myState - 1));
		}
		return Math.round((myMinValue - myValue) / step);
	}

	private void onTouch(TouchEvent e) {
		// In locked mode every touch is ignored.
		if (myMode == MODE_LOCKED) return;
		float pointer = myIsVertical ? e.y : e.x;
		if (e.isDown()) {
			stopAnimation();
			myIsDragging = true;
			myIsMoved = false;
			myDragStartPointer = pointer;
			myDragStartValue = myValue;
		} else if (e.isMove() && myIsDragging) {
			if (!myIsMoved) {
				myIsMoved = true;
				onStart.dispatch(null);
			}
			// The pointer's travel maps one to one onto value units.
			setValue(myDragStartValue + pointer - myDragStartPointer);
			// flip is true when a release now would land on a state other than the current one.
			onDrag.dispatch(new SliderEvent(settleState() != myState));
		} else if (e.isUp() && myIsDragging) {
			myIsDragging = false;
			animateToState(settleState());
		}
	}

	private class ValueAnimation extends Animation {
		private final float myFrom;
		private final float myTo;

		ValueAnimation(float from, float to) {
			myFrom = from;
			myTo = to;
			float distance = Math.abs(to - from);
			// The duration is twice the distance in ms, bounded to 100..400: a distance of 50
			// takes 100 ms and 150 takes 300.
			myDuration = (long) Math.max(100, Math.min(400, distance * 2));
		}

		void finishNow() {
			if (!isRunning()) return;
			myDuration = 0;
			tick();
		}

		@Override
		protected void update(float fraction) {
			setValue(myFrom + (myTo - myFrom) * fraction);
		}

		@Override
		protected void doStop() {
			// Only the animation still held in the field clears it and unhooks the ticker, so an
			// old stopped animation cannot detach the one that replaced it.
			if (myAnimation == this) {
				myAnimation = null;
				if (myTarget != null && myTarget.stage != null && myTarget.stage.getFrameTicker() != null) {
					myTarget.stage.getFrameTicker().onTick.remove(myFrameListener);
				}
			}
		}
	}
}
