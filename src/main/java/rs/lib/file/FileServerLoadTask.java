package rs.lib.file;

import java.io.File;

import rs.lib.download.FileDownloadTask;
import rs.lib.task.Task;

/**
 * Brings the file at url into dir: when isCached() tells the result is already there the task
 * completes at once, otherwise the file is downloaded (registered with FilePurgeManager while it
 * runs) and onDownloadTaskFinish() takes over.
 */
public abstract class FileServerLoadTask extends Task {
	protected final String url;
	protected File dir;
	protected File cacheDir;
	public boolean retry = false;
	int clientCount;

	private FileDownloadTask myDownloadTask;

	public FileServerLoadTask(String url, File dir) {
		this.url = url;
		this.dir = dir;
		setName("FileServerLoadTask, url=" + url);
	}

	public void setCacheDir(File value) {
		cacheDir = value;
	}

	protected boolean isCached() {
		return getFile().exists();
	}

	/**
	 * Where the downloaded file lands: the url's file name in dir.
	 */
	public File getFile() {
		return FileDownloadClientTask.resolveFile(url, dir);
	}

	@Override
	protected void doStart() {
		if (isCached()) {
			// finishing is deferred, so start() returns before the finish
			complete(true);
			return;
		}

		FileDownloadTask task = new FileDownloadTask(url, getFile());
		task.retry = retry;
		task.onStartSignal.addOnce((e) -> FilePurgeManager.getInstance().registerDownload(task));
		task.onFinishCallback = (e) -> onDownloadFinish(task);
		myDownloadTask = task;
		task.start();
	}

	private void onDownloadFinish(FileDownloadTask task) {
		if (myDownloadTask != task) return;
		myDownloadTask = null;
		if (myIsCancelled || task.isCancelled()) return;
		if (task.getError() != null) {
			errorFinish(task.getError());
			return;
		}
		onDownloadTaskFinish();
	}

	@Override
	protected void doCancel() {
		FileDownloadTask task = myDownloadTask;
		myDownloadTask = null;
		if (task != null && task.isRunning()) task.cancel();
	}

	@Override
	protected void doRetry(boolean isWithBackoff) {
		retry = true;
		doStart();
	}

	/**
	 * The file is in place; subclasses process it and finish the task themselves.
	 */
	protected void onDownloadTaskFinish() {
		complete(false);
	}

	protected void complete(boolean deferReady) {
		doComplete(deferReady);
	}

	protected void doComplete(boolean deferReady) {
		if (!deferReady) {
			done();
			return;
		}
		myThreadController.post(() -> {
			if (isRunning()) done();
			return null;
		});
	}
}
