/*
 * Drives a wait screen that covers the stage while tasks run. start() builds a watcher composite
 * task, binds it to the screen and listens to the host loader, so each loader task and each task
 * passed to waitFor is added to the watcher and started once the screen is shown, instantly or
 * after a fade-in. The watcher's start launches a watchdog timer, and its finish cancels the
 * watchdog and, three frames later, fades the screen out if the watcher has no children left. A
 * completed fade-out dispatches onFinishSignal, and the running flag pairs it with one
 * onStartSignal. start() must come before waitFor, and stop() disposes the screen and drops the
 * watcher.
 */
package yo.host.control;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.display.Renderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.util.Timer;

import yo.host.HostApp;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WaitScreenController {
    private WaitScreen waitScreen;
    /**
     * The composite that holds every task being waited for; it is null before start() and after
     * stop(), and waitFor refuses to work while it is null.
     */
    private CompositeTask watcherTask;
    /**
     * Created on the first watcher start and reused on later starts; stop() cancels it and drops
     * the reference.
     */
    private Timer watchdog;
    private Renderer host;
    /**
     * True from notifyStarted until notifyFinished, so several tasks waited for in one session
     * raise onStartSignal only once.
     */
    private boolean running;
    /**
     * Used in the watcher task's name and in log messages; it must be set before start() to appear
     * in the task name.
     */
    public String name;
    public Signal onStartSignal;
    public Signal onFinishSignal;
    private EventListener onStartListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            startWatchdog((Event)event);
        }

        // Reports the wait screen as stuck when the watcher task is still running after 20 seconds.
        public void startWatchdog(Event e) {
            if (WaitScreenController.this.watchdog == null) {
                WaitScreenController.this.watchdog = new Timer(20000L, 1);
                // The tick listener is added only when the timer is created, so reusing the timer
                // never stacks listeners.
                WaitScreenController.this.watchdog.tickEvent.add((Event event)-> { onWatchdogTick(event); });
            }
            // Each watcher start restarts the timer, so the limit is measured from the latest
            // start.
            WaitScreenController.this.watchdog.start();
        }

        // Debug logging only logs the report; otherwise throwOnAssert turns it into an exception,
        // and failing both it is recorded as an assert. The report carries the watcher task's dump
        // and the log buffer.
        private void onWatchdogTick(Event event) {
            String message = "WaitScreen stuck, myWatcherTask...\n" + WaitScreenController.this.watcherTask.toString()
                    + "\nlog...\n" + Logger.getLogBuffer();
            if (Logger.debugLogging) {
                Logger.logSevere(message);
                return;
            }
            if (Logger.throwOnAssert) {
                throw new RuntimeException(message);
            }

            Logger.recordAssert("WaitScreen stuck", message);
        }
    };

    private EventListener onFinishListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onWatcherFinished((Event)event);
        }

        public void onWatcherFinished(Event e) {
            // The watchdog is cancelled before the deferred fade-out check, so it cannot report a
            // screen that is merely waiting out those frames.
            WaitScreenController.this.watchdog.cancel();
            WaitScreenController.this.runTasks();
        }
    };

    /**
     * Shared by every fadeOut call; only a fade reported as finished reaches notifyFinished.
     */
    private WaitScreen.FinishCallback finishCallback = (finished)-> { finishIfRequested(finished); };

    public WaitScreenController(Renderer host) {
        this.name = "empty";
        this.running = false;
        this.host = host;
        // The screen is given a 0.3 second fade, the model's location manager and is made visible
        // before it is stored.
        WaitScreen waitScreen = new WaitScreen();
        waitScreen.fadeIntervalSec = 0.3f;
        waitScreen.setLocationManager(HostApp.geti().getModel().getLocationManager());
        waitScreen.setVisible(true);
        waitScreen.invalidate();
        this.waitScreen = waitScreen;
        this.onStartSignal = new Signal();
        this.onFinishSignal = new Signal();
    }

    public void start() {
        // Each start() makes a new watcher whose start and finish signals feed the watchdog and
        // the fade-out check.
        this.watcherTask = new CompositeTask();
        this.watcherTask.setName("WatcherTask, " + this.name);
        this.watcherTask.setWatcher(true);
        this.watcherTask.onStartSignal.add(this.onStartListener);
        this.watcherTask.onFinishSignal.add(this.onFinishListener);
        this.waitScreen.setTask(this.watcherTask);
        // From here every task the loader starts is routed to stageReadyListener and waited for.
        this.host.getLoader().onTaskStart.add(this.stageReadyListener);
    }

    public void stop() {
        // The screen is disposed first, so a fade-out check still pending in the deferrer sees
        // isDisposed() and stops before reading the nulled watcher.
        this.waitScreen.dispose();
        this.host.getLoader().onTaskStart.remove(this.stageReadyListener);
        // The watcher is null if start() was never called or stop() already ran.
        if (this.watcherTask != null) {
            this.watcherTask.cancel();
            this.watcherTask.onFinishSignal.remove(this.onFinishListener);
            this.watcherTask = null;
        }
        if (this.watchdog != null) {
            if (this.watchdog.isRunning()) {
                this.watchdog.cancel();
            }
            this.watchdog = null;
        }
    }

    // Checks for the fade-out after three deferred passes, so tasks added meanwhile keep the screen.
    private void runTasks() {
        // Each step queues the next one on the following frame, so the check runs three frames
        // after schedule().
        Deferrer deferrer = ControllerRegistry.instance.getCurrent().getDeferrer();
        deferrer.schedule();
        deferrer.callOnNextFrame(()->{ return runTaskList(deferrer); });
    }

    private Unit runTaskList(Deferrer deferrer) {
        deferrer.callOnNextFrame(()->{ return scheduleFadeOutCheck(deferrer); });
        return null;
    }

    private Unit scheduleFadeOutCheck(Deferrer deferrer) {
        deferrer.callOnNextFrame(()->{ return fadeOutIfEmpty(); });
        return null;
    }

    private Unit fadeOutIfEmpty() {
        // stop() may have run during the deferred frames.
        if (this.waitScreen.isDisposed()) {
            return null;
        }
        // A task added during those frames is still a child, so the screen stays up.
        if (this.watcherTask.getChildren().size() != 0) {
            return null;
        }
        this.waitScreen.fadeOut(this.finishCallback);
        return null;
    }

    private void finishIfRequested(boolean finished) {
        if (!finished) {
            return;
        }
        notifyFinished();
    }

    private EventListener stageReadyListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onStageReady((Event)event);
        }

        public void onStageReady(Event event) {
            // The task is read when the loader signals its start; the lambda and listener below
            // keep this reference.
            final Task task = WaitScreenController.this.host.getLoader().getCurrentTask();
            // The check is deferred to the wait screen's thread, and a task that finishes before
            // then never shows the screen.
            WaitScreenController.this.waitScreen.getThreadController().callLater(()->{ return waitForIfUnfinished(task); });
            // The listener only removes itself when the task finishes; it has no other effect.
            task.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Object e) {
                    onTaskFinished((Event)e);
                }
                public void onTaskFinished(Event e) {
                    task.onFinishSignal.remove(this);
                }
            });
        }

        private Unit waitForIfUnfinished(Task task) {
            if (!task.isFinished()) {
                // Loader tasks always use the instant path, so the screen appears at full opacity
                // at once.
                WaitScreenController.this.waitFor(task, true);
            }
            return null;
        }
    };

    public void waitFor(final Task task, boolean instant) {
        // The host's instant-fade setting overrides the caller's choice.
        if (this.host.isInstantFade()) {
            instant = true;
        }
        if (this.watcherTask == null) {
            Logger.failWithStack("myWatcherTask is null");
            return;
        }
        // A finished task leaves the screen and the signals untouched.
        if (task.isFinished()) {
            return;
        }
        // Only the first task of a session dispatches onStartSignal; later ones find running
        // already true.
        if (!this.running) {
            notifyStarted();
        }
        // Instant path: the screen is shown fully, the task joins the watcher at once, and its
        // start is deferred to the wait screen's thread controller.
        if (instant) {
            this.waitScreen.instantFadeIn();
            this.watcherTask.add(task);
            this.waitScreen.getThreadController().callLater(()->{return WaitScreenController.this.startTaskAsync(task);});
            return;
        }

        // Animated path: the task is added and started only after the fade-in callback runs.
        this.waitScreen.fadeIn((fadeInDone)->{ this.onTaskFadeIn(task, fadeInDone); });
    }

    private Unit startTaskAsync(final Task task) {
        // A task cancelled before its deferred start is taken out of the watcher so it cannot hold
        // the screen up.
        if (task.isCancelled()) {
            if (this.watcherTask != null) {
                this.watcherTask.remove(task);
            }
            return null;
        }

        // The start runs on the task's own thread controller.
        task.getThreadController().call(()->{return startTaskIfIdle(task);});
        return null;
    }

    private static Unit startTaskIfIdle(Task task) {
        // The task may already have been started or finished elsewhere; this keeps it from
        // starting twice.
        if (!task.isFinished() && !task.isRunning()) {
            task.start();
        }
        return null;
    }

    private void onTaskFadeIn(Task task, boolean done) {
        // A task cancelled, running or finished during the fade-in is not added or started here.
        if (!task.isCancelled() && !task.isRunning() && !task.isFinished()) {
            // After a completed fade-in the screen should be fully opaque; a different alpha is
            // only reported, and the task still starts.
            if (this.waitScreen.getAlpha() != 1.0f) {
                Logger.failWithStack("unexpected condition, this.name=" + this.name);
            }
            this.watcherTask.add(task);
            task.start();
        }
        // When no task joined the watcher, the screen fades straight out and the finish signal
        // comes from that fade's callback.
        if (this.watcherTask.getChildren().size() == 0) {
            this.waitScreen.fadeOut(this.finishCallback);
        }
    }

    private void notifyStarted() {
        // An unmatched start is logged and ignored, leaving the signals balanced.
        if (this.running) {
            Logger.logSevere("WaitScreenController.onStart(), already running, name=" + this.name);
            return;
        }
        this.running = true;
        this.onStartSignal.dispatch(null);
    }

    private void notifyFinished() {
        // An unmatched finish is logged and ignored, so onFinishSignal never fires without a prior
        // onStartSignal.
        if (!this.running) {
            Logger.logSevere("WaitScreenController.onFinish(), not running, name=" + this.name);
            return;
        }
        this.running = false;
        this.onFinishSignal.dispatch(null);
    }

    public WaitScreen getWaitScreen() {
        return this.waitScreen;
    }

    public boolean isRunning() {
        return this.running;
    }

}
