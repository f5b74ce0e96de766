/*
 * Loads one image, named by a file or asset path or by an Android raw resource id, into a
 * PixelBuffer on a freshly started thread, and reports the outcome as a task. doStart registers
 * the task with the BitmapManager singleton and starts a BitmapDecoder thread; the manager must
 * already be initialized and should hold an entry for the key. The decoder posts its result or
 * AppException back through the task's thread controller to onLoadFinish, which hands the buffer
 * to the manager and then ends the task with done() or errorFinish(). When the PNG fast path is
 * on, files ending in ".png" have only their header read, and the PixelBuffer loads the pixels
 * itself.
 */
package rs.lib.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.util.Utils;

public class BitmapLoadTask extends Task {
	private boolean fromAssets;
	private String path;
	/**
	 * The value -1 means no resource; getKey and both decode paths test for it to choose between
	 * the resource key and the path key.
	 */
	private int resourceId = -1;
	private Context context;
	private BitmapDecoder loader;
	private PixelBuffer pixelBuffer;
	private static long instanceCounter;
	/**
	 * Static switch shared by every task; when false, PNG files are also decoded through
	 * BitmapFactory.
	 */
	public static boolean pngFastPathEnabled = true;

	public BitmapLoadTask(String path, boolean fromAssets) {
		this.path = path;
		this.fromAssets = fromAssets;
		this.setName(path);
	}

	public BitmapLoadTask(Context context, int resourceId) {
		this.context = context;
		this.resourceId = resourceId;
		this.setName("resource=" + resourceId);
	}

	@Override
	protected void doStart() {
		if (Logger.debugEnabled) Logger.logDebug("BitmapLoadTask.doStart(), key=" + getKey());
		// BitmapManager.init() must have run before any load starts, because getInstance() stays
		// null until then.
		if (BitmapManager.getInstance() == null) {
			errorFinish(new AppException("error", "BitmapManager is not initialized yet"));
			return;
		}
		// Registering stores this task in the manager's entry, so getTask returns it and later
		// requests for the same key can wait on this load instead of starting a second one.
		BitmapManager.getInstance().onLoadTaskStart(this);
		AssetManager assetManager = BitmapManager.getInstance().getContext().getAssets();
		loader = new BitmapDecoder(assetManager, path);
		// The running count is lowered again in onLoadFinish; both counts appear in the
		// out-of-memory message below.
		Logger.loadThreadsTotal++;
		Logger.loadThreadsRunning++;
		try {
			Thread thread = new Thread(loader);
			thread.start();
		}
		catch (OutOfMemoryError oom) {
			throw new RuntimeException(
				"Looks like too many download threads, running=" + Logger.loadThreadsRunning + ", total=" + Logger.loadThreadsTotal
				+ "\n"
				+ Logger.memoryReport()
				+ "\n" + "caused by " + Utils.stackTraceToString(oom));
		}
	}

	private void onLoadFinish(PixelBuffer result, AppException error) {
		if (Logger.debugEnabled) Logger.logDebug("BitmapLoadTask.onLoadFinish(), key=" + getKey() + ", cancelled=" + myIsCancelled);
		Logger.loadThreadsRunning--;
		// A cancelled task has no consumer for the buffer, so it is released here and the manager
		// is only told to clear its record of the task.
		if (myIsCancelled) {
			if (result != null) {
				result.release(getKey());
				// The size is estimated at 4 bytes per pixel with integer division, e.g. 2048x1024
				// gives 8388608 bytes, which prints as 8 MB.
				if (Logger.debugEnabled) Logger.logDebug("bitmap released " + result.getWidth() + "x" + result.getHeight()
					+ ", " + ((result.getWidth() * result.getHeight() * 4) / 1000 / 1000) + " MB"
					+ ", path=" + path);
			}
			pixelBuffer = null;
			BitmapManager.getInstance().onLoadTaskFinish(this);
			return;
		}
		// The field is set before onLoadTaskFinish because the manager reads it through
		// getPixelBuffer() to fill its entry.
		pixelBuffer = result;
		BitmapManager.getInstance().onLoadTaskFinish(this);
		if (error != null) {
			// On error, any partly built buffer is released so it is not kept alongside the
			// failure.
			if (pixelBuffer != null) pixelBuffer.release(getKey());
			pixelBuffer = null;
			errorFinish(error);
			return;
		}
		// A null result with no error is reported to Crashlytics and then turned into an error
		// finish.
		if (result == null) {
			Crashlytics.setString("myPath", path);
			Crashlytics.logException(new IllegalStateException("PixelBuffer is null with no error"));
			errorFinish(new AppException("error", "bitmap is null, but no error"));
			return;
		}
		done();
		// The field is cleared once done() has run, so the task keeps no reference; the manager's
		// entry already holds the buffer from onLoadTaskFinish.
		pixelBuffer = null;
	}

