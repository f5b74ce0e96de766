/*
 * Hosts the app's GL rendering on an Android GLSurfaceView. The constructor sets up an OpenGL ES 2
 * context with an AppThreadController as renderer and hooks that renderer's render and created
 * signals. Touches are copied and replayed into the stage on the GL thread, while touchEvents
 * reports them on the UI thread. With Logger.ignorePause, onPause only marks the view paused, and
 * the real GLSurfaceView pause happens after the next drawn frame; onResume then resumes only if
 * that pause took place.
 */
package yo.app.display;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.Renderer;
import rs.lib.display.Stage;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.BaseThreadController;

import yo.app.App;
import yo.app.view.AppView;

public class AppSurfaceView extends GLSurfaceView {

	private EventListener createdListener =  (EventListener<Event>) event -> {
		onCreated(event);
	};
	
	private EventListener resumeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onResumeEvent((Event)event);
		}
		
		// Runs after each frame: on the dispatcher, the first frame after a deferred pause
		// performs the real pause, and pauseHandled stops it from repeating.
		public void onResumeEvent(Event e) {
			RsSystemContext context = RsSystemContext.getInstance();
			context.dispatcher.postQueued(() -> {
				AppSurfaceView view = AppSurfaceView.this;
				if (!view.paused) return null;
				if (view.pauseHandled) return null;
				view.pauseHandled = true;
				AppSurfaceView.super.onPause();
				return null;
			});
		}
	};
	
	/**
	 * Frames were drawn; told on the main thread, once for the frames drawn since the last time.
	 */
	public Signal<Event> onRender = new Signal<Event>();
	/**
	 * Volatile because it is set on the render thread and cleared on the main thread.
	 */
	private volatile boolean myIsRenderPending;
	// frames drawn while one notice waits for the main thread are told by that notice
	private EventListener renderListener = (EventListener<Event>) event -> {
		if (myIsRenderPending) return;
		myIsRenderPending = true;
		RsSystemContext.getInstance().mainThread.enqueue(() -> {
			// Cleared before dispatching, so a frame drawn during the dispatch schedules the next
			// notice.
			myIsRenderPending = false;
			onRender.dispatch(null);
			return null;
		});
	};

	private App app;
    public rs.lib.display.Renderer controller;
	public Signal<TouchEvent> touchEvents = new Signal<TouchEvent>();
	private boolean paused = false;
	private boolean pauseHandled = false;
	public Signal createdEvent = new Signal<>();
	public boolean rendered = false;
	
	public AppSurfaceView(App app) {
		super(app.getContext());
		this.app = app;
		
		// The client version and config chooser have to be set before setRenderer, as
		// GLSurfaceView requires.
		setEGLContextClientVersion(2);
		
		
		controller = new AppThreadController(this, "app");
		rs.lib.display.Renderer renderer = controller;
		renderer.renderedSignal.add(resumeListener);
		renderer.renderedSignal.add(renderListener);
		renderer.debugMode = Logger.debugRendering;
		renderer.createdSignal.add(createdListener);
		try {
			// Asks for 8-bit RGBA, no depth buffer and a 1-bit stencil; a failure is only logged.
			super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		setRenderer(renderer);
		// Lets the renderer ask for frames; in continuous mode frames are drawn regardless.
		renderer.renderRequester = this::requestRender;
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		
		// setPreserveEGLContextOnPause exists only from API 11.
		if(Build.VERSION.SDK_INT >= 11 && Logger.preserveEglContext)
			setPreserveEGLContextOnPause(true);
	}

	public void release () {
		// Listeners are detached before dispose; afterwards controller is null, so
		// getThreadController and touch dispatch must not run.
		controller.renderedSignal.remove(resumeListener);
		controller.renderedSignal.remove(renderListener);
		controller.createdSignal.remove(createdListener);
		controller.dispose();
		controller = null;
	}
	
	private void onCreated (Event e) {
		rendered = true;
		createdEvent.dispatch(new Event("created"));
	}
	
	@Override
	public void onPause() {
		paused = true;
		if (Logger.ignorePause) {
			return;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (paused) {
			paused = false;
		}
		
		// When ignorePause left the GL thread running, there is nothing to resume.
		if(Logger.ignorePause && !pauseHandled){
			return;
		}
		super.onResume();
		// Reset so the next deferred pause can be performed.
		pauseHandled = false;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// The framework may recycle the event after this returns, so a copy is queued;
		// dispatchTouch recycles the copy once the stage has it.
		final MotionEvent eventCopy = MotionEvent.obtain(event);
		long total = System.currentTimeMillis();
		queueEvent(() -> AppSurfaceView.this.dispatchTouch(eventCopy, total));
		// users input
		TouchEvent t = new TouchEvent(event, System.currentTimeMillis());
		touchEvents.dispatch(t);
		// Every touch is reported as consumed.
		return true;
	}
	
	private void dispatchTouch(MotionEvent event, long startTime){
		if (controller.getThreadController() == null) return;
		AppView appView = app.getView();
		Stage stage = appView.getStage();
		if (stage == null) return; 
		stage.dispatchMotionEvent(event, startTime);
		event.recycle();
	}
	
	public BaseThreadController getThreadController () {
		return controller.getThreadController();
	}
	
}
