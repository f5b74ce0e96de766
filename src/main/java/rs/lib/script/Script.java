package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A piece of behaviour that runs over time: start() begins it, the owner calls tick() each frame,
 * and it ends by finish() or cancel(). onStartSignal and onFinishSignal carry a ScriptEvent; a
 * cancelled script finishes too, with isCancelled() true.
 */
public class Script {

	public static class ScriptEvent extends Event {
		public Script script;

		public ScriptEvent(String type, Script script) {
			super(type);
			this.script = script;
		}
	}

	public interface FinishCallback {
		void onFinish(Script script);
	}

	public Signal<Event> onStartSignal = new Signal<Event>();
	public Signal<Event> onFinishSignal = new Signal<Event>();
	public FinishCallback onFinishCallback;

	private boolean myIsRunning = false;
	private boolean myIsCancelled = false;
	private boolean myIsFinished = false;
	private boolean myIsPlay = true;

	public void start() {
		if (myIsRunning) return;
		myIsRunning = true;
		myIsCancelled = false;
		myIsFinished = false;
		doStart();
		onStartSignal.dispatch(new ScriptEvent("start", this));
		// doStart() may finish at once
		if (myIsRunning) doPlay(myIsPlay);
	}

	public void finish() {
		if (!myIsRunning) return;
		myIsRunning = false;
		myIsFinished = true;
		doFinish();
		onFinishSignal.dispatch(new ScriptEvent("finish", this));
		if (onFinishCallback != null) onFinishCallback.onFinish(this);
	}

	public void cancel() {
		if (!myIsRunning) return;
		myIsCancelled = true;
		doCancel();
		finish();
	}

	public void tick(long deltaMs) {
		if (!myIsRunning || !myIsPlay) return;
		doTick(deltaMs);
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (myIsRunning) doPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	protected void doStart() {
	}

	protected void doFinish() {
	}

	protected void doCancel() {
	}

	protected void doTick(long deltaMs) {
	}

	protected void doPlay(boolean play) {
	}
}
