/*
 * A composite task that loads one photo landscape view's GPU resources as successive children. For
 * http(s) ids, it first downloads the mask, photo and any depth and parallax maps. It then loads
 * the photo texture with an 8-bit mask bitmap, plus depth and parallax textures when the manifest
 * has that info. doFinish either keeps the results for the getters or disposes the textures after
 * failure or cancellation. A parallax texture that failed to load is dropped even when the rest
 * succeeds.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.MainThreadController;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;

/**
 * Photo landscape load task.
 */
public class PhotoLoadTask extends CompositeTask {
	private BaseTexture myTexture;
	private PhotoTextureLoadTask myPhotoTextureLoadTask;
	private Bitmap myMaskBitmap8;
    /**
     * Set to 1 / sampleSize on success; a sample size of 2 gives 0.5.
     */
    public float scale = 1;
	private PhotoLandscapeView myLandscapeView;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private TextureLoadTask myParallaxTextureLoadTask;

	public PhotoLoadTask(PhotoLandscapeView landscapeView) {
		myLandscapeView = landscapeView;
		LandscapeViewInfo vinfo = landscapeView.getInfo();
		// Without view info, the exception is only logged and the task name stays unset.
		if (vinfo == null) {
			Crashlytics.logException(new IllegalStateException("info missing"));
			return;
		}
		setName("PhotoLoadTask(), landscape.id=" + vinfo.getLandscapeInfo().getId());
	}

	protected void doStart() {
		LandscapeInfo landscapeInfo = myLandscapeView.getInfo().getLandscapeInfo();
		// Content URIs need no local path; other landscapes must have one.
		if (!landscapeInfo.isContentUri() && landscapeInfo.getLocalPath() == null) throw new RuntimeException("myLandscapeInfo.localPath missing, url=" + landscapeInfo.getId() + ", myLandscapeInfo...\n" + landscapeInfo + ", log...\n" + Logger.logBuffer);
		String url = landscapeInfo.getId();
		if (url == null) throw new RuntimeException("url is null");

		LandscapeViewInfo viewInfo = myLandscapeView.getInfo();
		LandscapeViewManifest manifest = viewInfo.getManifest();
		final DepthInfo depthInfo = manifest.getDepthInfo();
		final ParallaxInfo parallaxInfo = manifest.getParallaxInfo();

		// Only web ids get a download step. It is built on the main thread and added as
		// "successive", so the texture loads wait for the files.
		if (url.startsWith("http") || url.startsWith("https")) {
			MainThreadController threadController = RsSystemContext.getInstance().dispatcher;
			Task mainTask = new ThreadSwitchTask(threadController, () -> {
				CompositeTask task = new CompositeTask();
				task.add(myLandscapeView.createFileDownloadTask("mask.png"));
				task.add(myLandscapeView.createFileDownloadTask("photo.jpg"));

				if (depthInfo != null) {
					task.add(myLandscapeView.createFileDownloadTask("depth_map.jpg"));
				}

				if (parallaxInfo != null) {
					// Uses the same true flag as the parallax texture load, so a missing parallax
					// map does not fail the downloads.
					task.add(myLandscapeView.createFileDownloadTask("parallax_map.jpg"), true);
				}

				return task;
			});

			mainTask.setName("PhotoLoadTask.filesDownloadTask");
			add(mainTask, false, "successive");
		}

		YoStage stage = myLandscapeView.getYoStage();
		myTexture = stage.getRenderer().createTexture();
		myTexture.name = "photo, landscape.name=" + landscapeInfo.getManifest().getName();

		PhotoTextureLoadTask.Builder builder = new PhotoTextureLoadTask.Builder(myTexture, viewInfo);
		builder.cleanAlphaForFirstPixelRow = true;
		myTexture.loadTaskBuilder = builder;
		myPhotoTextureLoadTask = (PhotoTextureLoadTask) builder.create();
		// Asks for the mask bitmap that doFinish hands to getMaskBitmap8.
		myPhotoTextureLoadTask.createMaskBitmap8 = true;
		add(myPhotoTextureLoadTask, false, "successive");

		TextureLoadTask.LoadTaskBuilder textureBuilder;

		if (depthInfo != null) {
			// Uses the same id prefix rule as createFileDownloadTask, so with id v1 it reads
			// "v1_depth_map.jpg".
			String prefix = viewInfo.getId();
			String filename;
			if (prefix != null) {
				filename = prefix + "_depth_map.jpg";
			}
			else {
				filename = "depth_map.jpg";
			}
			myDepthTexture = stage.getRenderer().createTexture();
			// Depth data is stored as a single luminance channel.
			myDepthTexture.setPixelFormat(GLES20.GL_LUMINANCE);
			myDepthTexture.name = "depth, landscape.name=" + landscapeInfo.getManifest().getName();
			textureBuilder = new DepthTextureLoadTask.Builder(myDepthTexture, landscapeInfo, filename);
			myDepthTexture.loadTaskBuilder = textureBuilder;
			Task task = textureBuilder.create();
			add(task, false, "successive");
		}

		if (parallaxInfo != null) {
			String prefix = viewInfo.getId();
			String filename;
			if (prefix != null) {
				filename = prefix + "_parallax_map.jpg";
			}
			else {
				filename = "parallax_map.jpg";
			}
			myParallaxTexture = stage.getRenderer().createTexture();
			myParallaxTexture.setPixelFormat(GLES20.GL_LUMINANCE);
			myParallaxTexture.name = "parallax, landscape.name=" + landscapeInfo.getManifest().getName();
			textureBuilder = new DepthTextureLoadTask.Builder(myParallaxTexture, landscapeInfo, filename);
			myParallaxTexture.loadTaskBuilder = textureBuilder;
			// Kept so doFinish can tell whether the parallax map failed.
			myParallaxTextureLoadTask = textureBuilder.create();
			Task task = myParallaxTextureLoadTask;
			// we do not need to fail if no parallax map
			add(task, true, "successive");
		}
	}

	public void doFinish(TaskEvent event) {
		super.doFinish(event);
		// On cancellation or error, every created texture is disposed and nulled, so the getters
		// return null.
		if (isCancelled() || myError != null) {
			if (myTexture != null) {
				myTexture.dispose();
				myTexture = null;
			}
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
			if (myParallaxTexture != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			if (myPhotoTextureLoadTask == null) {
				Logger.reportAssert("myPhotoTextureLoadTask is null, log...\n" + Logger.logBuffer);
				return;
			}
			// A still-running photo load is cancelled. Otherwise its mask bitmap is recycled,
			// because no caller will receive it.
			if (myPhotoTextureLoadTask.isRunning()) {
				myPhotoTextureLoadTask.cancel();
			}
			else {
				Bitmap maskBitmap = myPhotoTextureLoadTask.getMaskBitmap8();
				if (maskBitmap != null) maskBitmap.recycle();
				myPhotoTextureLoadTask = null;
			}
        }
		else {
			// The overall load succeeded but the parallax texture did not, so it is disposed and
			// getParallaxTexture returns null.
			if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			scale = 1.0f / myTexture.sampleSize;
			// The mask bitmap moves into this task's field and the reference to the load task is
			// released.
			myMaskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
			myPhotoTextureLoadTask = null;
        }
    }

	public BaseTexture getTexture() {
		return myTexture;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}
	
	public BaseTexture getDepthTexture() {
		return myDepthTexture;
	}

	public BaseTexture getParallaxTexture() {
		return myParallaxTexture;
	}
}
