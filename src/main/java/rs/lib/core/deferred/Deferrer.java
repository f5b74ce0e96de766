/*
 * Collects callbacks and runs them in batches from one runner posted through Controller.callLater.
 * enqueue appends a task and posts the runner only when it is neither posted nor draining; the
 * runner then drains batch after batch until the queue is empty. The queue, executing list and
 * flags are shared without locks, so calls belong on the controller's thread, which enqueue and
 * cancel assert while a controller is set.
 */
package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;
import rs.lib.core.CrashReporter;
import rs.lib.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues tasks and runs them later, in batches, through the controller.
 */
public final class Deferrer {

    /**
     * Nulled by dispose; after that enqueue, schedule and callLater end in throwNpe.
     */
    private Controller controller;
    private List<DeferredTask> queue;
    /**
     * The batch being run; cancel flags matches here so runBatch skips those not yet reached.
     */
    private List<DeferredTask> executing;
    private final Function0<Unit> runner;
    /**
     * True from posting the runner until it starts; stops enqueue from posting it twice.
     */
    private boolean scheduled;
    /**
     * True during drainQueue's loop; enqueue then only appends, since the loop will drain the
     * task.
     */
    private boolean processing;
    private boolean disposed;

    /**
     * Later cancel calls return at once because of disposed.
     */
    public final void dispose() {
        disposed = true;
        List<DeferredTask> pending = queue;
        if (pending == null) {
            Intrinsics.throwNpe();
        }

        pending.clear();
        queue = null;
        executing = null;
        controller = null;
    }

    public final void enqueue(@NotNull Function0<Unit> runnable, @NotNull String name) {
        Intrinsics.checkParameterIsNotNull(runnable, "runnable");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Controller current = controller;
        if (current != null) {
            current.assertThread();
        }

        DeferredTask task = new DeferredTask(runnable, name);
        List<DeferredTask> pending = queue;
        if (pending == null) {
            Intrinsics.throwNpe();
        }

        pending.add(task);
        // Example: three enqueue calls before the runner starts post it once; the first sets
        // scheduled, the other two only append.
        if (!scheduled && !processing) {
            scheduled = true;
            Controller target = controller;
            if (target == null) {
                Intrinsics.throwNpe();
            }

            target.callLater(runner);
        }

    }

    /**
     * Queues the lambda for the next batch, like enqueue.
     */
    public final void post(@NotNull Function0<Unit> lambda) {
        enqueue(lambda, "post");
    }

    public final void callOnNextFrame(@NotNull Function0<Unit> lambda) {
        enqueue(lambda, "callOnNextFrame");
    }

    /**
     * Matches by reference identity and touches only the first match in each list: a task of the
     * running batch is flagged, a pending one is removed.
     */
    public final void cancel(@NotNull Function0<Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "f");
        Controller c = controller;
        if (c != null) {
            c.assertThread();
        }

        if (disposed) {
            return;
        }

        List<DeferredTask> running = executing;
        if (running == null) {
            Intrinsics.throwNpe();
        }

        for (DeferredTask task : running) {
            if (callback == task.getCallback()) {
                task.setCancelled(true);
                break;
            }
        }

        List<DeferredTask> pending = queue;
        int i = 0;
        if (pending == null) {
            Intrinsics.throwNpe();
        }

        int size = pending.size();
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            }
            if (callback == pending.get(i).getCallback()) {
                break;
            }
            i++;
        }

        if (i == -1) {
            return;
        }

        pending.remove(i);
    }

    /**
     * Posts the runner without reading or setting scheduled.
     */
    public final void schedule() {
        Controller current = controller;
        if (current == null) {
            Intrinsics.throwNpe();
        }
        current.callLater(runner);
    }

    /**
     * Bypasses the queue, so the lambda is not batched and cancel cannot find it.
     */
    public final void callLater(@NotNull Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Controller current = controller;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        current.callLater(lambda);
    }

    /**
     * Counts batches in n; the do-while exits after the batch that makes n 121, so at most 121
     * batches run here, and a queue still not empty is reported and given one extra batch.
     * Example: a chain where each task enqueues the next, six tasks long, gives n=6 and the
     * many-steps report; five tasks give n=5 and no report.
     */
    private final void drainQueue() {
        int n = 0;
        this.processing = true;

        try {
        do {
            List<DeferredTask> pending = this.queue;
            if (pending == null) {
                Intrinsics.throwNpe();
            }

            if (pending.size() == 0) {
                break;
            }

            ++n;
            this.runBatch();
        } while(n <= 120);
        } finally {
            this.processing = false;
        }
        List<DeferredTask> pending = this.queue;
        if (pending == null) {
            Intrinsics.throwNpe();
        }

        if (pending.size() != 0) {
            List<DeferredTask> remaining = this.queue;
            if (remaining == null) {
                Intrinsics.throwNpe();
            }
            CrashReporter.reporter.reportException(new IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + remaining.size()));
            // processing is already false here, so tasks this batch enqueues post the runner
            // again.
            this.runBatch();
            List<DeferredTask> afterFix = this.queue;
            if (afterFix == null) {
                Intrinsics.throwNpe();
            }
            Logger.debug("after fix, myQueue.length=" + afterFix.size());
        }

        String message;
        if (n > 120) {
            message = "Deferrer.apply(), too many steps, program is unstable, n=" + n;
            CrashReporter.reporter.reportException(new IllegalStateException(message));
        } else if (n > 5) {
            message = "Deferrer.apply(), many steps, be careful, n=" + n;
            CrashReporter.reporter.reportException(new IllegalStateException(message));
        }

    }

    /**
     * Publishes the batch as executing while it runs so cancel can flag tasks not yet reached,
     * then resets executing to an empty list.
     */
    private final void runBatch() {
        // tasks enqueued while this batch runs go to a fresh queue
        List<DeferredTask> batch = this.queue;
        this.queue = new ArrayList<>();
        this.executing = batch;
        if (batch == null) {
            Intrinsics.throwNpe();
        }

        for (DeferredTask it : batch) {
            if (!it.isCancelled()) {
                it.getCallback().invoke();
            }
        }

        this.executing = new ArrayList<>();
    }

    public Deferrer(Controller controller) {
        this.controller = controller;

        final class Batch extends Lambda<Unit> implements Function0<Unit> {
            public final void execute() {
                Deferrer.this.scheduled = false;
                Deferrer.this.drainQueue();
            }

            @Override
            public Unit invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            Batch() {
                super(0);
            }

        }

        this.runner = new Batch();
        this.queue = new ArrayList<>();
        this.executing = new ArrayList<>();
    }

}
