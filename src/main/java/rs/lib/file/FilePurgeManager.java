/*
 * Keeps purges away from other file work through one shared instance. Running file tasks are
 * collected in a watched composite. A scheduled purge task starts at once if that composite is
 * idle, and otherwise waits until the composite finishes. Scheduling cancels any purge scheduled
 * earlier, and purgeTask goes back to null when the started purge finishes. Hold tasks from
 * createTask let callers wait out a running purge before touching files; they stay in holds until
 * they finish, and release cancels those of one owner.
 */
package rs.lib.file;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.download.FileDownloadTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.FileTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;

public class FilePurgeManager {
	private Task purgeTask;
	private CompositeTask tasks = new CompositeTask();
	
	private final List<HoldTask> holds = new ArrayList<>();
	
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
	 * If this is called twice while file tasks run, only the second task remains scheduled and the
	 * first is cancelled.
	 */
	public void schedule(Task task) {
		Task t = purgeTask;
		if (t != null) t.cancel();
		
		purgeTask = task;
		
		if (tasks.isRunning()) {
			// purge only after the running file tasks are finished; one listener, removed when it
			// fires, serves any number of deferred calls
			if (!tasks.onFinishSignal.has(tasksFinishListener)) tasks.onFinishSignal.addOnce(tasksFinishListener);
			return;
		}
		
		purge();
	}
	
	private final EventListener tasksFinishListener = (event) -> onTasksFinished((Event)event);
	
	private void onTasksFinished (Event event) {
		Task t = purgeTask;
		if (t != null) t.cancel();
		
		purge();
	}

	/**
	 * Needs a purge task that is neither running nor finished, and throws otherwise. The finish
	 * listener clears purgeTask, so holds started later see no purge.
	 */
	private void purge () {
		Logger.logDebug("FilePurgeManager.purge()");
		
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

	/**
	 * Only running tasks are accepted. Any other task is recorded for the crash report and
	 * rejected with an exception.
	 */
	public void add(Task task) {
		if(!task.isRunning()) { 
			com.crashlytics.android.Crashlytics.setString("task", task.toString());
			
			throw new IllegalStateException("Task is not running");
		}

		tasks.add(task);
	}
	
	/**
	 * Wraps the currently scheduled purge in a 5000 ms timeout. On timeout it throws when
	 * Logger.isDebug is set, and otherwise logs the exception to Crashlytics.
	 */
	public TimeoutTask createPurgeTask() {
		Task task = FilePurgeManager.getInstance().getPurgeTask();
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

	public void registerDownload(FileDownloadTask task) {
		add(task);
	}
	
	/**
	 * A task that finishes once no purge runs, so its owner (the composite it is added to) may
	 * work on files.
	 */
	public FileTask createTask() {
		return new HoldTask();
	}
	
	/**
	 * Ends the hold of the owner's tasks from createTask(): one still waiting for a purge is
	 * cancelled.
	 */
	public void release(Task owner) {
		// Iterates over a copy because cancelling a hold may finish it, and doFinish removes it
		// from holds. A hold matches when it is the owner itself or its parent is the owner.
		for (HoldTask t : new ArrayList<>(holds)) {
			if (t != owner && t.getParent() != owner) continue;
			if (t.isRunning()) t.cancel();
		}
	}
	
	public CompositeTask getRunningFileTasks() {
		return tasks;
	}
	
	public CompositeTask getTasks() {
		return tasks;
	}

	public Task getPurgeTask() {
		return purgeTask;
	}
		
	public static FilePurgeManager getInstance() {
		if (instance == null) {
			instance = new FilePurgeManager();
		}
		
		return instance;
	}
	
	private class HoldTask extends FileTask {
		private Task waitedPurge;
		private final EventListener purgeFinishListener = (event) -> onPurgeFinish();
		
		public HoldTask() {
			setName("FilePurgeManager.HoldTask");
		}
		
		@Override
		protected void doStart() {
			holds.add(this);
			check();
		}
		
		/**
		 * Finishes at once when no purge is running; otherwise it listens for the running purge's
		 * finish.
		 */
		private void check() {
			Task purge = purgeTask;
			if (purge == null || !purge.isRunning()) {
				done();
				return;
			}
			waitedPurge = purge;
			purge.onFinishSignal.add(purgeFinishListener);
		}
		
		private void onPurgeFinish() {
			// Detaches from the ended purge first, so that a later purge gets the listener afresh.
			waitedPurge.onFinishSignal.remove(purgeFinishListener);
			waitedPurge = null;
			// a purge scheduled meanwhile may already run, then it is waited for too
			if (isRunning()) check();
		}
		
		/**
		 * Stops listening to the awaited purge, so that its end no longer reaches a cancelled
		 * hold.
		 */
		@Override
		protected void doCancel() {
			if (waitedPurge != null) waitedPurge.onFinishSignal.remove(purgeFinishListener);
			waitedPurge = null;
		}
		
		@Override
		protected void doFinish(TaskEvent event) {
			holds.remove(this);
		}
	}
}
