package rs.lib.file;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TimeoutTask;

/**
 * Runs one purge task at a time, and only while no registered file task is running, so files are
 * not removed under a running copy or save.
 */
public class FilePurgeManager {
	private Task purgeTask;
	private CompositeTask tasks = new CompositeTask();
	
	private static FilePurgeManager instance;
	private EventListener timeoutListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			handleTimeout((Event)event);
		}
		
		public void handleTimeout(Event event) {
			com.crashlytics.android.Crashlytics.setString("tasks", tasks.toString());
			RuntimeException e = new IllegalStateException("File tasks timeout");
			
			if (Logger.isDebug) {
				throw e;
			}
				
			com.crashlytics.android.Crashlytics.logException(e);
		}
		
	};
	
	private FilePurgeManager() {
		tasks.setWatcher(true);
	}
	
	/**
	 * Replaces any pending purge: the previous purge task is cancelled before the new one is
	 * stored. If file tasks are running, the purge starts when they finish.
	 */
	public void schedule(Task task) {
		Task t = purgeTask;
		if (t != null) t.cancel();
		
		purgeTask = task;
		
		if (tasks.isRunning()) {
			// purge only after the running file tasks are finished
			FilePurgeManager pm = this;
			
	        // A listener is added on every deferred call, so several calls made while tasks run
	        // each trigger onTasksFinished.
	        tasks.onFinishSignal.add((event) -> pm.onTasksFinished((Event)event));
			return;
		}
		
		purge();
	}
	
	private void onTasksFinished (Event event) {
		Task t = purgeTask;
		if (t != null) t.cancel();
		
		purge();
	}

	private void purge () {
		Logger.logDebug("FilePurgeManager.purge()");
		
		// The purge task must be fresh: a running or finished task passed to schedule ends here
		// with an exception.
		if (purgeTask.isRunning()) {	
			throw new IllegalStateException("purge task running");
		}
		
		if (purgeTask.isFinished()) {	
			throw new IllegalStateException("purge task finished");
		}
		
		FilePurgeManager pm = this;
		purgeTask.onFinishSignal.add((event) -> pm.onPurgeFinished((Event)event));
		purgeTask.start();
	}
	
	private void onPurgeFinished (Event event) {
		Logger.logDebug("FilePurgeManager, purge finished");
		purgeTask = null;
	}

	public void add(Task task) {
		// Only running tasks are accepted; a task that is not yet started or already finished
		// throws instead of joining the watched set.
		if(!task.isRunning()) { 
			com.crashlytics.android.Crashlytics.setString("task", task.toString());
			
			throw new IllegalStateException("Task is not running");
		}

		tasks.add(task);
	}
	
	public TimeoutTask createPurgeTask() {
		Task task = FilePurgeManager.getInstance().getPurgeTask();
		// Wraps the current purge task with a 5000 ms limit; the purge task may be null if none is
		// scheduled.
		TimeoutTask timeout = new TimeoutTask(5000, task);
		timeout.timeoutEnabled = true;
		timeout.onTimeoutSignal.add((e) -> FilePurgeManager.onPurgeTimeout((Event)e));
		
		return timeout;
	}
	
	private static void onPurgeTimeout(Event e) {
		RuntimeException err = new IllegalStateException("File purge timeout");
		if (Logger.isDebug) {
			throw err;
		}
		
		com.crashlytics.android.Crashlytics.logException(err);	
	}

	public CompositeTask getTasks() {
		return tasks;
	}

	public Task getPurgeTask() {
		return purgeTask;
	}
		
	public static FilePurgeManager getInstance() {
		// Lazy creation is unsynchronized, so it relies on being called from a single thread.
		if (instance == null) {
			instance = new FilePurgeManager();
		}
		
		return instance;
	}
}
