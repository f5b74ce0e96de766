package rs.lib;

/**
 * The logger under its older name: the same static flags and methods as {@link Logger}.
 */
public class Debug extends Logger {
}
