/*
 * Controller for the Android main thread: callbacks run inline when already on the main looper's
 * thread and are otherwise posted to the given Handler. Each posted or delayed Function0 is
 * recorded in a map keyed by the lambda and guarded by locking the map. This lets cancelCallLater
 * pull the latest post from the Handler and lets flush run posts early. Action2 callbacks are
 * posted untracked.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.Action2;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.core.event.Signal;

public final class MainThreadController implements Controller {
    private final Handler handler;
    /**
     * Insertion-ordered: reposting a lambda replaces its Runnable but keeps its first position, so
     * flush runs it where it was first posted.
     */
    private final HashMap<Function0<Unit>, Runnable> pendingRunnables;
    private final Deferrer deferrer;

    private boolean ready;

    public MainThreadController(Handler myHandler) {

        this.handler = myHandler;
        this.pendingRunnables = new LinkedHashMap<>();
        ControllerRegistry registry = ControllerRegistry.instance;
        Controller self = (Controller)this;
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        // Registered against the main looper's thread, whatever looper the Handler uses.
        registry.register(self, mainThread);
        this.deferrer = new Deferrer((Controller)this);
    }


    @Override
    public boolean isPaused() {
        return this.ready;
    }

    @Override
    public Deferrer getDeferrer() {
        return this.deferrer;
    }



    public final Thread getMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        return mainThread;
    }

    @Override
    public void callLater(Function0<Unit> runnable) {
        if (!this.isStopped()) {
            this.callOnNextFrame(runnable);
        }
        else {
            runnable.invoke();
        }

    }

    @Override
    public void callOnNextFrame(final Function0<Unit> lambda) {
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                // The entry goes before the lambda runs, so a flush() from inside it does not run
                // it again; reposting the same lambda replaces the entry, so only the latest post
                // can be cancelled.
                synchronized (pendingRunnables) {
                    if (pendingRunnables.get(lambda) == this) pendingRunnables.remove(lambda);
                }
                lambda.invoke();
            }
        };
        // The entry is put before posting; posting first could let the main thread run the
        // Runnable before the put and leave a stale entry. Reposting leaves both Runnables in the
        // Handler, and the older one still invokes the lambda.
        synchronized (pendingRunnables) {
            this.pendingRunnables.put(lambda, r);
        }
        this.handler.post(r);
    }

    @Override
    public void callLaterAction(Action2 mpRunnable) {

        // Not recorded, so neither cancelCallLater nor flush can reach these posts.
        Runnable r = new MainRunnableWrapper(mpRunnable);
        this.handler.post(r);
    }

    @Override
    public void cancelCallLater(Function0<Unit> lambda) {

        Runnable runnable;
        synchronized (pendingRunnables) {
            runnable = this.pendingRunnables.remove(lambda);
        }
        // An unknown lambda, or one whose post already ran, is a no-op.
        if (runnable == null) {
            return;
        }

        this.handler.removeCallbacks(runnable);
    }

    @Override
    public void callLaterAfter(Function0<Unit> lambda, long delay) {

        // This runnable never clears its map entry, so the entry stays until cancelCallLater
        // removes it or a later post replaces it.
        Runnable runnable = new MainLambdaRunnable(lambda);
        synchronized (pendingRunnables) {
            this.pendingRunnables.put(lambda, runnable);
        }
        this.handler.postDelayed(runnable, delay);
    }

    @Override
    public boolean isStopped() {

        Thread currentThread = Thread.currentThread();
        Looper mainLooper = Looper.getMainLooper();
        return currentThread == mainLooper.getThread();
    }

    @Override
    public void assertThread() {

        if (!this.isStopped()) {
            Crashlytics.setString("current thread", Thread.currentThread().toString());
            throw new IllegalThreadStateException("Not main thread");
        }
    }

    public final Thread getThread() {
        return getMainThread();
    }

    public void assertMainThread() {
        assertThread();
    }

    public void postQueued(Function0<Unit> lambda) {
        post(lambda);
    }

    public void enqueue(Function0<Unit> lambda) {
        post(lambda);
    }

    /**
     * Runs at once, in posting order, the posted lambdas that have not run yet; delayed calls keep
     * their time.
     */
    public void flush() {
        assertThread();
        ArrayList<Map.Entry<Function0<Unit>, Runnable>> posted;
        synchronized (pendingRunnables) {
            // A snapshot is iterated, so lambdas run here may post, cancel or flush without
            // breaking the loop.
            posted = new ArrayList<>(this.pendingRunnables.entrySet());
        }
        for (Map.Entry<Function0<Unit>, Runnable> entry : posted) {
            Runnable r = entry.getValue();
            Runnable current;
            synchronized (pendingRunnables) {
                current = this.pendingRunnables.get(entry.getKey());
            }
            // Delayed entries keep their time. An entry cancelled, reposted or already run since
            // the snapshot no longer matches and is skipped. Example: with posts A then B, where
            // A's lambda cancels B, B's entry is gone by its turn, so B is not run.
            if (r instanceof MainLambdaRunnable || current != r) {
                continue;
            }
            // Removed from the Handler first, so it does not run a second time later.
            this.handler.removeCallbacks(r);
            r.run();
        }
    }

    @Override
    public Signal<?> getSignal() {
        return null;
    }
}
