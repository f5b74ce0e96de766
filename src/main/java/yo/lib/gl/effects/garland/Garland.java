package yo.lib.gl.effects.garland;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.model.NewYearMonitor;

/**
 * New year garland: the bulbs (children of its container) blink in turn while it is dark, and the
 * garland is up only in the new year days of its monitor.
 * Style: 1 all together, 2 odd and even in turn, 3 a running light, 4 random twinkle.
 */
public class Garland {
	public float period = 3000;
	public float offPhase = 0.5f;

	private final DisplayObjectContainer myContainer;
	private final Ticker myTicker;
	private NewYearMonitor myMonitor;
	private int myStyle = 1;
	private boolean myIsPlay = false;
	private boolean myIsDark = false;
	private long myTime = 0;
	private long myLastTickTime = -1;
	private final java.util.Random myRandom = new java.util.Random(7);

	private EventListener<Event> onTick = event -> tick();

	private EventListener<Event> onGarlandsVisibleChange = event -> update();

	public Garland(DisplayObjectContainer container, Ticker ticker) {
		myContainer = container;
		myTicker = ticker;
	}

	public void dispose() {
		setPlay(false);
		setNewYearMonitor(null);
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myMonitor = monitor;
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		update();
	}

	public void setStyle(int style) {
		myStyle = style;
		update();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		myLastTickTime = -1;
		if (value) myTicker.onTick.add(onTick);
		else myTicker.onTick.remove(onTick);
	}

	private void tick() {
		long now = myTicker.currentTime;
		if (myLastTickTime != -1) myTime += now - myLastTickTime;
		myLastTickTime = now;
		update();
	}

	/**
	 * The bulbs glow only in the dark; by day they take the color of the air around.
	 */
	public void updateLight(float[] airColorTransform, boolean isDark) {
		myIsDark = isDark;
		if (myContainer != null && !isDark) {
			myContainer.setColorTransform(airColorTransform);
		}
		else if (myContainer != null) {
			myContainer.setColorTransform(null);
		}
		update();
	}

	private void update() {
		if (myContainer == null) return;
		boolean up = myMonitor == null || myMonitor.toShowGarlands();
		myContainer.setVisible(up);
		if (!up) return;
		int n = myContainer.children.size();
		float phase = period <= 0 ? 0 : (myTime % (long) period) / period;
		for (int i = 0; i < n; i++) {
			DisplayObject bulb = myContainer.getChildAt(i);
			bulb.setAlpha(myIsDark && isBulbOn(i, n, phase) ? 1 : 0.35f);
		}
	}

	boolean isBulbOn(int i, int n, float phase) {
		switch (myStyle) {
			case 2:
				return (i % 2 == 0) == (phase < 0.5f);
			case 3:
				return n == 0 || (int) (phase * n) == i;
			case 4:
				return myRandom.nextFloat() > offPhase;
			default:
				return phase >= offPhase;
		}
	}
}
