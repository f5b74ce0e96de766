package rs.lib.event;

/**
 * Receives what a {@link Signal} dispatches.
 */
public interface EventListener<T> {
	void onEvent(T event);
}
