/*
 * Carries the data of one task notification: progress units, a retry callback and a handled flag.
 * onComplete is deferred until dispatch has ended and every pending async response has been
 * released through decrementPendingAsyncResponseCount.
 */
package rs.lib.task;

import rs.lib.Logger;
import rs.lib.event.Event;

public class TaskEvent extends Event {
	
	public interface RetryCallback {
		void call(boolean isTryAgain, boolean isWithBackoff);
	}

	public int units = 0;
	public int totalUnits = 0;
	public int pendingAsyncResponseCount = 0;
	public TaskEvent.RetryCallback retryCallback = null;
	public Runnable onComplete;
	private Object target;
	private boolean handled = false;
	
	public TaskEvent (String type) {
		super(type);
	}

	/**
	 * Copies only type, units, totalUnits and retryCallback; target, handled, onComplete and the
	 * pending count start fresh.
	 */
	public Event copy() {
		TaskEvent e = new TaskEvent(getType());
		if(units != 0) e.units = units;
		if(totalUnits != 0) e.totalUnits = totalUnits;
		if(retryCallback != null) e.retryCallback = retryCallback;
		return e;
	}
	
	public Task getTask () {
		return (Task)getTarget();
	}
	
	public void markHandled () {
		handled = true;
	}
	
	public boolean isHandled () {
		return handled;
	}
	
	@Override
	public void setTarget(Object value) {
		target = value;
	}
	
	@Override
	public Object getTarget() {
		// Falls back to the target kept by Event when none was set here.
		if(target == null) return super.getTarget();
		return target;
	}
	
	/**
	 * Before dispatch ends, doDispatchComplete runs onComplete instead. After dispatch, the
	 * release that brings the count to zero runs it; a negative count is reported through
	 * Logger.reportAssert.
	 */
	public void decrementPendingAsyncResponseCount () {
		pendingAsyncResponseCount--;
		if(pendingAsyncResponseCount < 0) {
			Logger.reportAssert("this.pendingAsyncResponseCount=" + this.pendingAsyncResponseCount);
		}
		if(getMyIsDispatched()) {
			if(pendingAsyncResponseCount == 0 && onComplete != null) onComplete.run();
		}
	}
	
	@Override
	protected void doDispatchComplete () {
		if(onComplete == null) return;
		if(pendingAsyncResponseCount == 0) onComplete.run();
	}

    @Override
    public Object clone() {
        return copy();
    }
}
