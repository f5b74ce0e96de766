/*
 * Makes new Task instances on demand through its single build method.
 */
package rs.lib.task;

public interface TaskFactory {

	Task build();

}
