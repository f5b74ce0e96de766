/*
 * Fetches a url to disk off the task's thread. doStart() ends at once when the target or storage
 * file already exists; otherwise download() builds an OkHttp call, stores it in myCall and runs
 * save() on a daemon thread. The result is posted back through myThreadController to
 * onSaveFinish(). myCall is shared by both threads: doCancel() cancels it, and onSaveFinish()
 * drops the result of any call that is no longer current.
 */
package rs.lib.download;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.locale.Platform;
import rs.lib.net.HttpClientProvider;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.Task;

/**
 * Downloads url into a file. The target is the given file, or, when a directory is given (an
 * existing directory or a name without extension), the url's file name (its "file" query
 * parameter, else the last path segment) inside it. The body is
 * written to a temporary file and renamed into place, so an existing target is always complete
 * and is not downloaded again. With a storage file set (external storage), that place is used
 * first.
 */
public class FileDownloadTask extends Task {
	public File file;
	/**
	 * A retry allows a longer read timeout.
	 */
	public boolean retry = false;

	private final String myUrl;
	private File myStorageFile;
	private volatile Call myCall;

	public FileDownloadTask(String url, File target) {
		myUrl = url;
		file = isDirectory(target) ? new File(target, fileNameOf(url)) : target;
		setName("FileDownloadTask, url=" + url);
	}

	private static boolean isDirectory(File target) {
		// A path that does not exist counts as a directory when its name has no dot, so a file
		// name without extension can't be a target.
		return target.isDirectory() || target.getName().indexOf('.') == -1;
	}

	private static String fileNameOf(String url) {
		String name = Uri.parse(url).getQueryParameter("file");
		if (name != null) return name;
		String path = url;
		int q = path.indexOf('?');
		// The query is cut off first, so "a/b.zip?v=1" yields "b.zip"; a url with no slash is
		// returned whole.
		if (q != -1) path = path.substring(0, q);
		int slash = path.lastIndexOf('/');
		return slash == -1 ? path : path.substring(slash + 1);
	}

	public void setStorageFile(File value) {
		myStorageFile = value;
	}

	public String getUrl() {
		return myUrl;
	}

	@Override
	protected void doStart() {
		if (file.exists()) {
			done();
			return;
		}
		if (myStorageFile != null) {
			if (myStorageFile.exists()) {
				file = myStorageFile;
				done();
				return;
			}
			File dir = myStorageFile.getParentFile();
			// If the storage file's directory can't be made, the download falls back to file.
			if (dir != null && (dir.isDirectory() || dir.mkdirs())) file = myStorageFile;
		}
		download();
	}

	@Override
	protected void doRetry(boolean isWithBackoff) {
		retry = true;
		download();
	}

	@Override
	protected void doCancel() {
		Call call = myCall;
		if (call != null) call.cancel();
	}

	private void download() {
		if (InternetAccessLock.isLocked()) {
			errorFinish(new AppException(InternetAccessLock.ERROR_ID, Platform.translate("Error")));
			return;
		}
		OkHttpClient client = HttpClientProvider.getClient();
		if (retry) {
			// A retry triples the read timeout on a derived client, leaving the shared client
			// unchanged.
			client = client.newBuilder().readTimeout(HttpClientProvider.READ_TIMEOUT_SEC * 3, TimeUnit.SECONDS).build();
		}
		Request request;
		try {
			request = new Request.Builder().url(myUrl).build();
		}
		catch (IllegalArgumentException e) {
			// A malformed url fails the task instead of throwing out of start or retry.
			errorFinish(new AppException("error", e, Platform.translate("Error")));
			return;
		}
		final Call call = client.newCall(request);
		myCall = call;
		// The target is captured so that a later change to file does not redirect the running
		// write.
		final File target = file;
		Thread thread = new Thread(() -> {
			AppException error = save(call, target);
			myThreadController.post(() -> {
				onSaveFinish(call, error);
				return null;
			});
		}, "FileDownloadTask");
		thread.setDaemon(true);
		thread.start();
	}

	private AppException save(Call call, File target) {
		// The body goes to, for example, b.zip.download, so the target only appears once it is
		// fully written.
		File temp = new File(target.getPath() + ".download");
		try (Response response = call.execute()) {
			if (!response.isSuccessful()) {
				AppException e = new AppException("httpError", Platform.translate("Error"));
				e.setInternalMessage("url=" + myUrl + ", code=" + response.code());
				return e;
			}
			File dir = target.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				return new AppException("error", "Can't create directory " + dir);
			}
			ResponseBody body = response.body();
			try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			// An existing target is removed first, because renameTo may not replace it.
			if (target.exists()) target.delete();
			if (!temp.renameTo(target)) {
				return new AppException("error", "Can't rename " + temp + " to " + target);
			}
			return null;
		}
		catch (IOException e) {
			// An IOException caused by doCancel() is expected, so only other failures are logged.
			if (!call.isCanceled()) Logger.logDebug("FileDownloadTask, download failed, url=" + myUrl + ", e=" + e);
			return new AppException("error", e, Platform.translate("Error"));
		}
		finally {
			// Removes a partial file after any failure; after a successful rename the temp file no
			// longer exists.
			if (temp.exists()) temp.delete();
		}
	}

	private void onSaveFinish(Call call, AppException error) {
		// a cancelled or retried call reports nothing
		if (call != myCall || myIsCancelled || !myIsRunning) return;
		myCall = null;
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	@Override
	public String toString() {
		return super.toString() + ", file=" + file;
	}
}
