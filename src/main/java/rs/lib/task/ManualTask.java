package rs.lib.task;

/**
 * A task that does nothing by itself: it runs from start() until its owner calls done(),
 * errorFinish() or cancel().
 */
public class ManualTask extends Task {

	@Override
	protected void doStart() {
	}
}
