/*
 * Fills a BaseTexture with a pixel buffer, taken from the bitmap cache when it holds one,
 * otherwise loaded through a BitmapRequestLoadTask on the renderer's load scheduler. doStart picks
 * the source, a file path ahead of a context and resource id. The anonymous listener finishes the
 * task when the request ends, so loadTask is set only while a request runs. doCancel detaches that
 * listener and cancels the request, and the Factory builds one task for a given texture.
 */
package rs.lib.display;

import android.content.Context;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.cache.BitmapManager;
import rs.lib.cache.BitmapRequestLoadTask;
import rs.lib.cache.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

public class SimpleTextureLoadTask extends TextureLoadTask {

	private BitmapRequestLoadTask loadTask;
	/**
	 * Checks run in order: renderer missing or disposed, request cancelled, request error, no
	 * bitmap, texture disposed or already filled. Only when all of them pass is the bitmap applied
	 * and the task done.
	 */
	private final EventListener loadListener = new EventListener() {
		
		@Override
		public void onEvent (Object event_) {
			onBitmapLoadFinish((Event)event_);
		}
		
        public void onBitmapLoadFinish (Event event_) {
			// Cleared first so a later doCancel finds no request to cancel.
			loadTask = null;
			BitmapRequestLoadTask task = (BitmapRequestLoadTask)((TaskEvent)event_).getTask();
			task.onFinishSignal.remove(this);
            Renderer renderer = myBaseTexture.getTextureManager().getRenderer();
            if (renderer == null) {
                // Renderer trouble is sent to the crash reporter with the task name and its flags,
                // then the task ends with an error instead of applying the bitmap.
                com.crashlytics.android.Crashlytics.setString("key", "name=" + myName);
                com.crashlytics.android.Crashlytics.setBool("myIsCancelled", myIsCancelled);
                com.crashlytics.android.Crashlytics.setBool("myIsDisposed", myIsDisposed);

                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("PixiRenderer is null, skipped"));
                errorFinish(new AppException("error", "renderer is null"));
                return;
            }

            if (renderer.isDisposed()) {
                com.crashlytics.android.Crashlytics.setString("key", "name=" + myName);
                com.crashlytics.android.Crashlytics.setBool("myIsCancelled", myIsCancelled);
                com.crashlytics.android.Crashlytics.setBool("myIsDisposed", myIsDisposed);

                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
                errorFinish(new AppException("error", "renderer is null"));
                return;
            }

			if (task.isCancelled()) {
				cancel();
				return;
			}
			
			if (task. getError () != null) {
				errorFinish(task.getError());
				return;
			}
			
			PixelBuffer bitmap = task.getBitmap();
			if (bitmap == null) {
				String error = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, path=" + myBaseTexture.getPath() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
				Logger.logSevere(error);
				task.releaseBitmap();
				errorFinish(new AppException("error", error));
				return;
			}

			// Either the texture is gone or another load filled it in the meantime, so this bitmap
			// is released and the task still ends as a success.
			if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
				task.releaseBitmap();
				done();
				return;
			}

            // After the name and label are recorded, a missing thread controller aborts with an
            // exception rather than an error finish.
            if (getThreadController() == null) {
                com.crashlytics.android.Crashlytics.setString("name", myName);
                com.crashlytics.android.Crashlytics.setString("label", myLabel);
                throw new IllegalStateException("glThreadController is null");
            }

			applyBitmap(bitmap);

