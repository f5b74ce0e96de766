package rs.lib.task;

/**
 * A task that works on files. FilePurgeManager hands them out and does not purge while one runs;
 * the owner finishes it with done() when the files are no longer in use.
 */
public class FileTask extends ManualTask {
}
