package rs.lib.core.event;

/**
 * Receives the events that a {@link Signal} dispatches.
 */
public interface Listener<T> {
    void onEvent(T event);
}
