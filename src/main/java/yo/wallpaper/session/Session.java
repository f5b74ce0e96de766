/*
 * Owns the wait screen for one showing of the wallpaper. start() creates the screen, adds it to
 * the stage and records it in the wallpaper's state. dispose() stops the screen and forgets it, so
 * a later start() creates a new one.
 */
package yo.wallpaper.session;

import yo.host.control.WaitScreenController;
import yo.wallpaper.WallpaperController;

/**
 * One showing of the wallpaper: its wait screen, put over the stage while a location or a
 * landscape loads.
 */
public class Session {
    private final WallpaperController myController;
    private WaitScreenController myWaitScreenController;

    public Session(WallpaperController controller) {
        myController = controller;
    }

    public void start() {
        // A second start() without dispose() does nothing, so the stage never gets two wait
        // screens.
        if (myWaitScreenController != null) return;
        WallpaperState state = myController.getWallpaper().getController();
        WaitScreenController wsc = new WaitScreenController(myController.getWallpaper().getGlRenderer());
        wsc.name = "WaitScreenController.Wallpaper";
        state.stageModel.stage.addChild(wsc.getWaitScreen());
        // Recorded in the shared state so other code can reach the screen without this session.
        state.waitScreen = wsc.getWaitScreen();
        myWaitScreenController = wsc;
    }

    public void dispose() {
        if (myWaitScreenController == null) return;
        myWaitScreenController.stop();
        // Cleared so that start() runs again and getWaitScreenController() returns null.
        myWaitScreenController = null;
    }

    public WaitScreenController getWaitScreenController() {
        return myWaitScreenController;
    }
}
