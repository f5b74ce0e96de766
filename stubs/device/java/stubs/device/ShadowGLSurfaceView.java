package stubs.device;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's GL surface under Robolectric (robolectric.properties names it): there
 * is no EGL here, so instead of the platform's GL thread a thread of its own runs the view's
 * renderer as a device would: surface created once the view has a size, surface changed with each
 * new size, a frame every 16 ms while resumed (or on request in the dirty mode), and the queued
 * events in order. GL calls themselves draw nothing under Robolectric.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final long FRAME_MS = 16;

	@RealObject
	private GLSurfaceView myView;
	private GLSurfaceView.Renderer myRenderer;
	private HandlerThread myThread;
	private volatile Handler myHandler;
	private volatile int myRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private volatile boolean myIsPaused;
	private volatile boolean myIsDirty = true;
	private boolean myIsCreated;
	private int myWidth;
	private int myHeight;

	private final Runnable myFrame = new Runnable() {
		@Override
		public void run() {
			Handler handler = myHandler;
			if (handler == null) {
				return;
			}
			handler.removeCallbacks(this);
			if (myIsPaused) {
				return;
			}
			int width = myView.getWidth();
			int height = myView.getHeight();
			if (width == 0 || height == 0) {
				handler.postDelayed(this, FRAME_MS);
				return;
			}
			if (!myIsCreated) {
				myIsCreated = true;
				myRenderer.onSurfaceCreated(null, null);
			}
			if (width != myWidth || height != myHeight) {
				myWidth = width;
				myHeight = height;
				myRenderer.onSurfaceChanged(null, width, height);
			}
			if (myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || myIsDirty) {
				myIsDirty = false;
				myRenderer.onDrawFrame(null);
			}
			if (myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				handler.postDelayed(this, FRAME_MS);
			}
		}
	};

	@Implementation
	protected void setEGLContextClientVersion(int version) {
	}

	@Implementation
	protected void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
	}

	@Implementation
	protected void setPreserveEGLContextOnPause(boolean preserve) {
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		myRenderer = renderer;
		myThread = new HandlerThread("GLThread");
		myThread.start();
		myHandler = new Handler(myThread.getLooper());
		myHandler.post(myFrame);
	}

	@Implementation
	protected void setRenderMode(int mode) {
		myRenderMode = mode;
		schedule();
	}

	@Implementation
	protected int getRenderMode() {
		return myRenderMode;
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		if (myHandler != null) {
			myHandler.post(event);
		}
	}

	@Implementation
	protected void requestRender() {
		myIsDirty = true;
		schedule();
	}

	@Implementation
	protected void onPause() {
		myIsPaused = true;
	}

	@Implementation
	protected void onResume() {
		myIsPaused = false;
		schedule();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (myThread != null) {
			myThread.quitSafely();
			myThread = null;
			myHandler = null;
		}
	}

	private void schedule() {
		if (myHandler != null) {
			myHandler.post(myFrame);
		}
	}
}
