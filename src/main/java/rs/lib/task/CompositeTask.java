/*
 * Runs child tasks under one parent task. Each add() is deferred to this composite's thread
 * controller. A child bound to another thread controller is wrapped in a ThreadSwitchTask.
 * Parallel children go straight into the pool and start once the composite runs. Successive
 * children wait in a queue, and validatePool() moves one into the pool each time the pool becomes
 * empty; when nothing is left it calls done(). Listeners attached to pooled children drive
 * progress and label, forward errors through onErrorSignal, and on finish either fail the
 * composite or advance the queue.
 */
package rs.lib.task;

import android.util.SparseArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.StringUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

/**
 * Composite task is a task that can run other tasks.
 * When a child fails and its error is not skipped, the remaining tasks are cancelled.
 */
public class CompositeTask extends Task {
	/**
	 * Global switch: when true, addThreadSafe() treats every added task as successive, so children
	 * run one at a time.
	 */
	public static boolean DEBUG_ALL_SUCCESSIVE = false;
	/**
	 * Always true here; because of it, a watcher starts a ThreadSwitchTask wrapper immediately in
	 * add().
	 */
	private static final boolean DEBUG_ASYNC_SWITCH = true;
	private Timer myDebugChildTrackTimer;
	/**
	 * Children that are active now: they have listeners attached and are started when the
	 * composite runs. Each one is removed as it finishes.
	 */
	private List<Task> myPool;
	/**
	 * Dispatches a ChildTaskEvent for each pool child that is still running right after its
	 * start() returns.
	 */
	public Signal onNewTaskSignal = new Signal<>();
	/**
	 * Per-child flags keyed by the child's uin. Only "skipError" is stored; it means that child's
	 * error neither reaches onErrorSignal nor fails the composite.
	 */
	private SparseArray<Map<String, String>> myTaskDataMap;

	/**
	 * Tasks added in successive mode, waiting until the pool is empty.
	 */
	private List<Task> myQueue;
	/**
	 * Watcher mode: this composite never starts children, add() starts the composite itself, child
	 * errors are ignored, and finished children are removed.
	 */
	private boolean myIsWatcher = false;
	/**
	 * True only while doInit() runs, so tasks reaching addToPool() then are pooled but not
	 * started; doStart() starts them afterwards.
	 */
	private boolean myIsInitializing = false;
	/**
	 * Counts children removed from the pool on finish; reset to zero by doStart().
	 */
	private int myFinishedTaskCount = 0;

	/**
	 * When on, addToPool() is logged and the pool is dumped periodically.
	 */
	private boolean myIsDebugChildTracking = false;
	/**
	 * Snapshot of the pool taken at start. processStartQueue consumes it one task per deferred
	 * step.
	 */
	private List<Task> myStartQueue;

	public CompositeTask () {
		myPool = new ArrayList<>();
		myQueue = new ArrayList<>();
		myTaskDataMap = new SparseArray<>();
	}

	/**
	 * The collections are nulled after clearing. A later doStart() then throws explicitly, and a
	 * later validatePool() throws too.
	 */
	@Override
	protected void doDispose () {
		myPool.clear();
		myPool = null;
		myQueue.clear();
		myQueue = null;
		myTaskDataMap.clear();
		myTaskDataMap = null;
		super.doDispose();
	}

	protected void doInit() {
		// hook for subclasses
	}

	@Override
	protected boolean doNeed () {
		// Needed while the own flag is set or any child is pooled or queued.
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0;
	}

	@Override
	protected void doStart () {
		if (myIsDisposed) Logger.recordAssert("CompositeTask.doStart(), Task is already disposed", "this=" + this + ", name=" + myName + ", log...\n" + Logger.getLogBuffer());
		if (myPool == null) throw new RuntimeException("Task is already disposed 2, this=" + this + ", name=" + myName);
		// doInit() may add children or finish the task. The flag stops addToPool() from starting
		// children during it.
		myIsInitializing = true;
		doInit();
		myIsInitializing = false;
		// doInit() may have finished the composite, so nothing more is started.
		if (myIsFinished) return;

		myFinishedTaskCount = 0;
		updateProgress();
		updateLabel();
		if (myIsFinished) return;
		// With nothing pooled or queued, the composite completes at once.
		if (myPool.size() == 0 && myQueue.size() == 0) {
			done();
			return;
		}

		// Start the tasks of the pool one by one through a copy of the pool.
		myStartQueue = new ArrayList<>(myPool.size());
		int n = myPool.size();
		for (int i = 0; i < n; i++) {
			myStartQueue.add(i, myPool.get(i));
		}
		// Starts the first snapshot task synchronously; the rest are posted one per step.
		processStartQueue.invoke();
	}

