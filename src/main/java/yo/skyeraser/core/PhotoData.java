package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The photo being made into a landscape: the picture (decoded with sampleSize), the mask the user
 * erased the sky into, and the landscape info whose manifest the editor steps change.
 * A new photo comes from photoUri; an existing landscape is edited from its file.
 */
public class PhotoData {
	public LandscapeInfo info;
	public LandscapeInfo landscapeInfo;
	public Uri photoUri;
	public Bitmap photo;
	public Bitmap photoBitmap;
	public Bitmap mask;
	public Bitmap skyMask;
	public float photoWidth;
	public float photoHeight;
	public int sampleSize = 1;
	public float scale = 1;

	private final boolean myIsNewPhoto;
	private boolean myIsDocumentStorage;
	private Uri mySourceLandscapeUri;
	private Uri mySavedLandscapeUri;
	private boolean myIsDisposed;

	public PhotoData(LandscapeInfo info, Uri photoUri, boolean isNewPhoto) {
		this.info = info;
		this.landscapeInfo = info;
		this.photoUri = photoUri;
		myIsNewPhoto = isNewPhoto;
		if (!isNewPhoto) {
			mySourceLandscapeUri = info.getUri();
		}
	}

	/**
	 * Sets the decoded photo; its size in source pixels is kept apart.
	 */
	public void setPhoto(Bitmap bitmap, int sampleSize) {
		photo = bitmap;
		photoBitmap = bitmap;
		this.sampleSize = sampleSize;
		scale = sampleSize;
		photoWidth = bitmap.getWidth() * sampleSize;
		photoHeight = bitmap.getHeight() * sampleSize;
	}

	/**
	 * The mask has erased sky (opaque pixels): the landscape is transparent there and the sky
	 * shows through.
	 */
	public boolean hasTransparency() {
		Bitmap m = mask != null ? mask : skyMask;
		if (m == null || m.isRecycled() || !m.hasAlpha()) {
			return false;
		}
		int w = m.getWidth();
		int h = m.getHeight();
		int step = Math.max(1, Math.min(w, h) / 100);
		for (int y = 0; y < h; y += step) {
			for (int x = 0; x < w; x += step) {
				if ((m.getPixel(x, y) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The manifest changes reach the info's listeners.
	 */
	public void applyChanges() {
		landscapeInfo.invalidateAll();
		landscapeInfo.apply();
	}

	public boolean isNewPhoto() {
		return myIsNewPhoto;
	}

	public boolean isDocumentStorage() {
		return myIsDocumentStorage;
	}

	public void setDocumentStorage(boolean value) {
		myIsDocumentStorage = value;
	}

	public Uri getSourceLandscapeUri() {
		return mySourceLandscapeUri;
	}

	public void setSavedLandscapeUri(Uri uri) {
		mySavedLandscapeUri = uri;
	}

	public Uri getSavedLandscapeUri() {
		return mySavedLandscapeUri;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void dispose() {
		myIsDisposed = true;
		if (skyMask != null && !skyMask.isRecycled() && skyMask != mask) {
			skyMask.recycle();
		}
		skyMask = null;
	}
}
