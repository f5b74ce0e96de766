/*
 * Gets its photo from a PhotoLoadTask made as the preload task. When that task succeeds, the part
 * takes its photo, depth and parallax textures and 8-bit mask bitmap. It sizes the land to the
 * texture size divided by the task's scale, so a photo loaded at reduced size still reports its
 * full size. doCreateDob shows the texture in a PhotoSprite scaled back by 1/scale; without a
 * loaded texture the container is empty. Dispose cancels an unfinished load and frees every
 * texture and the mask.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.Task;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * Land of a photo landscape: the photo with its mask, loaded by the part's preload task, shown
 * at the photo's full size whatever sample size it was loaded with.
 */
public class PhotoLand extends LandPart {
	private PhotoLoadTask myLoadTask;
	private BaseTexture myTexture;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private Bitmap myMaskBitmap8;
	private PhotoSprite mySprite;
	private float myTextureScale = 1;
	private boolean myIsParallaxEnabled = false;

	public PhotoLand(String id) {
		super(id);
	}

	@Override
	protected Task doCreatePreloadTask() {
		myLoadTask = new PhotoLoadTask((PhotoLandscapeView) getLandscapeView());
		myLoadTask.onFinishSignal.add(e -> onLoadFinish());
		return myLoadTask;
	}

	private void onLoadFinish() {
		// The field is cleared before the checks, so doDispose never cancels a task that has
		// already finished.
		PhotoLoadTask task = myLoadTask;
		myLoadTask = null;
		// On failure or after dispose nothing is taken over; the textures stay null and the dob
		// stays empty.
		if (task == null || !task.isSuccess() || myIsDisposed) return;
		myTexture = task.getTexture();
		myDepthTexture = task.getDepthTexture();
		myParallaxTexture = task.getParallaxTexture();
		myMaskBitmap8 = task.getMaskBitmap8();
		myTextureScale = task.scale;
		// e.g. a 1024 px texture loaded with scale 0.5 gives a width of 2048, and the sprite is
		// scaled by 2.
		int width = (int) (myTexture.getWidth() / myTextureScale);
		int height = (int) (myTexture.getHeight() / myTextureScale);
		setSize(width, height);
		LandscapeViewManifest manifest = getLandscapeView().getInfo().getManifest();
		// -1 is passed when the manifest has no horizon level.
		setSkyHorizonLevel(manifest.isHorizonLevelSet() ? manifest.getHorizonLevel() : -1);
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer container = new DisplayObjectContainer();
		if (myTexture != null) {
			mySprite = new PhotoSprite(myTexture);
			mySprite.setScaleX(1 / myTextureScale);
			mySprite.setScaleY(1 / myTextureScale);
			mySprite.setDepthTexture(myDepthTexture);
			mySprite.setParallaxTexture(myParallaxTexture);
			mySprite.setParallaxEnabled(myIsParallaxEnabled);
			container.addChild(mySprite);
		}
		return container;
	}

	@Override
	protected void doDetach() {
		// Until the next doCreateDob, getPhotoSprite returns null and setParallaxEnabled only
		// stores the flag.
		mySprite = null;
	}

	@Override
	protected void doDispose() {
		if (myLoadTask != null && !myLoadTask.isFinished()) {
			myLoadTask.cancel();
		}
		myLoadTask = null;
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
		if (myMaskBitmap8 != null) {
			// After recycling, getMaskBitmap8 returns null.
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}
	}

	public PhotoSprite getPhotoSprite() {
		return mySprite;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	public boolean haveParallaxTexture() {
		return myParallaxTexture != null;
	}

	public void setParallaxEnabled(boolean value) {
		// The flag is kept, so a sprite made later still gets it in doCreateDob.
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		if (mySprite != null) {
			mySprite.setParallaxEnabled(value);
		}
	}
}
