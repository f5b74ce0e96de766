/*
 * Defines a no-argument, no-result callback that Controller.callLaterAction accepts.
 */
package rs.lib.core;

public interface Action2 {
    void run();
}
