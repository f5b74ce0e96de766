/*
 * Wraps the wallpaper stage's renderer, which is created lazily on first request and released by
 * dispose(). The constructor registers itself as the engine in the wallpaper's state, so other
 * code reaches it there.
 */
package yo.wallpaper;

import rs.lib.gl.renderer.GlRenderer;

/**
 * Draws the wallpaper's stage; paused, it stops asking for frames, so a still landscape costs
 * nothing between requested renders.
 */
public class WallpaperRenderer {
    private WallpaperController myController;
    private GlRenderer myRenderer;
    private boolean myIsPaused;

    public WallpaperRenderer(WallpaperController controller) {
        myController = controller;
        // Other code reads the engine from the wallpaper's state, so it must be set before that
        // state is used.
        controller.getWallpaper().getController().setEngine(this);
    }

    public void dispose() {
        if (myRenderer != null) {
            myRenderer.dispose();
            myRenderer = null;
        }
        myController = null;
    }

    public GlRenderer getRenderer() {
        // After dispose() the controller is null, so this returns null instead of making a new
        // renderer.
        if (myRenderer == null && myController != null) {
            myRenderer = new GlRenderer(myController.getWallpaper().getGlRenderer().stage);
        }
        return myRenderer;
    }

    public void setPaused(boolean value) {
        myIsPaused = value;
    }

    public boolean isPaused() {
        return myIsPaused;
    }
}
