/*
 * A Renderer whose thread controller is a GLSurfaceViewThreadController built on the view passed
 * in, as AppSurfaceView uses it.
 */
package yo.app.display;

import android.opengl.GLSurfaceView;

import rs.lib.display.Renderer;
import rs.lib.thread.BaseThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

public class AppThreadController extends Renderer {

	private final GLSurfaceView view;

	public AppThreadController(GLSurfaceView view, String name) {
		super(name);
		this.view = view;
	}

	@Override
	protected BaseThreadController createThreadController() {
		return new GLSurfaceViewThreadController(view);
	}

}
