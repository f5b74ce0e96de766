package rs.lib.task;

import kotlin.Unit;

import rs.lib.AppException;

/**
 * The class that executes concrete code in a separate thread and handles errors and completion.
 * 
 */
public abstract class WorkerTask<T> extends ResultTask<T> {
	
	protected AppException myThreadError;
	
	public Runnable onExecute = new Runnable() {
		
		@Override
		public void run() {
			
			// Runs on the worker thread. doRun reports failure by setting myThreadError; it does
			// not finish the task itself.
			doRun();
			
			myThreadController.callOnNextFrame(()->finishRun());
		}
		
		private Unit finishRun() {

			// A task cancelled while doRun was running is not finished again.
			if (myIsCancelled) return null;
			
			if (myThreadError != null) {
				errorFinish(myThreadError);
			} else {
				done();
			}
			
			return null;
		}
	};
	
	protected abstract void doRun();
	
	@Override
	protected void doStart() {
		
		new Thread(onExecute, "WorkerTask thread").start();
	}

}
