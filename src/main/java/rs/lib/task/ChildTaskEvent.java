package rs.lib.task;

public class ChildTaskEvent extends TaskEvent {

	private Task2 task;

	public ChildTaskEvent(Task2 task) {
		// Dispatched by CompositeTask when a started child is still running; getTask() gives that
		// child.
		super("newTask");
		this.task = task;
	}

	@Override
	public Task2 getTask() {
		return task;
	}
}
