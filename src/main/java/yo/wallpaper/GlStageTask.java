/*
 * Renderer for a GL wallpaper engine; its only override returns a
 * GLWallpaperEngineThreadController built from the engine passed to the constructor, so the
 * renderer's thread control goes through that engine.
 */
package yo.wallpaper;

import rs.lib.gl.GLWallpaperService;
import rs.lib.display.Renderer;
import rs.lib.thread.BaseThreadController;
import rs.lib.thread.GLWallpaperEngineThreadController;

public class GlStageTask extends Renderer {
	private final GLWallpaperService.GLEngine stageOwner;

	public GlStageTask(GLWallpaperService.GLEngine stageOwner, String tag) {
        super(tag);
        this.stageOwner = stageOwner;
    }

    @Override
    protected BaseThreadController createThreadController() {
		return new GLWallpaperEngineThreadController(stageOwner);
    }
}