	/**
	 * Resource tasks use a key like "res:42"; path tasks use the path itself, or "assets:" plus
	 * the path when it comes from assets.
	 */
	public String getKey() {
		if (resourceId != -1) return BitmapManager.resourceKey(resourceId);
		else return BitmapManager.keyFor(getPath(), fromAssets);
	}

	public String getPath() {
		return path;
	}

	public PixelBuffer getPixelBuffer() {
		return pixelBuffer;
	}

	/**
	 * Runs on the worker thread started by doStart; it keeps its result in a field until
	 * postResult hands it to onLoadFinish on the task's thread controller.
	 */
	private class BitmapDecoder implements Runnable {
		private AssetManager assets;
		private String path;
		private PixelBuffer result;

		public BitmapDecoder(AssetManager assets, String path) {
			this.assets = assets;
			this.path = path;
		}

		@Override
		public void run() {
			// endsWith is case-sensitive, so "sky.png" takes the fast path while "sky.PNG" is
			// decoded through BitmapFactory.
			boolean isPng = path != null && path.endsWith(".png");
			AppException error = null;
			if (pngFastPathEnabled && isPng) {
				try {
					result = loadPng();
				}
				catch (OutOfMemoryError e) {
					Crashlytics.setString("path", path);
					Crashlytics.setString("e", e.getMessage());
					Crashlytics.logException(new OutOfMemoryError("PNG load"));
					error = new AppException("outOfMemory", "Out of memory png load");
					error.setInternalMessage(e.getMessage());
					Bundle b = new Bundle();
					b.putString("path", path);
					RsSystemContext.getInstance().analytics.logEvent("bitmap_load_error_oom", b);
				}
				catch (IOException e) {
					if (Logger.crashReportingEnabled) {
						Crashlytics.setString("myPath", path);
						Crashlytics.logException(new IllegalStateException("Bitmap load error"));
					}
					error = new AppException("error", "Bitmap load error");
					error.setInternalMessage(e.getMessage());
					Bundle b = new Bundle();
					b.putString("path", path);
					RsSystemContext.getInstance().analytics.logEvent("bitmap_load_error", b);
				}
			} else {
				try {
					result = decodeBitmap();
					if (result == null) {
						error = new AppException("error", "Unknown error");
					}
				} catch (OutOfMemoryError e) {
					Logger.logAnalyticsEvent(
						"BitmapLoadTask.OutOfMemory",
						"myPath=" + path + ", e...\n" + Utils.stackTraceToString(e));
					error = new AppException("outOfMemory", "Out of memory");
					error.initCause(e);
				} catch (AppException e) {
					error = e;
				}
			}
			// The lambda needs an effectively final copy, because error may be assigned in more
			// than one branch.
			AppException finalError = error;
			(BitmapLoadTask.this).myThreadController.post(() -> postResult(finalError));
		}

		/**
		 * Returns Unit, via null, so it fits the Kotlin function type that myThreadController.post
		 * expects.
		 */
		private Unit postResult(AppException error) {
				onLoadFinish(result, error);
				return null;
		}