            done();
		}
	};
	private Renderer renderer;
	
	
	/**
	 * Treats the path as an asset.
	 */
	public SimpleTextureLoadTask (Renderer renderer_, String path_) {
		this(renderer_, path_, true);
	}
	
	/**
	 * Creates the texture through the renderer and throws unless called on the thread the
	 * controller treats as main.
	 */
	public SimpleTextureLoadTask (Renderer renderer_, String path_, boolean isAsset_) {
		super(renderer_.createTexture(path_, isAsset_));
		setName(path_);
		renderer = renderer_;
		if (!myThreadController.isMainThread()) throw new RuntimeException("main thread, path=" + path_);
	}

	/**
	 * Same as the path form but for a resource id, with mipres passed on to texture creation.
	 */
	public SimpleTextureLoadTask (Renderer renderer_, Context context_, int resourceId_, int mipres) {
		super(renderer_.createTexture(context_, resourceId_, mipres));
		setName("resource:" + resourceId_);
		renderer = renderer_;
		if (!myThreadController.isMainThread()) throw new RuntimeException("main thread, resourceId=" + resourceId_);
	}
	
	/**
	 * Wraps an existing texture and takes the renderer from its texture manager; it may be null,
	 * which doStart reports as an error only when a load is needed. No thread check is made here.
	 */
	public SimpleTextureLoadTask(BaseTexture texture_) {
		super(texture_);
		setName(texture_.getPath());
		renderer = texture_.getTextureManager().getRenderer();
	}
	
	@Override
	protected void doStart() {
		
		if (!myThreadController.isMainThread()) throw new RuntimeException("main thread, expecting GL thread");
		
		if (Logger.loggingEnabled) Logger.logDebug("SimpleTextureLoadTask.doStart(), path=" + myBaseTexture.getPath() + ", resourceId=" + myBaseTexture.getResourceId());
		
		// A texture that already holds pixels needs no load.
		if (myBaseTexture.getPixelBuffer() != null) {
			done();
			return;
		}

		String path = myBaseTexture.getPath();
		boolean isAsset = myBaseTexture.isAssetsPath();
		Context context = myBaseTexture.getContext();
		int resourceId = myBaseTexture.getResourceId();
		
		// A path wins over a resource; a resource needs both a context and an id other than -1,
		// and with neither the input is rejected.
		if (path != null) {
			// A cached bitmap is applied at once, without needing a renderer.
			PixelBuffer bitmap = BitmapManager.getInstance().getBitmap(path, isAsset);
			if (bitmap != null) {
				applyBitmap(bitmap);
				done();
				return;
			}
			if (renderer == null) {
				errorFinish(new AppException("error", "renderer is null"));
				return;
			}
			loadTask = new BitmapRequestLoadTask(path, isAsset, renderer.loadScheduler);
		} else if (context != null && resourceId != -1) {
			PixelBuffer bitmap = BitmapManager.getInstance().getBitmap(context, resourceId);
			if (bitmap != null) {
				applyBitmap(bitmap);
				done();
				return;
			}
			if (renderer == null) {
				errorFinish(new AppException("error", "renderer is null"));
				return;
			}
			loadTask = new BitmapRequestLoadTask(context, resourceId, renderer.loadScheduler);
		} else {
			throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);
		}
		
		// The listener is attached before start so the finish signal is not missed.
		loadTask.onFinishSignal.add(loadListener);
		loadTask.start();
		
	}
	
	@Override
	protected void doCancel() {
		
		// Only a running request is cancelled; once it has finished, loadTask is already null.
		if (loadTask != null) {
			loadTask.onFinishSignal.remove(loadListener);
			loadTask.cancel();
			loadTask = null;
		}
		
	}
	
	@Override
	protected void doFinish(TaskEvent event_) {
	}
	
	private void applyBitmap(PixelBuffer bitmap_) {
        bitmap_.getHeight();

		myBaseTexture.setPixelBuffer(bitmap_);
	}
	
	/**
	 * Holds one texture and makes a fresh task for it on each create call.
	 */
	public static class Factory extends LoadTaskBuilder {
		
		private final BaseTexture baseTexture;
		
		public Factory(BaseTexture texture_) {
			baseTexture = texture_;
		}
		
		@Override
		public TextureLoadTask create() {
			return new SimpleTextureLoadTask(baseTexture);
		}
		
	}

}
