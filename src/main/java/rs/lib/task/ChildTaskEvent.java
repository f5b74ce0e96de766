/*
 * A "newTask" event that carries the given child task for getTask().
 */
package rs.lib.task;

public class ChildTaskEvent extends TaskEvent {

	private Task task;

	public ChildTaskEvent(Task task) {
		super("newTask");
		this.task = task;
	}

	@Override
	public Task getTask() {
		return task;
	}
}
