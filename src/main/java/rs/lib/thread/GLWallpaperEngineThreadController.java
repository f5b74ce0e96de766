/*
 * Thread controller that delivers callbacks by passing them to the wallpaper engine's queueEvent.
 * Delayed callbacks and thread checks come from BaseThreadController.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.Logger;
import rs.lib.core.Action2;
import rs.lib.gl.GLWallpaperService;

public final class GLWallpaperEngineThreadController extends BaseThreadController {
    private GLWallpaperService.GLEngine engine;

    @Override
    public void dispose() {
        Logger.logDebug("GLWallpaperEngineThreadController.dispose()");
        this.engine = null;
        super.dispose();
    }

    @Override
    public void callOnNextFrame(Function0<Unit> lambda) {
        // Once dispose has cleared the engine, callbacks are dropped without logging.
        if (this.engine == null) {
            return;
        }
        Runnable r = new WallpaperLambdaRunnable(lambda);
        GLWallpaperService.GLEngine currentEngine = this.engine;

        currentEngine.queueEvent(r);
    }

    @Override
    public void callLaterAction(Action2 mpRunnable) {
        // Same silent drop after dispose as callOnNextFrame.
        if (this.engine == null) {
            return;
        }
        Function0 action = new WallpaperRunnableLambda(mpRunnable);
        GLWallpaperService.GLEngine currentEngine = this.engine;

        currentEngine.queueEvent(new WallpaperRunnable(action));
    }

    public GLWallpaperEngineThreadController(GLWallpaperService.GLEngine engine) {
        // Registers the constructing thread as the owner for the base thread checks.
        super();
        this.engine = engine;
    }
}
