/*
 * Wraps one display object as a scene actor with a depth, a size-based hit rectangle and time
 * ticks. setTicker() attaches a listener to a ticker's signal. Each tick computes the elapsed
 * milliseconds and calls tick() only while playing and not disposed; doDispose() detaches the
 * ticker.
 */
package rs.lib.gl.actor;

import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

/**
 * A scene object around a display object: it has a depth (z) and a touch area of its own size,
 * and while playing it is ticked with the milliseconds passed between ticks of its ticker.
 */
public abstract class Actor extends DisplayObjectContainer {
	private final DisplayObject myDob;
	private Ticker myTicker;
	private boolean myIsPlay = false;
	private long myLastTickTime = -1;
	private float myZ = 0;
	private float myWidth = 0;
	private float myHeight = 0;

	/**
	 * Held in a field so the same instance can be removed from the ticker later.
	 */
	private final EventListener<Event> myTickListener = e -> onTick();

	public Actor(DisplayObject dob) {
		super();
		myDob = dob;
		addChild(dob);
	}

	@Override
	protected void doDispose() {
		setTicker(null);
	}

	public DisplayObjectContainer getContainer() {
		return (DisplayObjectContainer) myDob;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public float getZ() {
		return myZ;
	}

	public void setZ(float value) {
		myZ = value;
	}

	public void setWidth(float value) {
		myWidth = value;
		updateHitRect();
	}

	public void setHeight(float value) {
		myHeight = value;
		updateHitRect();
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	private void updateHitRect() {
		// The hit area is centred on x and rises above the origin: width 40 and height 20 span x
		// -20..20 and y -20..0.
		myHitRect = new ClipRect(-myWidth / 2, -myHeight, myWidth, myHeight);
	}

	public void setTicker(Ticker ticker) {
		if (myTicker == ticker) return;
		if (myTicker != null) myTicker.onTick.remove(myTickListener);
		myTicker = ticker;
		myLastTickTime = -1;
		if (myTicker != null) myTicker.onTick.add(myTickListener);
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Reset so the first tick after a play change reports dt 0 rather than the time since the
		// previous tick.
		myLastTickTime = -1;
		doPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	protected void doPlay(boolean value) {
	}

	private void onTick() {
		long now = myTicker.currentTime;
		// The first tick after a reset gives 0; ticks at 1000 and 1016 then give 16.
		float dt = myLastTickTime == -1 ? 0 : now - myLastTickTime;
		myLastTickTime = now;
		if (myIsPlay && !myIsDisposed) tick(dt);
	}

	/**
	 * dt is in milliseconds.
	 */
	public void tick(float dt) {
	}
}
