package yo.wallpaper.session;

import rs.lib.display.Stage;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.wallpaper.WallpaperRenderer;

/**
 * The wallpaper engine's stage state: the stage with its landscape, the wait screen over it and
 * the renderer that draws them.
 */
public class WallpaperState {
    /**
     * The engine's stage and the landscape stage on it.
     */
    public static class StageModel {
        public final Stage stage;
        public YoStage yoStage;

        public StageModel(Stage stage) {
            this.stage = stage;
        }

        public void invalidate() {
            if (stage.renderer != null) {
                stage.renderer.requestRender();
            }
        }
    }

    public StageModel stageModel;
    public WaitScreen waitScreen;

    private WallpaperRenderer myEngine;

    public WallpaperRenderer getEngine() {
        return myEngine;
    }

    public void setEngine(WallpaperRenderer engine) {
        myEngine = engine;
    }
}
