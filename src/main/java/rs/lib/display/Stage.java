/*
 * Acts as the root of the display tree: children added or removed directly get their stage set or
 * cleared. The stage registers itself under the thread that built it, so getCurrentStage can find
 * it from that thread. It owns the pointer dispatcher, frame ticker, main and GL renderers, GL
 * buffer manager and a 12-hour cleanup timer, all made in the constructor and released in
 * doDispose. setViewSize records the size and orientation and fires resizeSignal on change. Key
 * events go to keySignal listeners first and then to the GL renderer's input handler.
 */
package rs.lib.display;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.render.FrameTicker;
import rs.lib.display.render.MainRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.buffer.GlBufferManager;
import rs.lib.gl.renderer.GlRenderer;
import rs.lib.util.Timer;

public class Stage extends DisplayObjectContainer {

	// ////////////////////////////////////////////////////
	// / PROPERTIES
	// //////////////////////////////////////////////////
	private int viewWidth;
	/**
	 * View size in pixels from setViewSize, zero until its first call; the stage size getters
	 * return the same values.
	 */
	private int viewHeight;
	/**
	 * Set when width is not larger than height, so a square view counts as portrait.
	 */
	private boolean portrait;

	/**
	 * Nulled in doDispose.
	 */
	public Renderer renderer;

	public float[] transform;
	public float[] inverseTransform;
	public float[] tempTransform;

	/**
	 * Shared by all stages; each entry is keyed by its stage's own thread and removed when that
	 * stage is disposed.
	 */
	private static HashMap<Thread, Stage> stageByThread = new HashMap<Thread, Stage>();
	private MouseDispatcher mouseDispatcher;
	private FrameTicker frameTicker;
	private GlRenderer glRenderer;
	private MainRenderer mainRenderer;
	private GlBufferManager glBufferManager;
	private Timer cleanupTimer;

	public Signal resizeSignal;
	/**
	 * The same signal object as resizeSignal, so listeners on either name get every resize.
	 */
	public Signal onResize;
	public Signal keySignal;
	/**
	 * Fired on each cleanup timer tick, just before halfDayEvent.
	 */
	public Signal invalidateSignal;
	/**
	 * Sent every 12 hours by the cleanup timer, for owners that drop what they no longer use.
	 */
	public Signal<Event> halfDayEvent = new Signal<Event>();

	/**
	 * The stage's frame clock; pausing it stops the frame ticks.
	 */
	public FrameTicker ticker;
	public final RenderOptions renderOptions = new RenderOptions();
	private final ScaleInfo scaleInfo = new ScaleInfo();
	private boolean fullScreen;
	private boolean myIsStageVisible = true;

	/**
	 * Red, green and blue from 0 to 1, written by setBackgroundColor.
	 */
	final protected float[] backgroundColor = { 0, 0, 0 };

	private PointD pointerState = new PointD();

	// ////////////////////////////////////////////////////
	// / METHODS
	// //////////////////////////////////////////////////
	public Stage(Renderer renderer_) {
		// The stage registers in the per-thread map before the helpers that take this stage are
		// built, and the cleanup timer starts last, once its listener is attached.
		transform = ColorTransforms.create();
		inverseTransform = ColorTransforms.create();
		tempTransform = ColorTransforms.create();
		resizeSignal = new Signal<Object>();
		onResize = resizeSignal;
		keySignal = new Signal<Object>();
		renderer = renderer_;

		invalidateSignal = new Signal<Object>();

        Logger.logDebug("Stage(), myThread=" + myThread);

		stageByThread.put(myThread, this);

		myInteractive = true;

		mouseDispatcher = new MouseDispatcher(this);
		frameTicker = new FrameTicker();
		ticker = frameTicker;
		mainRenderer = new MainRenderer(renderer_);
		glRenderer = new GlRenderer(this);
		glBufferManager = new GlBufferManager(this);

		cleanupTimer = new Timer(43200000L); // 12 hours
		cleanupTimer.tickEvent.add(invalidateListener);

        cleanupTimer.start();
	}

	/**
	 * Leaves the thread map first, then disposes and nulls each helper; the pointer dispatcher is
	 * only dropped. Afterwards the helper getters return null, and getCurrentStage on this thread
	 * returns null.
	 */
	@Override
	protected void doDispose() {
        Logger.logDebug("Stage.doDispose()");

        stageByThread.remove(myThread);
		renderer = null;

		mainRenderer.dispose();
		mainRenderer = null;

		frameTicker.dispose();
		frameTicker = null;
		ticker = null;

		glRenderer.dispose();
		glRenderer = null;

		glBufferManager.dispose();
		glBufferManager = null;

		mouseDispatcher = null;
		
		if (cleanupTimer != null)
		{
			cleanupTimer.tickEvent.remove(invalidateListener);
			cleanupTimer.stop();
			cleanupTimer = null;
		}
	}

