/*
 * Runs child scripts in the order they were added, starting each one when the previous one
 * finishes. The group finishes after the last child and cancels itself when a child is cancelled.
 * onChildFinish is attached to the running child only. Ticks and play state are forwarded to the
 * current child.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its scripts one after another and finishes after the last; a cancelled child cancels the
 * group.
 */
public class ScriptGroup extends Script {
	private final ArrayList<Script> myChildren = new ArrayList<Script>();
	/**
	 * -1 before start; equal to the size once every child is done.
	 */
	private int myIndex = -1;

	private final EventListener<Event> onChildFinish = e -> {
		Script child = ((ScriptEvent) e).script;
		child.onFinishSignal.remove(this.onChildFinish);
		// When the group cancels, doCancel cancels the child, and that child's finish comes back
		// here. This return keeps it from cancelling or advancing the group a second time.
		if (!isRunning() || isCancelled()) return;
		if (child.isCancelled()) {
			cancel();
			return;
		}
		startNext();
	};

	public void add(Script script) {
		myChildren.add(script);
	}

	private Script getCurrent() {
		if (myIndex < 0 || myIndex >= myChildren.size()) return null;
		return myChildren.get(myIndex);
	}

	@Override
	protected void doStart() {
		myIndex = -1;
		startNext();
	}

	@Override
	protected void doCancel() {
		Script current = getCurrent();
		if (current != null && current.isRunning()) {
			current.cancel();
		}
	}

	@Override
	protected void doTick(long deltaMs) {
		Script current = getCurrent();
		if (current != null) current.tick(deltaMs);
	}

	@Override
	protected void doPlay(boolean play) {
		Script current = getCurrent();
		if (current != null) current.setPlay(play);
	}

	private void startNext() {
		myIndex++;
		// With no children the group finishes inside doStart, so Script.start skips doPlay.
		if (myIndex >= myChildren.size()) {
			finish();
			return;
		}
		Script child = myChildren.get(myIndex);
		child.onFinishSignal.add(onChildFinish);
		// A paused group starts its next child paused.
		child.setPlay(isPlay());
		child.start();
	}
}
