/*
 * Produces a value that wanders randomly around a base. Each Timer tick moves it from myLastValue
 * toward a random target in [base - lo radius, base + hi radius], by an offset the functor
 * computes from elapsed seconds, and dispatches onChange. When the offset passes the target, the
 * value snaps to it and a new target is drawn from there. Changing base, radii or fps sets
 * myLastValue to NaN, so the next tick restarts from the base. setPlay starts or stops the timer.
 * In debug mode the value instead steps by a fixed delta, bouncing within ±10.
 */
package yo.lib.gl.stage.util;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class DynamicWindSpeedGenerator {
	private boolean myIsDebug = false;
	private float myDebugDv = 0.05f;
	private float myBaseValue = 0;
	private float myHiRaduis = 0;
	private float myLoRadius = 0;
	private float myValue = 0;
	private float myNextValue;
	/**
	 * NaN marks an interpolation that must restart from myBaseValue on the next tick.
	 */
	private float myLastValue = Float.NaN;
	private Date myLastTime = null;
	private boolean myIsPlay = false;
	private float myFps = 25;
	private InterpolationFunctor myInterpolationFunctor;

	public Signal onChange = new Signal();
	private Timer myTimer;

	public DynamicWindSpeedGenerator() {
		myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);
		setRadius(2);
		// Initial delay is 40 ms scaled by Logger.density; setFps replaces it later.
		myTimer = new Timer((long) (40f * Logger.density));
		myTimer.tickEvent.add(interpolationTick);
	}

	public void dispose() {
		myTimer.tickEvent.remove(interpolationTick);
		myTimer.stop();
	}

	private EventListener interpolationTick = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (myIsDebug) {
				debugInterpolationTick();
				return;
			}

			// The restart tick dispatches nothing; movement begins on the following tick.
			if (Float.isNaN(myLastValue)) {
				startInterpolation(myBaseValue);
				return;
			}

			// startInterpolation sets myLastTime together with myLastValue, so a non-NaN last
			// value implies a time.
			if (myLastTime == null) throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
			Date now = new Date();

			float dt = (now.getTime() - myLastTime.getTime()) / 1000f;
			float offset = myInterpolationFunctor.computeOffset(dt);

			float d = myNextValue - myLastValue;
			// The functor returns a magnitude, and its sign follows the direction to the target.
			// For example, last 5, target 4 and offset 0.3 give a value of 4.7.
			if (d < 0) offset = -offset;

			myValue = myLastValue + offset;
			// Target reached, pick the next one
			if (Math.abs(offset) > Math.abs(myNextValue - myLastValue)) {
				myValue = myNextValue;
				dispatchValueChange();
				startInterpolation(myValue);
				return;
			} else {
				dispatchValueChange();
			}

		}

	};

	private void startInterpolation(float base) {
		myLastValue = base;
		myLastTime = new Date();
		// The target is uniform between getMin() and getMax(); with base 5 and radius 1 it falls
		// in [4, 6).
		myNextValue = (float) (getMin() + Math.random() * (getMax() - getMin()));
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean isPlay) {
		if (myIsPlay == isPlay) return;
		myIsPlay = isPlay;
		validateTimer();
	}

	private void validateTimer() {
		boolean value = myIsPlay;
		if (myTimer.isRunning() == value) return;
		if (value)
			myTimer.start();
		else {
			myTimer.stop();
		}
		// Stopping invalidates, so resuming starts a fresh interpolation instead of measuring dt
		// from a stale myLastTime.
		if (!value) invalidateInterpolation();
	}

	public float getValue() {
		return myValue;
	}

	public void setBaseValue(float v) {
		if (Float.isNaN(v)) {
			Logger.failWithStack("v is NaN");
			return;
		}
		if (myBaseValue == v) return;
		myBaseValue = v;
		myValue = myBaseValue;
		invalidateInterpolation();
	}

	public float getBaseValue() {
		return myBaseValue;
	}

	public void setRadius(float radius) {
		// Sets both sides; it skips only when both already equal the radius.
		if (myHiRaduis == radius && myLoRadius == radius) return;
		myHiRaduis = radius;
		myLoRadius = radius;
		invalidateInterpolation();
	}

	public void setHiRadius(float radius) {
		if (myHiRaduis == radius) return;
		myHiRaduis = radius;
		invalidateInterpolation();
	}

	public void setLoRadius(float radius) {
		if (myLoRadius == radius) return;
		myLoRadius = radius;
		invalidateInterpolation();
	}

	public void setInterpolationFunctor(InterpolationFunctor functor) {
		// Does not invalidate. The running interpolation continues on the new curve from its
		// original start time.
		myInterpolationFunctor = functor;
	}

	private float getMax() {
		return myBaseValue + myHiRaduis;
	}

	private float getMin() {
		return myBaseValue - myLoRadius;
	}

	private void invalidateInterpolation() {
		myLastValue = Float.NaN;
	}

	private void dispatchValueChange() {
		onChange.dispatch(null);

	}

	private void debugInterpolationTick() {
		// Flips direction before the value would pass ±10.
		if (Math.abs(myValue + myDebugDv) > 10) myDebugDv = -myDebugDv;
		myValue = myValue + myDebugDv;
		dispatchValueChange();
	}

	public void setFps(float value) {
		if (myFps == value) return;
		myFps = value;
		validateDelay();
		invalidateInterpolation();

	}

	private void validateDelay() {
		// The delay in ms is 1000 / fps times density; at 5 fps and density 1 that is 200 ms.
		long newDelay = (long) Math.max(0, 1000f / myFps * Logger.density);
		myTimer.setDelay(newDelay);
	}

	public static abstract class InterpolationFunctor {
		public float velocity;
		public float acceleration;

		public InterpolationFunctor(float velocity, float acceleration) {
			this.velocity = velocity;
			this.acceleration = acceleration;
		}

		public abstract float computeOffset(float time);
	}

	public static class SimpleInterpolationFunctor extends InterpolationFunctor {

		public SimpleInterpolationFunctor(float velocity, float acceleration) {
			super(velocity, acceleration);
		}

		@Override
		public float computeOffset(float time) {
			// Distance under constant acceleration. With velocity 0 and acceleration 5, t = 2
			// gives 10.
			return velocity * time + acceleration * time * time / 2;
		}

	}
}
