/*
 * Thread controller that delivers callbacks by queueing them on a GLSurfaceView, which runs queued
 * events on its rendering thread. Delayed callbacks and thread checks come from
 * BaseThreadController.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.Logger;
import rs.lib.core.Action2;
import rs.lib.util.Utils;

public final class GLSurfaceViewThreadController extends BaseThreadController {
    private GLSurfaceView view;

    @Override
    public void dispose() {
        Logger.logDebug("GLSurfaceViewThreadController.dispose()");
        // Cleared before the base dispose, so callOnNextFrame drops callbacks from then on.
        this.view = null;
        super.dispose();
    }

    @Override
    public void callOnNextFrame(Function0<Unit> lambda) {
        // After dispose the view is null, so the callback is dropped and an analytics event with a
        // stack trace is logged.
        if (this.view == null) {
            Logger.logAnalyticsEvent("GLSurfaceViewThreadController.queueEvent(), myView is null", Utils.stackTraceToString(new RuntimeException()));
        }
        else {
            Function0 action = new ViewEventLambda(lambda);
            GLSurfaceView surface = this.view;

            surface.queueEvent(new GlViewRunnable(action));
        }
    }

    @Override
    public void callLaterAction(Action2 mpRunnable) {
        Function0 r = new ViewRunnableLambda(mpRunnable);
        // No null check here, unlike callOnNextFrame, so calling this after dispose throws.
        GLSurfaceView surface = this.view;

        surface.queueEvent(new GlViewRunnable(r));
    }

    public GLSurfaceViewThreadController(GLSurfaceView view) {

        this.view = view;
        Logger.logDebug("GLSurfaceViewThreadController()");
    }
}