	public void dispatchMotionEvent(MotionEvent event, long timestamp) {
		// Wraps the platform event with its timestamp and hands it to the pointer dispatcher,
		// which exists only until dispose.
		StagePointerEvent e = new StagePointerEvent(event, timestamp);

		mouseDispatcher.dispatch(e, timestamp);
	}

	// returns if external event handlers should be ignored
	// this happen when some key was consumed by some stage objects
	public boolean dispatchKeyEvent(KeyEvent e_, long timestamp_) {
		boolean result = false;

		StageKeyEvent event = new StageKeyEvent(e_, timestamp_);
		keySignal.dispatch(event);

		// keySignal listeners see the event first; the GL renderer's input handler is asked only
		// when none of them consumed it.
		if (event.consumed || glRenderer.getInputHandler().handle(event)) {
			result = true;

		}

		return result;
	}

	public void setBackgroundColor(int value_) {
		// The top byte is ignored; 0x336699 gives 0.2, 0.4 and 0.6.
		backgroundColor[0] = ((value_ >> 16) & 0xFF) / 255f;
		backgroundColor[1] = ((value_ >> 8) & 0xFF) / 255f;
		backgroundColor[2] = (value_ & 0xFF) / 255f;
	}

	/**
	 * Skips the container's own transform step and only asks each child, in order, to update.
	 */
	@Override
	protected void updateTransform() {
		int size = children.size();
		for (int i = 0; i < size; i++) {
			DisplayObject object = children.get(i);
			object.updateTransform();
		}
	}

	public void setViewSize(int width_, int height_) {
		// Unchanged sizes return early, so calling setViewSize(1080, 1920) twice fires
		// resizeSignal once; the signal carries no payload.
		if (viewWidth == width_ && viewHeight == height_) return;
		viewWidth = width_;
		viewHeight = height_;
		
		portrait = width_ <= height_;

		resizeSignal.dispatch(null);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Stage size is reported as the view size unchanged.
	 */
	public int getStageWidth() {
		return viewWidth;
	}

	public int getStageHeight() {
		return viewHeight;
	}

	public ScaleInfo getScaleInfo() {
		return scaleInfo;
	}

	/**
	 * Whether the stage fills the whole screen; set by the view that shows it.
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean value) {
		fullScreen = value;
	}

	/**
	 * Whether the landscape shows on the stage; without it the screen lays out its panels alone.
	 */
	public boolean isStageVisible() {
		return myIsStageVisible;
	}

	public void setStageVisible(boolean value) {
		myIsStageVisible = value;
	}

	@Override
	public void addChild(DisplayObject _displayContainerChild) {
		// The child is added first and then pointed at this stage; removeChild clears it back to
		// null.
		super.addChild(_displayContainerChild);

		_displayContainerChild.setStage(this);
	}

	@Override
	public void addChildAt(DisplayObject _displayContainerChild, int _position) {
		super.addChildAt(_displayContainerChild, _position);

		_displayContainerChild.setStage(this);
	}

	@Override
	public void removeChild(DisplayObject _displayContainerChild) {
		super.removeChild(_displayContainerChild);

		_displayContainerChild.setStage(null);
	}

	private EventListener invalidateListener = new EventListener() {

		@Override
		public void onEvent(Object event_) {
			// Runs on each tick of the cleanup timer; added in the constructor and removed in
			// doDispose.
			onInvalidate((Event) event_);
		}

		public void onInvalidate(Event event_) {
			invalidateSignal.dispatch(null);
			halfDayEvent.dispatch(null);
		}
	};
	
	public GlRenderer getGlRenderer() {
		return glRenderer;
	}

	public GlBufferManager getGlBufferManager() {
		return glBufferManager;
	}
	
	public Boolean isPortrait() {
		return portrait;
	}

	public FrameTicker getFrameTicker() {
		return frameTicker;
	}

	public MainRenderer getMainRenderer() {
		return mainRenderer;
	}

	public MouseDispatcher getMouseDispatcher() {
		return mouseDispatcher;
	}

	/**
	 * Returns null on a thread whose stage was disposed or that never built one.
	 */
	public static synchronized Stage getCurrentStage() {
		return stageByThread.get(Thread.currentThread());
	}	

	/**
	 * The UI scale the stage's content is laid out for: density units per pixel of the UI dpi the
	 * app chose.
	 */
	public static class ScaleInfo {
		/**
		 * Read once per ScaleInfo, and the stage makes its single instance when it is built, so
		 * later changes to uiDpiId don't reach it.
		 */
		public float scale = DeviceMetrics.uiDpiScales[DeviceMetrics.uiDpiId];
	}

	/**
	 * How content on the stage animates; with instant transitions fades and slides jump to their
	 * end (the renderer's instant fade, for slow devices and tests).
	 */
	public class RenderOptions {
		private boolean myInstantTransitions;

		public boolean isInstantTransitions() {
			// True when either the own flag or the renderer's instant fade asks for it; after
			// dispose the renderer is null and only the flag counts.
			return myInstantTransitions || (renderer != null && renderer.isInstantFade());
		}

		public void setInstantTransitions(boolean value) {
			myInstantTransitions = value;
		}
	}
}
