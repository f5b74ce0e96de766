package yo.app.gl;

import rs.lib.Logger;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;

import yo.app.App;
import yo.app.display.AppSurfaceView;

/**
 * The app's GL view: the surface the stage is drawn on. onSurfaceCreated tells when the GL
 * surface and its thread are there.
 */
public class AppGlView extends AppSurfaceView {
	/**
	 * Debug aids of the GL view, set up when debug logging is on.
	 */
	public static class DebugController {
		private SoundManager mySoundManager;

		public void setSoundManager(SoundManager soundManager) {
			mySoundManager = soundManager;
			Logger.logDebug("AppGlView debug: sound manager " + (soundManager != null ? "set" : "cleared"));
		}
	}

	public Signal<Event> onSurfaceCreated = new Signal<>();
	public DebugController debugController = new DebugController();

	/**
	 * The stage is made on the GL thread, once the renderer has its thread.
	 */
	private final EventListener<Event> myOnCreated = e -> {
		if (controller.stage == null) {
			controller.stage = new Stage(controller);
		}
		onSurfaceCreated.dispatch(e);
	};

	public AppGlView(App app) {
		super(app);
		createdEvent.add(myOnCreated);
	}
}
