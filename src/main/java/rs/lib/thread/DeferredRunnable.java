/*
 * Wraps a Runnable so it can be put in a controller's Deferrer under a name, scheduled and
 * cancelled by posting the work through the controller's callLater. The running flag is true when
 * nothing is queued. scheduleOnController clears it as it enqueues the action, and runDeferred
 * sets it again and cancels the queued action. Running the action also sets the flag.
 * runImmediately runs a queued action at once, and release drops the controller, deferrer and
 * runnable.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.Logger;
import rs.lib.core.CrashReporter;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;

public final class DeferredRunnable {
    private Controller controller;
    private Deferrer deferrer;
    private Runnable runnable;
    /**
     * Starts true, so runDeferred and runImmediately do nothing until scheduleOnController has
     * queued the action.
     */
    private boolean running;
    private final Function0<Unit> action;
    private final String name;
    private final Controller initialController;
    private final Exception creationTrace;

    public DeferredRunnable(Runnable validate, String myName, Controller initialController) {

        this.runnable = validate;
        this.name = myName;
        this.initialController = initialController;
        this.action = new Function0<Unit>() {

            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }
            public final void invokeAction() {

                // Set first, so the flag reads true even when the runnable was released or throws.
                running = true;
                if (runnable == null) {
                    Logger.logSevere("myFunction is null, name=" + name + ", skipped");
                    return;
                }
                try {
                    Runnable target = runnable;

                    target.run();
                } catch (Exception e) {
                    // In debug mode the exception reaches whoever invoked the action; otherwise it
                    // is reported with the name and swallowed.
                    if (Logger.debugMode) {
                        throw e;
                    }
                    CrashReporter.reporter.setString("name", name);
                    CrashReporter.reporter.logException(e);
                }

            }
        };
        this.controller = initialController;
        this.running = true;
        this.creationTrace = new Exception();
        // With no controller passed in, the one registered for the current thread is used, and the
        // constructor throws when there is none.
        if (this.controller == null) {
            Controller current = ControllerRegistry.instance.getCurrent();
            this.controller = current;
            if (current == null) {
                throw new IllegalStateException("No threadController found on the current thread");
            }
        }

        Controller currentController = this.controller;

        this.deferrer = currentController.getDeferrer();
    }

    public DeferredRunnable(Runnable validate, String myName) {
        this(validate, myName, (Controller)null);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void release() {
        this.deferrer = null;
        this.controller = null;
        this.runnable = null;
    }

    public final void scheduleOnController() {
        Controller currentController = this.controller;

        currentController.callLater(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }
            public final void invokeAction() {
                // A release before this posted call runs makes it a no-op. A second schedule while
                // the action is still queued is dropped because running is already false.
                if (controller == null) {
                    return;
                }
                if (!isRunning()) {
                    return;
                }
                Controller owner = controller;

                // A paused controller leaves the action unqueued, with running still true.
                if (owner.isPaused()) {
                    return;
                }
                // Marked as scheduled only once it is handed to the Deferrer.
                running = false;
                if (deferrer == null) {
                    CrashReporter.reporter.setString("name", name);
                    CrashReporter.reporter.logException(new IllegalStateException("myDeferrer is null"));
                    return;
                }
                Deferrer currentDeferrer = deferrer;

                currentDeferrer.enqueue(action, name);

            }
        });
    }

    public final void runDeferred() {
        Controller currentController = this.controller;

        currentController.callLater(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }
            public final void invokeAction() {
                if (deferrer == null) {
                    CrashReporter.reporter.setString("name", name);
                    CrashReporter.reporter.logException(new IllegalStateException("cancel.glThread, myDeferrer is null."));
                    return;
                }
                if (isRunning()) {
                    return;
                }

                // Reset before cancelling, so a later scheduleOnController is accepted again.
                running = true;
                Deferrer currentDeferrer = deferrer;

                currentDeferrer.cancel(action);
            }

        });
    }

    public final void runImmediately() {
        Controller currentController = this.controller;

        currentController.callLater(new Function0<Unit>() {

            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }
            public final void invokeAction() {
                if (isRunning()) {
                    return;
                }

                // Cancels the queued copy before running the action here, so it does not run
                // twice. This order holds when callLater runs runDeferred's work inline on the
                // controller's thread.
                runDeferred();
                action.invoke();

            }
        });
    }

}
