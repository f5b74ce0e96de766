/*
 * Maps thread ids to Controller instances so code can find the controller of the thread it runs
 * on. The map and lock are static, and every access to the map holds the lock, so registering and
 * looking up from different threads is serialized.
 */
package rs.lib.core.deferred;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Allows to get external access to the controllers registered for threads
 */
public final class ControllerRegistry {
    public static final ControllerRegistry instance = new ControllerRegistry();

    private static final HashMap<Long, Controller> controllersByThread = new HashMap<>();
    private static final Object lock = new Object();

    private ControllerRegistry() {
    }

    public final Controller getCurrent() {
        Thread thread = Thread.currentThread();
        return getForThread(thread);
    }

    /**
     * Throws NullPointerException when the calling thread has no controller, where getCurrent
     * returns null instead.
     */
    public final Deferrer getCurrentDeferrer() {
        Controller current = getCurrent();
        if (current == null) {
            Intrinsics.throwNpe();
        }
        return current.getDeferrer();
    }

    /**
     * Registering again for the same thread id replaces the earlier controller.
     */
    public final void register(Controller controller, Thread thread) {
        synchronized (lock) {
            controllersByThread.put(thread.getId(), controller);
        }
    }

    /**
     * Removes by thread id alone; the controller argument is not compared with the stored entry.
     */
    public final void unregister(Controller controller, Thread thread) {
        synchronized (lock) {
            controllersByThread.remove(Long.valueOf(thread.getId()));
        }
    }

    public final Controller getForThread(Thread thread) {
        return getForThreadId(thread.getId());
    }

    public final Controller getForThreadId(long threadId) {
        Controller controller;
        synchronized (lock) {
            controller = controllersByThread.get(threadId);
        }
        return controller;
    }
}
