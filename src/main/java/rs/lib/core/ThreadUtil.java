/*
 * Reports the current thread's identity and looks up the Controller registered for it in
 * ControllerRegistry.
 */
package rs.lib.core;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;

public final class ThreadUtil {

    public static final Number threadId() {
        Thread thread = Thread.currentThread();
        return Long.valueOf(thread.getId());
    }

    /**
     * Uses Thread.toString(), so the text carries more than the bare thread name.
     */
    public static final String threadName() {
        String result = Thread.currentThread().toString();
        return result;
    }

    /**
     * Throws NullPointerException when no controller is registered for the calling thread.
     */
    public static final Controller currentController() {
        Controller controller = ControllerRegistry.instance.getCurrent();
        if (controller == null) {
            Intrinsics.throwNpe();
        }
        return controller;
    }
}
