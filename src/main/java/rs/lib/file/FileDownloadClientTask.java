package rs.lib.file;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import rs.lib.task.CompositeTask;

/**
 * Gets the file at url into dir through the server task that the subclass creates, which also
 * does the work on the file (unpacking for example). The composite finishes with its child and
 * takes its error. Clients of the same file share its running server task, so two loads of one
 * file do not download and unpack it over each other.
 */
public abstract class FileDownloadClientTask extends CompositeTask {
	protected final String url;
	protected final File dir;
	protected File cacheDir;
	public boolean retry = false;

	private static final Map<File, FileServerLoadTask> ourServerTasks = new HashMap<>();
	private FileServerLoadTask myServerTask;

	public FileDownloadClientTask(String url, File dir) {
		this.url = url;
		this.dir = dir;
		setName("FileDownloadClientTask, url=" + url);
	}

	protected abstract FileServerLoadTask createServerTask();

	@Override
	protected void doInit() {
		super.doInit();
		File file = resolveFile(url, dir);
		FileServerLoadTask task = ourServerTasks.get(file);
		// a task cancelled before it started never finishes, so it is not joined
		if (task == null || task.isCancelled() || task.isFinished()) {
			FileServerLoadTask serverTask = createServerTask();
			serverTask.retry = retry;
			serverTask.onFinishSignal.add((e) -> ourServerTasks.remove(file, serverTask));
			ourServerTasks.put(file, serverTask);
			task = serverTask;
		}
		task.clientCount++;
		myServerTask = task;
		add(task);
	}

	@Override
	protected void doCancel() {
		// a server task that other clients still wait for keeps running
		if (myServerTask != null && --myServerTask.clientCount > 0) remove(myServerTask);
		myServerTask = null;
		super.doCancel();
	}

	public void setCacheDir(File value) {
		cacheDir = value;
	}

	/**
	 * The file: URI of the downloaded file.
	 */
	public URI getFileUri() {
		return resolveFile(url, dir).toURI();
	}

	static File resolveFile(String url, File dir) {
		String path = url;
		int q = path.indexOf('?');
		if (q != -1) path = path.substring(0, q);
		return new File(dir, path.substring(path.lastIndexOf('/') + 1));
	}
}
