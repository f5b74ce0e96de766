package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.deferred.Controller;

/**
 * Controller of a thread that runs its own loop (the GL thread): delayed calls wait in the
 * controller until runPendingEvents() runs them on that thread.
 */
public abstract class ThreadController implements Controller {
    private final EventTimer timer = new EventTimer();

    /**
     * Runs the delayed calls that are due, on the controller's thread.
     */
    public final class EventTimer {
        private EventTimer() {
        }

        public void validate() {
            runPendingEvents();
        }
    }

    public abstract void runPendingEvents();

    public abstract void markDisposed(boolean set);

    public EventTimer getTimer() {
        return timer;
    }

    public void postDelayed(Function0<Unit> lambda, long delay) {
        callLaterAfter(lambda, delay);
    }

    /**
     * After shutdown the controller counts as paused: calls run inline on the caller's thread.
     */
    public void shutdown(boolean value) {
        markDisposed(value);
    }
}
