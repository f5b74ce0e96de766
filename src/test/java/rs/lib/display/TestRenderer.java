/*
 * Sets up a Renderer that Robolectric tests can use to build a stage and draw frames by hand.
 */
package rs.lib.display;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.RsSystemContext;
import rs.lib.core.Action2;
import rs.lib.thread.BaseThreadController;

import org.robolectric.RuntimeEnvironment;

/**
 * A renderer whose "GL thread" is the test's main thread: queued calls go to the main looper.
 * frame() runs one onDrawFrame().
 */
public class TestRenderer extends Renderer {

	public TestRenderer() {
		super("test");
		// The system context is set up first, then the surface is created with null GL arguments,
		// since the test has no real GL objects.
		RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		onSurfaceCreated(null, null);
	}

	public static Stage createStage(TestRenderer renderer) {
		Stage stage = new Stage(renderer);
		stage.name = "stage";
		// The renderer gets its stage before onSurfaceChanged. The 800 by 600 surface size holds
		// all the touch coordinates the tests use.
		renderer.stage = stage;
		renderer.onSurfaceChanged(null, 800, 600);
		return stage;
	}

	public void frame() {
		onDrawFrame(null);
	}

	@Override
	protected BaseThreadController createThreadController() {
		return new BaseThreadController() {
			// Only these two calls are routed to the main looper, so they run when a test idles
			// the looper, not at once.
			private final Handler myHandler = new Handler(Looper.getMainLooper());

			@Override
			public void callOnNextFrame(Function0<Unit> lambda) {
				myHandler.post(lambda::invoke);
			}

			@Override
			public void callLaterAction(Action2 action) {
				myHandler.post(action::run);
			}
		};
	}
}
