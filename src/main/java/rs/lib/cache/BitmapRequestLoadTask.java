/*
 * Gets one cached bitmap for a caller as a task, sharing loads and cached buffers through
 * BitmapManager. doStart takes a reference from the manager and finishes at once if the bitmap is
 * cached; otherwise loadOrStart runs on the dispatcher and either joins the load already in flight
 * for the key or starts a new BitmapLoadTask. loadListener receives the load's finish and posts
 * the result to this task's thread controller, where it becomes done() or errorFinish().
 * Cancelling detaches the listener and gives the reference back, which can let the manager cancel
 * the shared load.
 */
package rs.lib.cache;

import android.content.Context;

import kotlin.Unit;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;

public class BitmapRequestLoadTask extends Task {
	private boolean fromAssets;
	private int resourceId = -1;
	private Context context;
	private String path;
	private BitmapLoadTask task;
	private PixelBuffer bitmap;

	public BitmapRequestLoadTask(String path, boolean fromAssets, String name) {
		this.path = path;
		this.fromAssets = fromAssets;
		this.setName(name + "-path=" + path);
	}

	public BitmapRequestLoadTask(Context context, int resourceId, String name) {
		this.context = context;
		this.resourceId = resourceId;
		this.setName(name + "-resourceId=" + resourceId);
	}

	@Override
	protected void doStart() {
		if (Logger.debugEnabled) Logger.logDebug("BitmapRequestLoadTask.doStart(), " + myName);
		// This call also raises the manager's request count, so every started request holds one
		// reference until releaseBitmap gives it back.
		bitmap = getCachedBitmap();
		if (bitmap != null) {
			done();
			return;
		}
		(RsSystemContext.getInstance().dispatcher).post(() -> loadOrStart());
	}

	private Unit loadOrStart() {
		// A cancel may arrive between doStart and this dispatcher run; in that case no load is
		// joined or started.
		if (myIsCancelled) return null;

		BitmapLoadTask cachedTask = getCachedTask();
		// A load for the same key is already running, so the listener waits on it instead of
		// starting a duplicate.
		if (cachedTask != null) {
			cachedTask.onFinishSignal.add(loadListener);
			task = cachedTask;
			return null;
		}

		bitmap = BitmapManager.getInstance().getBitmap(path, fromAssets);
		if (bitmap != null) {
			// The finish is posted later on this task's thread controller rather than called from
			// inside the dispatcher call.
			myThreadController.postLater(() -> finishFromCache());
			return null;
		}
		// The new task registers itself with the manager in its own doStart, which is what lets
		// later requests find it through getCachedTask.
		if (path != null) task = new BitmapLoadTask(path, fromAssets);
		else if (context != null) task = new BitmapLoadTask(context, resourceId);
		else throw new IllegalStateException("Unexpected input, myPath=" + path + ", myContext=" + context);
		task.onFinishSignal.add(loadListener);
		task.start();
		return null;
	}

	private Unit finishFromCache() {
		done();
		return null;
	}

	private EventListener loadListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onLoadFinish((Event)event);
		}

		public void onLoadFinish(Event event) {
			if (myIsCancelled) return;
			BitmapLoadTask task = (BitmapLoadTask) ((TaskEvent)event).getTask();
			if (Logger.debugEnabled) Logger.logDebug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + myName + ", cancelled=" + task.isCancelled()
				+ ", task=" + StringUtils.toHex(task.hashCode()));
			// The listener removes itself on the first finish, so a shared load never calls it
			// twice.
			task.onFinishSignal.remove(this);

			if (task.isCancelled()) {
				errorFinish(new AppException("error", "Cancelled"));
				return;
			}

			PixelBuffer result = task.getPixelBuffer();
			AppException error = task.getError();
			if (error == null && result == null) throw new IllegalStateException("PixelBuffer is null with no error, myPath=" + path);
			// Result and error are read on the loader's side, then delivered on this task's own
			// thread controller.
			BitmapRequestLoadTask.this.myThreadController.post(() -> notifyResult(result, error));
		}

		private Unit notifyResult(PixelBuffer result, AppException error) {
			BitmapRequestLoadTask.this.task = null;
			bitmap = result;
			if (error != null) {
				errorFinish(error);
				return null;
			}

			// An error is still reported after cancellation, but a success is dropped.
			if (myIsCancelled) return null;

			done();
			return null;
		}
	};

	@Override
	protected void doCancel() {
		if (Logger.debugEnabled) Logger.logDebug("BitmapRequestLoadTask.doCancel(), " + myName);

		(RsSystemContext.getInstance().dispatcher).post(() -> detachListener());

		// Gives back the reference taken in doStart; if it was the last one, the manager releases
		// the buffer and cancels the shared load.
		releaseBitmap();
	}

	private Unit detachListener() {
		if (task != null) {
			task.onFinishSignal.remove(loadListener);
			task = null;
		}
		return null;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (Logger.debugEnabled) Logger.logDebug("BitmapRequestLoadTask.doFinish(), " + myName);
	}

	public PixelBuffer getBitmap() {
		return bitmap;
	}

	private PixelBuffer getCachedBitmap() {
		// resourceId is -1 for requests built from a path, so that case falls through to the path
		// variant.
		if (resourceId != -1) return BitmapManager.getInstance().requestBitmap3(context, resourceId);
		else return BitmapManager.getInstance().requestBitmap2(path, fromAssets);
	}

	private BitmapLoadTask getCachedTask() {
		if (resourceId != -1) return BitmapManager.getInstance().getTask(context, resourceId);
		else return BitmapManager.getInstance().getTask(path, fromAssets);
	}

	public void releaseBitmap() {
		if (resourceId != -1) BitmapManager.getInstance().releaseBitmap3(context, resourceId);
		else BitmapManager.getInstance().releaseBitmap2(path, fromAssets);
		bitmap = null;
	}

	@Override
	public String toString() {
		return super.toString() + ", myPath=" + path;
	}

}