	/**
	 * Deferred loop over myStartQueue. Each invocation starts at most one task, then reposts
	 * itself to the current controller's deferrer. It stops when the queue is empty, when the
	 * composite has finished, or when no controller is current.
	 */
	private Function0<Unit> processStartQueue = new Function0<Unit>() {
		@Override
		public Unit invoke () {
			// cycle is here: continue if there are still some tasks to start
			startNext();
			return null;
		}
		public void startNext () {
			if (myStartQueue.size() == 0) {
				return;
			}
			Task t = myStartQueue.remove(0);
			// Watchers never start children. Tasks that are already running or finished are
			// skipped but still taken off the queue.
			boolean start = !myIsWatcher &&	!t.isRunning() && !t.isFinished();
			if (start) {
				startPoolTask(t);
			}
			// if error or something - break the loop
			if (myIsFinished) {
				return;
			}
			if (myStartQueue.size() == 0) {
				// all tasks are started, validatePool() finishes the composite if nothing is left
				validatePool();
				return;
			}
			if (myIsFinished) {
				return;
			}
			// Start the next task later, so the loop is not recursive.
			Controller c = ControllerRegistry.instance.getCurrent();
			if (c == null) {
				// no current controller
				return;
			}
			c.getDeferrer().post(processStartQueue);
		}
	};

	@Override
	protected void doFinish (TaskEvent e) {
		// Finishing off the composite's thread is reported, unless the thread controller is
		// paused.
		if (myThread != Thread.currentThread()) {
			if (!myThreadController.isPaused()) {
				Logger.failWithStack("CompositeTask.doFinish(), wrong thread"
						+ ", current=" + Thread.currentThread()
						+ ", myThread=" + myThread
						+ ", this=" + this
						+ ", name=" + getName());
			}
		}
		// If children are still pooled at finish, a success is only logged. An error or a cancel
		// detaches and cancels each of them.
		if (myPool.size() != 0) {
			if (myError == null && !isCancelled()) {
				Logger.logSevere("CompositeTask.doFinish(), successfull finishing with running tasks");
			}
			else {
				// cancel running tasks	
				List<Task> pool = myPool;
				// The pool is swapped for a fresh list before cancelling, so changes to myPool
				// made while children cancel do not disturb this loop.
				myPool = new ArrayList<>();
				int n = pool.size();
				for (int i = 0; i < n; i++) {
					Task t = pool.get(i);
					removeActiveTaskListeners(t);
					t.cancel();
				}
			}
	
			if (myPool.size() != 0) Logger.logSevere("CompositeTask.myPool.size() is not empty");
			// Queued successive tasks are dropped and never started.
			myQueue = new ArrayList<>();
		}
		// With an empty pool this reports progress(0, 0).
		updateProgress();
	}

	@Override
	protected void doCancel () {
		// Same detach-and-cancel as the error branch of doFinish(); the queue is then dropped
		// unconditionally.
		if (myPool.size() != 0) {
			List<Task> pool = myPool;
			myPool = new ArrayList<>();
			int n = pool.size();
			for (int i = 0; i < n; i++) {
				Task t = pool.get(i);
				removeActiveTaskListeners(t);
				t.cancel();
			}
		}
		myQueue = new ArrayList<>();
	}
	
	public void add (Task task) {
		// Parallel mode, with child errors not skipped.
		add(task, false);
	}
	
	public void add (Task task, boolean isSkipError) {
		add(task, isSkipError, "parallel");
	}

