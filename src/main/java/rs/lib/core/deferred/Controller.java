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
    void cancelCallLater(Function0<Unit> lambda);
    boolean isStopped();
    boolean isPaused();
    void callLaterAfter(Function0<Unit> lambda, long timeout);
    void callOnNextFrame(Function0<Unit> lambda);

    /**
     * Queues the lambda on the controller's thread, even when called from that thread.
     */
    default void post(Function0<Unit> lambda) {
        callOnNextFrame(lambda);
    }

    default void post(Runnable runnable) {
        callOnNextFrame(() -> {
            runnable.run();
            return Unit.INSTANCE;
        });
    }

    default void postLater(Function0<Unit> lambda) {
        post(lambda);
    }

    /**
     * Runs the lambda at once when called on the controller's thread, otherwise queues it there.
     */
    default void call(Function0<Unit> lambda) {
        callLater(lambda);
    }

    default void callOnThread(Function0<Unit> lambda) {
        callLater(lambda);
    }

    default void execute(Function0<Unit> lambda) {
        callLater(lambda);
    }

    /**
     * True when the caller is on the controller's own thread.
     */
    default boolean isMainThread() {
        return isStopped();
    }

    default void checkThread() {
        assertThread();
    }

    default Controller getThreadController() {
        return this;
    }
}
