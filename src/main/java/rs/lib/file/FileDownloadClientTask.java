package rs.lib.file;

import java.io.File;
import java.net.URI;

import rs.lib.task.CompositeTask;

/**
 * Gets the file at url into dir through the server task that the subclass creates, which also
 * does the work on the file (unpacking for example). The composite finishes with its child and
 * takes its error.
 */
public abstract class FileDownloadClientTask extends CompositeTask {
	protected final String url;
	protected final File dir;
	protected File cacheDir;
	public boolean retry = false;

	public FileDownloadClientTask(String url, File dir) {
		this.url = url;
		this.dir = dir;
		setName("FileDownloadClientTask, url=" + url);
	}

	protected abstract FileServerLoadTask createServerTask();

	@Override
	protected void doInit() {
		super.doInit();
		FileServerLoadTask task = createServerTask();
		task.retry = retry;
		add(task);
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
