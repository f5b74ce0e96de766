/*
 * Models one unit of work that is bound to the thread that builds it and moves through start,
 * optional error and retry, and finish, with listeners told of each step through signals.
 * Subclasses do the work in doStart and end it by calling done or errorFinish, or the task ends
 * through cancel. Each of these paths goes through finish, which runs doFinish, then
 * onFinishCallback, then onFinishSignal. The myIsInsideStart flag makes listeners see the start
 * event before the finish event, even when doStart finishes at once. It also defers dispose until
 * start returns. Parent and child links are kept in both directions until dispose clears them.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

public class Task {

    public static final String PARALLEL = "parallel";

    public static final String SUCCESSIVE = "successive";

    private static final String LOG_TAG = "Task";

    /**
     * Source of each task's myUin; the constructor takes the current value and then increments it,
     * so the first task gets 0 and the next gets 1.
     */
    private static int ourUin = 0;

    public interface FinishCallback {
        void onFinish(TaskEvent e);
    }

    public interface Callback extends FinishCallback {
    }

    // stack captured when the task is created, for diagnostics
    public Exception constructionStack = null;

    public boolean userCanRetryAfterError = false;
    public boolean userCanCancel = false;
    public boolean progressable = true;

    public Signal<Event> onErrorSignal;
    public Signal<Event> onStartSignal;
    public Signal<Event> onProgressSignal;
    public Signal<Event> onLabelChangeSignal;
    public Signal<Event> onFinishSignal;
    public Task.FinishCallback onFinishCallback;

    protected String myName;
    protected String myLabel;
    protected AppException myError;
    protected TaskEvent myErrorEvent;
    protected Thread myThread;
    protected boolean myIsRunning = false;
    protected boolean myIsCancelled = false;
    protected boolean myIsFinished = false;
    protected boolean myIsNeed = true;
    private boolean myIsDisposePending = false;
    protected boolean myIsDisposed = false;
    protected Controller myThreadController;
    protected int myUin;
    protected int myUnits = 0;
    protected int myTotalUnits = 0;
    private rs.lib.task.Task myParent;
    private java.util.List<Task> myChildren;
    private long myStartMs;
    private boolean myIsInsideStart = false;

    /**
     * Attached to both error and finish events. A retry request with no stored error is only
     * logged and ignored; a decline finishes the task.
     */
    private TaskEvent.RetryCallback myErrorRetryCallback = new TaskEvent.RetryCallback() {

        @Override
        public void call(boolean isTryAgain, boolean isWithBackoff) {
            if(isTryAgain) {
                if(myError == null) {
                    Logger.logDebug("Task.retry() skipped, task=" + Task.this);
                    return;
                }
                retry(isWithBackoff);
            } else {
                finish();
            }
        }
    };

    /**
     * Binds the task to the constructing thread and to that thread's controller, throwing
     * IllegalStateException if none is registered, so tasks can only be built on threads known to
     * ControllerRegistry.
     */
    public Task() {
        constructionStack = new Exception();
        myThread = Thread.currentThread();
        myThreadController = ControllerRegistry.instance.getForThread(myThread);
        if(myThreadController == null) throw new IllegalStateException("ThreadController not found");
        myUin = ourUin++;
        myChildren = new ArrayList<Task>();
        onErrorSignal = new Signal<Event>();
        onErrorSignal.setEnabled(true);
        onStartSignal = new Signal<Event>();
        onStartSignal.setEnabled(true);
        onProgressSignal = new Signal<Event>();
        onProgressSignal.setEnabled(true);
        onLabelChangeSignal = new Signal<Event>();
        onLabelChangeSignal.setEnabled(true);
        onFinishSignal = new Signal<Event>();
        onFinishSignal.setEnabled(true);

    }

    /**
     * A running task is cancelled first. If dispose is reached from inside start, for example from
     * a listener of the start event, the teardown is only flagged and start runs it on its way
     * out.
     */
    public final void dispose () {
        if(myIsRunning) cancel();
        if(myIsInsideStart) {
            myIsDisposePending = true;
            return;
        }
        disposeImpl();

    }

    private void disposeImpl () {
        if(myIsDisposed && Logger.throwOnDoubleDispose) throw new RuntimeException("task is already disposed, this=" + this);
        myIsDisposed = true;
        doDispose();
        myChildren.clear();
        myChildren = null;
        myParent = null;
    }

    protected void doDispose() {

    }

    protected void doStart() {
        Logger.logSevere("Task.start() not implemented.");
    }

    public void errorFinish(AppException error) {
        this.myError = error;
        processError(error);
    }

    /**
     * Without userCanRetryAfterError the task simply finishes. With it, the error event is still
     * dispatched even when finish already ran for lack of listeners; the isRunning check in
     * onComplete keeps that case from finishing twice.
     */
    protected void processError (Exception e) {
        if(!userCanRetryAfterError) {
            finish();
            return;
        }

        if(!onErrorSignal.hasListeners()) finish();

        final TaskEvent event = new TaskEvent("error");
        // Runs once dispatch is complete and no async responses are pending. A listener that
        // neither marks the event handled nor holds it open lets the task finish here.
        event.onComplete = new Runnable() {
            public void run() {
                if(!event.isHandled()) {
                    if(isRunning()) finish();
                }
            }

        };

        event.setTarget(this);
        event.retryCallback = myErrorRetryCallback;
        myErrorEvent = event;
        onErrorSignal.dispatch(event);
    }

    /**
     * Puts the task back into the running state and hands over to doRetry. The base doRetry does
     * nothing, so the task stays running until a subclass calls done or errorFinish again.
     */
    public void retry (boolean isWithBackoff) {
        myError = null;
        myErrorEvent = null;
        myIsRunning = true;
        myIsFinished = false;
        doRetry(isWithBackoff);
    }

    protected void doRetry (boolean isWithBackoff) {

    }

    /**
     * While running, returns the value cached by start; otherwise asks doNeed afresh.
     */
    public boolean getNeed() {
        if(myIsRunning) return myIsNeed;
        return doNeed();
    }

    protected boolean doNeed () {
        return true;
    }

    /**
     * With need false, doStart is skipped, the start event still fires, and the task is finished
     * right after.
     */
    public void start () {
        if(myThreadController == null && myThread != Thread.currentThread() && !(this instanceof ThreadSwitchTask)) {
            Logger.logSevere("Task.start(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
        }

        if(Logger.verboseLogging) Logger.logDebug("Task.start(), " + this);
        myStartMs = System.currentTimeMillis();
        myError = null;
        myIsCancelled = false;
        if(myIsFinished) {
            myIsFinished = false;
        }
        // Read before myIsRunning is set, so getNeed consults doNeed rather than the stale cached
        // value.
        myIsNeed = getNeed();

        myIsRunning = true;

        myIsInsideStart = true;
        if(myIsNeed) doStart();
        // If doStart already finished the task, finish has already sent the start event and
        // cleared myIsRunning, so it is not sent a second time.
        if (myIsRunning) {
            TaskEvent startEvent = new TaskEvent("start");
            startEvent.setTarget(this);
            onStartSignal.dispatch(startEvent);
        }
        myIsInsideStart = false;

        if(!myIsNeed) {
            finish();
        }

        if (myIsDisposePending) {
            disposeImpl();
        }

    }

    protected void log(String message, Object... args) {

    }

    protected void doProgress(float units, float totalUnits) {

    }

    public void progress (int units, int totalUnits) {

        this.myUnits = units;
        this.myTotalUnits = totalUnits;
        doProgress(units, totalUnits);
        TaskEvent event = new TaskEvent("progress");
        event.setTarget(this);
        event.units = units;
        event.totalUnits = totalUnits;
        onProgressSignal.dispatch(event);
    }

    public void cancel () {
        // The wrong-thread check is waived while the thread's controller is paused.
        if(myThread != Thread.currentThread() && !getThreadController().isPaused()) Logger.failWithStack("Task.cancel(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
        // Set even when the task is not running, so a task cancelled before start reports
        // isCancelled and never isSuccess.
        myIsCancelled = true;
        if(!myIsRunning) return;
        doCancel();
        finish();
    }

    protected void doCancel() {

    }

    public void done () {
        // Cleared so that a task that recovered after an error ends with isSuccess true.
        myError = null;
        if(myIsFinished) {
            Logger.failWithStack("Task.done() skipped because of myIsFinished==true, task=" + this);
            return;
        }
        if(isCancelled()) {
            Logger.failWithStack("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString());
        }
        finish();
    }

    protected void doFinish(TaskEvent event) {

    }

    /**
     * Sequence: start event if still inside start, mark finished, check started, clear running,
     * doFinish (needed tasks only), callback, signal.
     */
    protected void finish () {
        if(myIsFinished) {
            Logger.failWithStack("Task.finish(), already finished, name=" + getName());
            return;
        }
        if(myIsInsideStart) {
            TaskEvent startEvent = new TaskEvent("start");
            startEvent.setTarget(this);
            onStartSignal.dispatch(startEvent);
        }
        myIsFinished = true;
        // myIsFinished is already true here, so a finish on a never-started task still leaves it
        // marked finished, without any finish event.
        if(!myIsRunning && !myIsCancelled) {
            Logger.failWithStack("Task.finish(), Task has not been started or started for the second time, name=" + getName());
            return;
        }

        myIsRunning = false;

        TaskEvent event = new TaskEvent("finish");
        event.setTarget(this);
        // Finish listeners get the same retry callback as error listeners, so they can restart a
        // task whose error is still stored.
        event.retryCallback = myErrorRetryCallback;

        if(myIsNeed) doFinish(event);
        if(Logger.verboseLogging) Logger.logDebug("Task.finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()));
        if(onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        onFinishSignal.dispatch(event);
    }

    /**
     * Re-raises a child task's error event as this task's own. The child's event is held open by
     * one pending response until this task's error listeners complete, and their handled mark and
     * retry choice are passed back to the child.
     */
    protected void retranslateOnError (final TaskEvent event) {
        event.pendingAsyncResponseCount++;



        TaskEvent errorEvent = new TaskEvent("error");
        myError = ((Task)event.getTarget()).getError();
        myErrorEvent = errorEvent;
        errorEvent.setTarget(this);
        errorEvent.retryCallback = new TaskEvent.RetryCallback() {

            @Override
            public void call(boolean isTryAgain, boolean isWithBackoff) {
                event.retryCallback.call(isTryAgain, isWithBackoff);
            }

        };

        errorEvent.onComplete = new Runnable() {
            public void run() {
                if(errorEvent.isHandled()) {
                    event.markHandled();
                }
                event.decrementPendingAsyncResponseCount();
            }
        };

        onErrorSignal.dispatch(errorEvent);

    }

    public void setName(String value) {
        myName = value;
    }

    public boolean hasName () {
        return myName != null;
    }

    public String getName () {
        return myName;
    }

    public void setLabel (String value) {
        // Compares references, so an equal string held in a different String instance still
        // dispatches a labelChange event.
        if(myLabel == value) return;
        myLabel = value;
        TaskEvent event = new TaskEvent("labelChange");
        event.setTarget(this);
        onLabelChangeSignal.dispatch(event);
    }

    public String getLabel () {
        return myLabel;
    }

    public int getUin () {
        return myUin;
    }

    public boolean isStarted () {
        // Stays true after the task finishes; it is false only before the first start.
        return myIsRunning || myIsFinished;
    }

    public boolean isRunning () {
        return myIsRunning;
    }

    public boolean isFinished () {
        return myIsFinished;
    }

    public boolean isCancelled () {
        return myIsCancelled;
    }

    public boolean isSuccess () {
        return isFinished() && getError() == null && !isCancelled();
    }

    public int getUnits() {
        return myUnits;
    }

    public int getTotalUnits() {
        return myTotalUnits;
    }

    public AppException getError () {
        return myError;
    }

    public TaskEvent getErrorEvent() {
        return myErrorEvent;
    }

    public void addChild (Task child) {
        // Fails once the task is disposed, since dispose sets the list to null. A child already
        // held by another parent is not removed from that parent's list.
        if( myChildren == null ) throw new RuntimeException( "myChildren is null, this=" + this + ", name=" + getName() );
        myChildren.add(child);
        child.myParent = this;
    }

    public void removeChild(Task child) {
        if(child == null) return;
        if(!myChildren.remove(child)) Logger.failWithStack("child not found, parent=" + this +", child=" + child);
        child.myParent = null;
    }

    /**
     * Rebinds the task to another thread and its controller; throws IllegalStateException when
     * that thread has no controller.
     */
    protected void setThread (Thread value) {
        myThread = value;
        myThreadController = ControllerRegistry.instance.getForThread(myThread);
        if(myThreadController == null) throw new IllegalStateException("ThreadController not found");
    }

    public Controller getThreadController() {
        return myThreadController;
    }

    public Task getParent () {
        return myParent;
    }

    public List<Task> getChildren() {
        // Returns the live list, not a copy, and null after dispose.
        return myChildren;
    }

    public long getStartMs () {
        return myStartMs;
    }

    /**
     * Runs the callback at once for a finished task; otherwise it adds a one-shot listener that
     * removes itself from the finishing task's signal before running the callback.
     */
    public static void onTaskFinish(Task task, final Runnable callback) {
        if(task.isFinished()) {
            callback.run();
            return;
        }

        task.onFinishSignal.add(new EventListener() {

            @Override
            public void onEvent(Object e) {
                handleFinish((Event)e);
            }

            public void handleFinish(Event e) {
                ((TaskEvent)e).getTask().onFinishSignal.remove(this);
                callback.run();
            }
        });
    }

    @Override
    public String toString() {
        // Falls back to the class name when no name is set.
        String s = getName();
        if(s != null) return s;
        return getClass().getName();
    }
}