	/**
	 * Add task to the composite
	 */
	public void add (Task task, boolean isSkipError, String mode) {
		// Adding to a finished composite is asserted against, except for watchers, which start
		// again on add.
		Utils.assertTrue(!myIsFinished || myIsWatcher, "CompositeTask is already finished");
		// The real work runs through callLater on this composite's thread controller, so pool and
		// queue changes happen on its thread.
		myThreadController.callLater(() -> {
			if (myIsDisposed) return null;
			if (task.getThreadController().isStopped()) {
				// the task can be added directly
				addThreadSafe(task, isSkipError, mode);
				return null;
			}
	
			// otherwise the task is wrapped in a thread switch task
			ThreadSwitchTask threadSwitchTask = new ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.getName());
			if (DEBUG_ASYNC_SWITCH) {
				// A watcher starts the wrapper immediately, with autoStart off.
				if (myIsWatcher) {
					threadSwitchTask.autoStart = false;
					threadSwitchTask.start();
				}
			}
			addThreadSafe(threadSwitchTask, isSkipError, mode);
			return null;
		});
	}
	
	private void addThreadSafe (Task task, boolean isSkipError, String mode) {
		if (DEBUG_ALL_SUCCESSIVE) mode = "successive";
		if (task == null) {
			Logger.failWithStack("CompositeTask.add(), task missing, task");
			return;
		}
		// Finished tasks are ignored silently.
		if (task.isFinished()) return;
		// A null mode means successive.
		if (mode == null) mode = "successive";
		if (!mode.equals("successive") && !mode.equals("parallel")) {
			Logger.logSevere("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added.");
			return;
		}

		addChild(task);
		
		Map<String, String> data = new HashMap<>();
		if (isSkipError) {
			data.put("skipError", "skipError");
		}
		// Every added task gets an entry, possibly empty, so the finish and error handlers can
		// look it up by uin.
		myTaskDataMap.put(task.getUin(), data);
		
		// A task that is already running joins the pool even in successive mode. Otherwise a
		// successive task waits in myQueue unless the pool is empty.
		if (task.isRunning() || mode.equals("parallel")) {
			if (myPool.indexOf(task) != -1) Logger.logSevere("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);	
			addToPool(task);
		}
		else if (mode.equals("successive")) {
			if (myPool.size() == 0) addToPool(task);
			else myQueue.add(task);
		}
		updateProgress();
		updateLabel();
		
		// Watchers start themselves when a child arrives.
		if (myIsWatcher) {
			if (!myIsRunning) start();
		}

		// With a non-empty pool this returns at once. With an empty pool it pools the next valid
		// queued task, or calls done() if there is none.
		validatePool();
	}
	
	public void remove (Task task) {
		if (myIsDisposed) throw new RuntimeException("the task is disposed, task=" + this);
		removeChild(task);
		myTaskDataMap.remove(task.getUin());
		// Listeners are detached only for pooled tasks; queued tasks never had them.
		if (myPool.remove(task)) {
			removeActiveTaskListeners(task);
		}
		myQueue.remove(task);
		
		// List.remove drops only the first occurrence, so these checks log a task that was held
		// twice.
		if (myPool.contains(task)) Logger.logSevere("Pool contains task, this=" + this + ", task=" + task);
		if (myQueue.contains(task)) Logger.logSevere("Queue contains task, this=" + this + ", task=" + task);
	}

	/**
	 * Does not check for duplicate tasks in the pool
	 */
	private void addToPool (Task task) {
		if (myIsDebugChildTracking) Logger.logDebug("addToPool(), task=" + task + ", this=" + this);
		if (task.isFinished()) {
			Logger.failWithStack("task is finished: " + task + ", skipped");
			return;
		}
		if (myThread != Thread.currentThread()) Logger.logSevere("CompositeTask.addToPool(), wrong thread"
				+ ", current=" + Thread.currentThread()
				+ ", myThread=" + myThread
				+ ", this=" + this);
		myPool.add(task);
		addActiveTaskListeners(task);
		// Starts the task only when the composite runs, is not a watcher, and is not inside
		// doInit(). Otherwise doStart() or processStartQueue starts it later.
		boolean start = myIsRunning && !myIsWatcher &&
			!task.isRunning() &&
			!myIsInitializing;
		if (start) {
			startPoolTask(task);
		}
		updateProgress();
	}

	private void startPoolTask (Task task) {
		task.start();
		// A task that finishes synchronously inside start() gets no ChildTaskEvent.
		boolean isFinished = !task.isRunning();
		if (isFinished) {
			return;
		}
		ChildTaskEvent childEvent = new ChildTaskEvent(task);
		onNewTaskSignal.dispatch(childEvent);
	}
	
	private void updateProgress () {
		if (myPool.size() == 0) {
			progress(0, 0);
			return;
		}

		// Sums the pooled children that report non-NaN units and a non-zero total. For example,
		// children at 3/10 and 5/5, plus one with NaN units, give progress(8, 15). The int
		// compound assignment narrows each sum back to int.
		int allUnits = 0;
		int allTotalUnits = 0;
		for (Task task: myPool) {
			if (Float.isNaN(task.getUnits()) || task.getTotalUnits() == 0) continue;

			allUnits += task.getUnits();
			allTotalUnits += task.getTotalUnits();
		}
		progress(allUnits, allTotalUnits);
	}
	
	private void updateLabel () {
		// the label of the first child that has one is used
		if (myPool.size() == 0) {
			setLabel(null);
			return;
		}

		// If no pooled child has a label, the current label is left unchanged.
		for (Task task: myPool) {
			String label = task.getLabel();
			if (label != null) {
				setLabel(label);
				break;
			}			
		}
	}

	/**
	 * Advances successive mode, but only when the pool is empty. It takes the first queued task
	 * that is neither finished nor cancelled, discarding stale ones through remove(), and pools
	 * it. With no such task the composite completes, unless it has already finished.
	 */
	private void validatePool() {
		if (myThread != Thread.currentThread()) Logger.logSevere("CompositeTask.validatePool(), wrong thread"
				+ ", current=" + Thread.currentThread()
				+ ", myThread=" + myThread
				+ ", this=" + this);
		if (myPool == null) {
			throw new RuntimeException("myPool is null, this=" + this);
		}
		if (myPool.size() != 0) {
			return;
		}

		Task t = null;
		while (myQueue.size() != 0) {
			Task t2 = myQueue.remove(0);
			boolean isValid = !t2.isFinished() && !t2.isCancelled();

			if (isValid) {
				t = t2;
				break;
			}
			else {
				remove(t2);
			}
		}
		if (t == null) {
			if (!myIsFinished) done();
			return;
		}

		if (myPool.indexOf(t) != -1) Logger.logSevere("CompositeTask, task is added to the pool for the second time");

		// A cancelled composite logs the case as an exception and leaves the picked task unpooled.
		if (isCancelled()) {
			com.crashlytics.android.Crashlytics.logException(new RuntimeException("TEMPORARY. CompositeTask cancelled. Do not start next task."));
			return;
		}
		addToPool(t);
	}
	
	private void addActiveTaskListeners(Task task) {
		// Listeners belong to pool membership and must be removed with removeActiveTaskListeners()
		// whenever a child leaves the pool.
		task.onStartSignal.add(onChildStart);
		task.onProgressSignal.add(onChildProgress);
		task.onLabelChangeSignal.add(onChildLabelChange);
		task.onErrorSignal.add(onChildError);
		task.onFinishSignal.add(onChildFinish);
	}

	private void removeActiveTaskListeners(Task task) {
		task.onStartSignal.remove(onChildStart);
		task.onProgressSignal.remove(onChildProgress);
		task.onLabelChangeSignal.remove(onChildLabelChange);
		task.onErrorSignal.remove(onChildError);
		task.onFinishSignal.remove(onChildFinish);
	}

	
	private EventListener onChildStart = new EventListener() {
		@Override
		public void onEvent(Object e) {
			handleChildStart((Event)e);
		}
		public void handleChildStart (Event e) {
			Task child = ((TaskEvent)e).getTask(); 
			// Only verifies that a starting child is pooled.
			if (myPool.indexOf(child) == -1) Logger.failWithStack("Task started, but it does not belong to myPool");
		}
	};

	private EventListener onChildProgress = (EventListener<Event>)e -> {
		// Progress events are ignored while the controller is paused, except in debug mode. The
		// recalculation is deferred to this composite's thread.
		if (!Logger.isDebugMode && myThreadController.isPaused()) return;
		myThreadController.callLater(() -> {
			if (myIsDisposed) {
				Logger.failWithStack("CompositeTask.onChildProgress(), task has been disposed already");
				return null;
			}
			updateProgress();
			return null;
		});
	};

	/**
	 * Label changes are recomputed on this composite's thread.
	 */
	private EventListener onChildLabelChange = (EventListener<Event>)e -> myThreadController.callLater(() -> {
		updateLabel();
		return null;
	});

	private EventListener onChildError = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleChildError((Event)event);
		}
		// Forwards an unskipped child error as this composite's own "error" event. The child's
		// event stays pending until that event completes; its handled state and any retry are then
		// passed back on the child's thread.
		public void handleChildError (Event e) {
			TaskEvent event = (TaskEvent)e;
			Task task = event.getTask();
			int taskUin = task.getUin();
			Map<String, String> data = myTaskDataMap.get(taskUin);
			if (data == null) {
				Logger.logSevere("CompositeTask.onChildError(), data is null, task=" + task);	
			}
			if (task.getError() != null) {
				if (data.containsKey("skipError")) {
					return;
				}
			}

			TaskEvent taskEvent = event;

			// Keeps the child's error event open until the composite's own error event completes.
			taskEvent.pendingAsyncResponseCount++;

			Function0<Unit> emitError = () -> {
				TaskEvent errorEvent = new TaskEvent("error");
				errorEvent.setTarget(CompositeTask.this);
				// The composite adopts the child's error before listeners see its event.
				myError = task.getError();
				myErrorEvent = errorEvent;

				// once the error event is complete, report the result back to the child's event
				errorEvent.onComplete = () ->
				{
					boolean isHandled = errorEvent.isHandled();
					Function0<Unit> finish = () ->
					{
						// The handled state is read when the composite's event completes, then
						// applied to the child's event on the child's thread.
						if (isHandled) {
							taskEvent.markHandled();
						}
						taskEvent.decrementPendingAsyncResponseCount();

						return null;
					};

					task.getThreadController().callLater(finish);
				};

				errorEvent.retryCallback = (the_clearError, isRetry) ->
				{
					boolean clearError = the_clearError;

					// A retry that clears the error also resets the error the composite adopted.
					if (clearError) {
						myError = null;
					}

					Function0<Unit> callRetry = () ->
					{
						taskEvent.retryCallback.call(clearError, isRetry);
						return null;
					};

					task.getThreadController().callLater(callRetry);
				};

				onErrorSignal.dispatch(errorEvent);

				return null;
			};

			myThreadController.callLater(emitError);
		}
	};

	private EventListener onChildFinish = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleChildFinish((Event)event);
		}
		// On this composite's thread (deferred when the event arrives from another thread), this
		// detaches the child, drops its data and removes it from the pool. It then either fails
		// the composite with the child's unskipped error or advances with validatePool().
		public void handleChildFinish (Event e) {
			Task child = ((TaskEvent)e).getTask();

			Function0<Unit> finishChild = () ->
			{
				removeActiveTaskListeners(child);
				if (myIsWatcher) {
					// Watchers also forget finished children.
					removeChild(child);
				}

				if (myIsDisposed) {
					Logger.failWithStack("CompositeTask.onChildFinish(), task has been disposed already");
					return null;
				}

				int taskUin = child.getUin();
				Map<String, String> taskData = myTaskDataMap.get(taskUin);
				myTaskDataMap.remove(taskUin);

				int indecatorFinishIndex = myPool.indexOf(child);
				if (indecatorFinishIndex != -1) {
					myPool.remove(indecatorFinishIndex);
					myFinishedTaskCount++;
				}

				// A child missing from the pool after the composite finished is expected, because
				// doFinish() and doCancel() replace the pool.
				if (indecatorFinishIndex == -1) {
					if (!myIsFinished) {
						Logger.failWithStack("CompositeTask.onChildFinish(), task not found in pool"
								+ ", task.name=" + child.getName()
								+ ", this.name=" + getName()
								+ ", this.cancelled=" + myIsCancelled
								+ ", this.disposed=" + myIsDisposed);
					}

					return null;
				}

				// A cancelled composite stops here and starts no queued task.
				if (myIsCancelled) {
					return null;
				}

				if (child.getError() != null && !taskData.containsKey("skipError")) {
					// Watchers ignore child errors and keep advancing the queue.
					if (!myIsWatcher) {
						errorFinish(child.getError());
						return null;
					}
				}

				validatePool();

				return null;
			};

			if (myThread != Thread.currentThread()) {
				boolean dispatchAsync = !myIsWatcher && !DEBUG_ASYNC_SWITCH;
				if (dispatchAsync) {
					myThreadController.callLater(finishChild);
				}
				else {
					myThreadController.callLater(finishChild);
				}
				return;
			}

			// On the composite's own thread the cleanup runs synchronously, inside the child's
			// finish dispatch.
			finishChild.invoke();
		}
	};

	public void setWatcher (boolean value) {
		// Read when children are added, started and finished, so a change affects only later
		// events.
		myIsWatcher = value;
	}
	
	public void setDebugChildTracking (boolean value) {
		if (myIsDebugChildTracking == value) return;
		myIsDebugChildTracking = value;
		// The timer is created once; after that, each tick logs the pool no matter what the flag
		// holds.
		if (myDebugChildTrackTimer == null) {
			myDebugChildTrackTimer = new Timer(2000L);
			myDebugChildTrackTimer.tickEvent.add(tickChildTracking);
			myDebugChildTrackTimer.start();
		}
	}

	private EventListener tickChildTracking = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleTick((Event)event);
		}
		public void handleTick(Event e) {
			Logger.logDebug("CompositeTask: " + CompositeTask.this + ", pool...");
			for (Task child: myPool) {
				Logger.logDebug("child=" + child + ", finished=" + child.isFinished());
			}
		}
	};

	@Override
	public String toString() {
		// Lists each pooled child with indentation; a null pool marks the composite as disposed.
		String result = "CompositeTask, name=" + myName;
		if (myPool == null) result += ", disposed";
		else if (myPool.size() == 0) result += ", no children";
		else {
			for (Task task: myPool) {
				result += StringUtils.indent("\nchild=" + task.toString());
			}
		}

		return result;
	}
}
