/*
 * Loads an appdata texture through one outer CompositeTask, myLoadTask. Inside it, a
 * ThreadSwitchTask bound to the system dispatcher builds a composite that purges files and then
 * downloads the server path's file. When that step succeeds, a bitmap read of the downloaded file
 * is appended and its pixel buffer is handed to the texture. The outer finish callback ends this
 * task with done(), errorFinish, or silently on cancel. Start and retry both rebuild the whole
 * chain, and the Builder lets the texture create fresh instances.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.cache.BitmapRequestLoadTask;
import rs.lib.cache.PixelBuffer;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureLoadTask;
import rs.lib.download.FileDownloadTask;
import rs.lib.file.FilePurgeManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.PathUtil;
import yo.lib.model.server.AppdataServer;

public class AppdataTextureDownloadTask extends TextureLoadTask {

	private String myServerPath;
	private CompositeTask myLoadTask;
	private String myBitmapPath;

	protected AppdataTextureDownloadTask(BaseTexture texture, String serverPath) {
		super(texture);
		myServerPath = serverPath;
	}

	@Override
	protected void doStart() {
		load();
	}

	@Override
	protected void doCancel() {
		if (myLoadTask != null) {
			if (myLoadTask.isRunning()) {
				myLoadTask.cancel();
			}
			// Cleared so a later load() builds a new composite rather than reusing a cancelled
			// one.
			myLoadTask = null;
		}
	}

	@Override
	protected void doRetry(boolean isImmediate) {
		load();
	}

	private void load() {
		myLoadTask = new CompositeTask();
		myLoadTask.setName("AppdataTextureDownloadTask.myLoadTask");
		myLoadTask.onFinishCallback = e -> {
			// The field is cleared before the result is read. Cancellation is checked before the
			// error, so a cancelled load neither reports an error nor completes.
			CompositeTask task = myLoadTask;
			myLoadTask = null;

		    AppException e2 = task.getError();
			if(task.isCancelled()) return;
			if (e2 != null) {
				errorFinish(e2);
				return;
			}
			done();
		};
		
		ThreadSwitchTask h1 = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher, ()->{
			CompositeTask composite = new CompositeTask();
			composite.setName("AppdataTextureDownloadTask.c");
			// The purge task is placed ahead of the download in the composite.
			composite.add(FilePurgeManager.getInstance().createPurgeTask(), false, "successive");
			composite.add(createDownloadTask(), false, "successive");
			return composite;
		});
		h1.onFinishCallback = e -> {
			// The bitmap read is queued only after a successful purge and download. It is appended
			// to the still-running myLoadTask.
			if(!h1.isSuccess()) return;
			afterMainFinish();
		};
		
		myLoadTask.add(h1);
		myLoadTask.start();
	}

	private void afterMainFinish () {
		// myBitmapPath is set only by the download's finish callback, so this step depends on the
		// download having succeeded first.
		BitmapRequestLoadTask task = new BitmapRequestLoadTask(myBitmapPath, false, myBaseTexture.getTextureManager().getRenderer().loadScheduler);
		task.onFinishCallback = event -> {
			PixelBuffer bitmap = task.getBitmap();

			if (task.isCancelled()) return;
			// A cancelled or failed read leaves the texture's pixel buffer unchanged.
			if (!task.isSuccess()) return;
			
			myBaseTexture.setPixelBuffer(bitmap, myBitmapPath, false);
		};
		myLoadTask.add(task);
	}

	private FileDownloadTask createDownloadTask() {
		String url = AppdataServer.resolveUrl(myServerPath);
		// The relative path is "appdata/" plus the server path, converted by PathUtil.toLocalPath.
		// It is resolved once under the app files dir as the save target and once under the device
		// storage dir.
		String path = "appdata/" + myServerPath;
		path = PathUtil.toLocalPath(path);
		Context context = RsSystemContext.getInstance().getContext();
		File savePath = new File(context.getFilesDir(), path);
		File storagePath = new File(DeviceInfo.getStorageDir(context), path);
		FileDownloadTask task = new FileDownloadTask(url, savePath);

		task.setStorageFile(storagePath);
		// Registers with the purge manager only once, when the download actually starts.
		task.onStartSignal.addOnce((Event) -> {
			FilePurgeManager.getInstance().registerDownload(task);
		});
		task.onFinishCallback = e -> {
			Logger.logDebug("downloadTask=" + task);
			// Only a download that is neither cancelled nor failed records its file path for the
			// bitmap read.
			if (task.isCancelled()) return;
			if (task.getError() != null) return;
			bitmapReadyOnDisk(task);
		};
		return task;
	}

	private void bitmapReadyOnDisk (FileDownloadTask task) {
		myBitmapPath = task.file.getPath();
	}

	/**
	 * Keeps the texture and server path so each create() returns a new, unstarted task.
	 */
	public static class Builder extends LoadTaskBuilder {
		private final BaseTexture myTexture;
		private final String myServerPath;

		public Builder (BaseTexture texture, String serverPath) {
			myTexture = texture;
			myServerPath = serverPath;
		}

		@Override
		public TextureLoadTask create () {
			return new AppdataTextureDownloadTask(myTexture, myServerPath);
		}
	}
}
