/*
 * Base for playback containers that clip to their bounds and follow a start/stop lifecycle. start
 * and stop throw when called in the wrong state, run the subclass hook, then flip the running
 * flag; stop also dispatches stoppedEvent. runWhenReady passes tasks to execute, whose base
 * version runs them at once.
 */
package yo.app.playback;

import rs.lib.event.Signal;
import rs.lib.gl.display.Container;

import yo.app.App;

abstract public class PlaybackBase extends Container {

	public PlaybackBase(App host) {
		m_host = host;
		this.setClipToBounds(true);
	}
	
	@Override
	protected void doDispose() {
		m_host = null;
		super.doDispose();
	}


	protected abstract void onStart();

	protected abstract void onStop();
	
	public void start() {
		if (this.m_isRunning) throw new Error("Already running");
		// The flag is set only after onStart returns, so a throwing onStart leaves the playback
		// not running.
		onStart();
		m_isRunning = true;
	}

	public void stop() {
		if (!this.m_isRunning) throw new Error("Not running");
		onStop();
		this.m_isRunning = false;
		this.stoppedEvent.dispatch(null);
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void runWhenReady(Runnable task) {
		execute(task);
	}
	
	protected void execute(Runnable taks) {
		taks.run();
	}

	protected boolean ready;
	protected App m_host;

	public Signal stoppedEvent = new Signal();

	private boolean m_isRunning;
}
