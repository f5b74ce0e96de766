/*
 * Runs callbacks for the thread that constructs the controller. callLater runs a callback inline
 * when it is called on that thread or after markDisposed; otherwise it hands the callback to the
 * subclass's callOnNextFrame. Delayed callbacks wait in two parallel lists kept sorted by due
 * time. The owning thread must call runPendingEvents to run the due ones, and the signal fires
 * afterwards. dispose releases the deferrer, the queues and the registry entry.
 */
package rs.lib.thread;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.core.event.Signal;

public abstract class BaseThreadController extends ThreadController {
    private final Thread thread;
    private boolean disposed;
    private final Deferrer deferrer = new Deferrer(this);
    private final Signal<?> eventSignal = new Signal<Object>();
    /**
     * Parallel to eventTimes: index i of both lists is one delayed callback, so every insert and
     * removal touches both lists at the same index.
     */
    private ArrayList<Function0<Unit>> eventRunnables = new ArrayList<Function0<Unit>>();
    private ArrayList<Long> eventTimes = new ArrayList<Long>();

    public BaseThreadController() {

        // The constructing thread becomes the owner that callLaterAfter, cancelCallLater and
        // runPendingEvents check against.
        Thread currentThread = Thread.currentThread();
        this.thread = currentThread;
        ControllerRegistry.instance.register(this, thread);
    }

    public final Thread getThread() {
        return thread;
    }

    @Override
    public Signal<?> getSignal() {
        return eventSignal;
    }

    @Override
    public Deferrer getDeferrer() {
        return deferrer;
    }

    @Override
    public synchronized boolean isPaused() {
        return disposed;
    }

    /**
     * Once set, isPaused and isStopped report true on every thread, so callLater runs callbacks
     * inline and the thread checks pass.
     */
    public synchronized void markDisposed(boolean set) {
        disposed = true;
    }

    public synchronized boolean isDisposed() {
        // Also true after dispose, which nulls the queues but leaves the flag alone.
        return disposed || eventRunnables == null;
    }

    /**
     * After this the queue fields are null, so callLaterAfter and runPendingEvents throw
     * NullPointerException if called later; cancelCallLater alone checks for null.
     */
    public void dispose() {
        getDeferrer().dispose();
        eventTimes.clear();
        eventTimes = null;
        eventRunnables.clear();
        eventRunnables = null;
        ControllerRegistry.instance.unregister(this, thread);
    }

    @Override
    public void callLater(Function0<Unit> runnable) {
        // Only a call from another thread on a live controller reaches the subclass queue.
        if (isPaused()) {
            runnable.invoke();
        }
        else {
            if (isStopped()) {
                runnable.invoke();
                return;
            }
            callOnNextFrame(runnable);
        }
    }

    @Override
    public void callLaterAfter(Function0<Unit> lambda, long delay) {
        if (Thread.currentThread() != thread && !isPaused()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }
        long newTime = System.currentTimeMillis() + delay;
        // insert before the first event that is due later, so the queue stays sorted by time
        int idx = -1;
        // Ties keep call order. With due times [100, 200], a new 200 passes both entries and is
        // appended at index 2, while a new 150 stops at index 1.
        for (int i = 0; i < eventTimes.size(); i++) {
            if (newTime >= eventTimes.get(i)) {
                continue;
            }
            idx = i;
            break;
        }
        if (idx == -1) {
            idx = eventTimes.size();
        }
        eventRunnables.add(idx, lambda);
        eventTimes.add(idx, newTime);
    }

    @Override
    public void cancelCallLater(Function0<Unit> lambda) {
        if (eventRunnables == null) {
            return;
        }
        if (Thread.currentThread() != thread && !isPaused()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }
        // Removes every queued occurrence of the same callback, logging if it reaches 1000
        // removals.
        int cycleCount = 0;
        while (cycleCount < 1000) {
            int idx = eventRunnables.indexOf(lambda);
            if (idx == -1) {
                return;
            }
            eventRunnables.remove(idx);
            eventTimes.remove(idx);
            cycleCount++;
        }
        if (cycleCount == 1000) {
            Logger.logSevere("removeCallbacks(), semms like an infinite loop");
        }
    }

    public void runPendingEvents() {

        if (Thread.currentThread() != thread) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }
        // The clock is read on each pass, so a callback that queues another with delay 0 has it
        // run in this same loop.
        while (true) {
            if (eventTimes.size() == 0) break;
            if (eventTimes.get(0) > System.currentTimeMillis()) break;

            // The entry leaves both lists before it runs, so a cancelCallLater from inside it
            // finds nothing and a throw does not leave it queued.
            eventTimes.remove(0);
            eventRunnables.remove(0).invoke();
        }
        // Fires on every call, even when nothing was due.
        Signal<?> signal = getSignal();
        signal.dispatch(null);
    }

    @Override
    public boolean isStopped() {

        return isPaused() || thread == Thread.currentThread();
    }

    @Override
    public void assertThread() {

        if (!isStopped()) {
            throw new IllegalThreadStateException("Not GL thread");
        }
    }
}
