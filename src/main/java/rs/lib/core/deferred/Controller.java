package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.Action2;
import rs.lib.core.event.Signal;

/**
 * Per-thread scheduler that a Deferrer and Signal rely on for posting callbacks and for thread
 * checks.
 */
public interface Controller {
    Signal<?> getSignal();
    void callLater(Function0<Unit> lambda);
    Deferrer getDeferrer();
    void callLaterAction(Action2 action);
    /**
     * Expected to throw when called from a thread other than the controller's own.
     */
    void assertThread();
    void callOnNextFrame(Function0<Unit> lambda);
    boolean isStopped();
    boolean isPaused();
    void callLaterAfter(Function0<Unit> lambda, long timeout);
    void cancelCallLater(Function0<Unit> lambda);
}