		/**
		 * The source is chosen in order: assets when fromAssets is set, then a file path, then a
		 * raw resource. An IOException is only logged and yields null, which run() reports as
		 * "Unknown error".
		 */
		private PixelBuffer decodeBitmap() throws AppException {
			Bitmap bitmap;
			try {

				if (fromAssets) {
					InputStream is = assets.open(path);
					bitmap = BitmapFactory.decodeStream(is);
				} else if (path != null) {
					bitmap = BitmapFactory.decodeFile(path);
				} else if (context != null && resourceId != -1) {
					Resources resources = context.getResources();
					bitmap = BitmapFactory.decodeStream(resources.openRawResource(resourceId));
				}
				else throw new IllegalStateException("Unexpected input, myResourceId=" + resourceId + ", myPath=" + path);
				if (bitmap == null) {
					// Reached only when a path was given, since asset and resource loads that
					// return null also land here; for a resource load with a null path, the
					// file check is skipped.
					if (path != null && !new File(path).exists()) {
						AppException error = new AppException("error", RsLocale.get("Landscape load error"));
						error.setInternalMessage("Bitmap file missing, myPath=" + path);
						throw error;
					}
					Logger.logAnalyticsEvent("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + path);
					AppException error = new AppException("error", RsLocale.get("Landscape load error"));
					error.setInternalMessage("Bitmap is null, but file exists");
					throw error;
				}

				// The Bitmap is recycled once it has been converted; only the returned PixelBuffer
				// leaves this method.
				BitmapPixelBuffer result = TextureUtil.toPixelBuffer(bitmap, getKey());
				bitmap.recycle();
				return result;
			}
			catch (IOException e) {
				Logger.logExceptionMessage("bitmap not found, path: \"" + path + "\"", e);
			}
			return null;
		}

		// Reads only the PNG header to get the size, the pixels are loaded by the PixelBuffer itself
		private PixelBuffer loadPng() throws IOException {
			// A PNG file starts with an 8-byte signature followed by the IHDR chunk's length and
			// type, so width and height sit in bytes 16 to 23.
			byte[] data = new byte[24];
			IOException err = null;
			InputStream is = null;
			try {
				if (path != null) {
					if (fromAssets) {
						is = assets.open(path);
					}
					else {
						File file = new File(path);
						is = new FileInputStream(file);
					}
				}
				else if (context != null && resourceId != -1) {
					Resources resources = context.getResources();
					is = resources.openRawResource(resourceId);
				}
				else throw new IllegalStateException("Unexpected input, myResourceId=" + resourceId + ", myPath=" + path);

				// Only one read call is made for the header bytes.
				is.read(data, 0, data.length);
			}
			catch (IOException e) {
				err = e;
				Logger.logSevere("PNG load error, path=" + path + ", e...\n" + e.getMessage());
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						Logger.logSevere("PNG load error, path=" + path + ", e...\n" + e.getMessage());
					}
				}
			}

			// The IOException is kept until the stream is closed in finally, and then rethrown to
			// run().
			if (err != null) throw err;

			// Width and height are big-endian 32-bit values, e.g. bytes 00 00 04 00 give 1024.
			int width = (data[16] & 0xFF) << (3*8) | (data[17] & 0xFF) << (2*8) | (data[18] & 0xFF) << (1*8) | (data[19] & 0xFF);
			int height = (data[20] & 0xFF) << (3*8) | (data[21] & 0xFF) << (2*8) | (data[22] & 0xFF) << (1*8) | (data[23] & 0xFF);

			// The buffer is allocated at the header's size before any pixels are loaded into it.
			PixelBuffer pixelBuffer = BitmapPixelBuffer.create(width, height, getKey());

			if (Logger.debugEnabled) Logger.logDebug("BitmapManager.LOG, Before create pixelBuffer, path=" + path);

			if (path == null) throw new IllegalStateException("resources without myPath are not supported");
			if (fromAssets) pixelBuffer.loadFromAssets(assets, path);
			else pixelBuffer.loadFromFile(path);
			return pixelBuffer;
		}

	}
}
