package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;

/**
 * A wallpaper service whose engines draw with a GLSurfaceView.Renderer on a GL thread of their
 * own. The EGL surface set-up is left to the platform build; here the engine runs the renderer's
 * callbacks on its thread, one frame every frame interval while visible.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public class GLEngine extends Engine {
		private static final long FRAME_MS = 16;

		private HandlerThread myThread;
		private Handler myHandler;
		private GLSurfaceView.Renderer myRenderer;
		private boolean myIsVisible = false;
		private boolean myIsSurfaceCreated = false;
		private volatile long myFrameMs = FRAME_MS;

		private final Runnable myFrame = new Runnable() {
			@Override
			public void run() {
				if (myRenderer == null || !myIsVisible || !myIsSurfaceCreated) return;
				myRenderer.onDrawFrame(null);
				myHandler.postDelayed(this, myFrameMs);
			}
		};

		public GLEngine() {
			myThread = new HandlerThread("GLWallpaperThread");
			myThread.start();
			myHandler = new Handler(myThread.getLooper());
		}

		public void setRenderer(GLSurfaceView.Renderer renderer) {
			myRenderer = renderer;
		}

		/**
		 * The time between two frames while visible (FRAME_MS when animated).
		 */
		public void setFrameInterval(long ms) {
			myFrameMs = ms;
			Handler h = myHandler;
			if (h != null && myIsVisible) {
				h.removeCallbacks(myFrame);
				h.post(myFrame);
			}
		}

		public void queueEvent(Runnable r) {
			if (myHandler != null) myHandler.post(r);
		}

		/**
		 * Runs r on the engine's thread after what is queued there and returns once it has run;
		 * what it throws is thrown here.
		 */
		public void queueEventAndWait(Runnable r) {
			RuntimeException[] error = new RuntimeException[1];
			CountDownLatch done = new CountDownLatch(1);
			Runnable run = () -> {
				try {
					r.run();
				} catch (RuntimeException e) {
					error[0] = e;
				} finally {
					done.countDown();
				}
			};
			// on the engine's thread itself, or once it has ended, r runs here
			if (Thread.currentThread() == myThread || myHandler == null || !myHandler.post(run)) {
				run.run();
			}
			try {
				done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (error[0] != null) throw error[0];
		}

		public void requestRender() {
			queueEvent(() -> {
				if (myRenderer != null && myIsSurfaceCreated) myRenderer.onDrawFrame(null);
			});
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			queueEvent(() -> {
				myIsSurfaceCreated = true;
				if (myRenderer != null) myRenderer.onSurfaceCreated(null, null);
			});
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			queueEvent(() -> {
				if (myRenderer != null) myRenderer.onSurfaceChanged(null, width, height);
			});
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			queueEventAndWait(() -> myIsSurfaceCreated = false);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			myIsVisible = visible;
			myHandler.removeCallbacks(myFrame);
			if (visible) myHandler.post(myFrame);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			myHandler.removeCallbacksAndMessages(null);
			myThread.quitSafely();
			myHandler = null;
			myThread = null;
		}
	}
}
