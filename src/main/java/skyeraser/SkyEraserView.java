package skyeraser;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.BaseThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

/**
 * The GL view the photo editor draws the live sky in, behind the photo with its sky cut out. Its
 * stage (root) is made on the GL thread when the surface is first created; events then gets
 * "created".
 */
public class SkyEraserView extends GLSurfaceView {

	public static class SkyRenderer extends rs.lib.display.Renderer {
		public Stage root;
		private final GLSurfaceView myView;

		public SkyRenderer(GLSurfaceView view) {
			super("skyEraser");
			myView = view;
		}

		@Override
		protected BaseThreadController createThreadController() {
			BaseThreadController controller = new GLSurfaceViewThreadController(myView);
			root = new Stage(this);
			stage = root;
			return controller;
		}
	}

	public final Signal<Event> events = new Signal<>();
	public final SkyRenderer stage;

	private final EventListener myCreatedListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			events.dispatch((Event) event);
		}
	};

	public SkyEraserView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		stage = new SkyRenderer(this);
		stage.createdSignal.add(myCreatedListener);
		setRenderer(stage);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		stage.renderRequester = this::requestRender;
	}

	public void dispose() {
		stage.createdSignal.remove(myCreatedListener);
		events.removeAll();
		stage.dispose();
	}
}
