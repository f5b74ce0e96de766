/*
 * Loads the photo of one landscape view, in steps. First it picks a power-of-two sample size from
 * the photo's bounds alone. Then it decodes the photo and mask files, whose names are prefixed
 * with the view id, at that size, and merges the mask into the photo's alpha with applyMask. The
 * result and its sample size go to the base texture. When createMaskBitmap8 is set, the mask's
 * alpha is also kept as an 8-bit bitmap that getMaskBitmap8 returns. A disposed texture ends the
 * task at once; any error ends it through errorFinish.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import rs.lib.AppException;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureLoadTask;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * Loads the photo of a landscape view into a texture, with the mask as its alpha: where the mask
 * is transparent the sky shows through. Big photos are sampled down to fit MAX_SIZE.
 */
public class PhotoTextureLoadTask extends TextureLoadTask {
	public static final int MAX_SIZE = 2048;

	public boolean createMaskBitmap8 = false;
	public boolean cleanAlphaForFirstPixelRow = false;

	private final LandscapeViewInfo myViewInfo;
	private Bitmap myMaskBitmap8;

	public PhotoTextureLoadTask(BaseTexture texture, LandscapeViewInfo viewInfo) {
		super(texture);
		myViewInfo = viewInfo;
		setName("PhotoTextureLoadTask, id=" + viewInfo.getLandscapeInfo().getId());
	}

	@Override
	protected void doStart() {
		if (myBaseTexture.isDisposed()) {
			done();
			return;
		}
		LandscapeInfo info = myViewInfo.getLandscapeInfo();
		String viewId = myViewInfo.getId();
		try {
			// The mask is decoded with the photo's sample size, so both shrink alike.
			int sampleSize = findSampleSize(info, LandscapeFiles.prefixed(viewId, LandscapeInfo.PHOTO_FILE_NAME));
			Bitmap photo = decode(info, LandscapeFiles.prefixed(viewId, LandscapeInfo.PHOTO_FILE_NAME), sampleSize);
			Bitmap mask = decode(info, LandscapeFiles.prefixed(viewId, LandscapeInfo.MASK_FILE_NAME), sampleSize);
			Bitmap result = applyMask(photo, mask, cleanAlphaForFirstPixelRow);
			// applyMask returns a new bitmap, so the decoded photo can be freed at once.
			photo.recycle();
			if (createMaskBitmap8 && mask != null) {
				// extractAlpha copies the alpha into a new bitmap, so the mask itself is recycled
				// just below.
				myMaskBitmap8 = mask.extractAlpha();
			}
			if (mask != null) mask.recycle();
			myBaseTexture.sampleSize = sampleSize;
			myBaseTexture.selectBitmap(result);
		} catch (Exception e) {
			errorFinish(new AppException("error", e, "photo load failed, id=" + info.getId()));
			return;
		}
		done();
	}

	@Override
	protected void doCancel() {
		if (myMaskBitmap8 != null) {
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	private static int findSampleSize(LandscapeInfo info, String fileName) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
		options.inJustDecodeBounds = true;
		InputStream in = LandscapeFiles.open(info, fileName);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sampleSize = 1;
		// e.g. a 5000×3000 photo: 5000 > 2048 at 1, 2500 > 2048 at 2, and at 4 it is 1250×750, so
		// the result is 4.
		while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap decode(LandscapeInfo info, String fileName, int sampleSize) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		InputStream in = LandscapeFiles.open(info, fileName);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) throw new IllegalStateException("not an image: " + fileName);
			return bitmap;
		} finally {
			in.close();
		}
	}

	/**
	 * The photo's pixels, transparent where the mask is opaque (the erased sky). The first pixel
	 * row may be made transparent, so the edge of the texture does not bleed into the sky.
	 */
	static Bitmap applyMask(Bitmap photo, Bitmap mask, boolean cleanFirstRow) {
		int w = photo.getWidth();
		int h = photo.getHeight();
		int[] pixels = new int[w * h];
		photo.getPixels(pixels, 0, w, 0, 0, w, h);
		if (mask != null) {
			// Only the overlap of photo and mask is masked; other pixels keep the photo's own
			// alpha.
			int mw = Math.min(w, mask.getWidth());
			int mh = Math.min(h, mask.getHeight());
			int[] maskRow = new int[mask.getWidth()];
			for (int y = 0; y < mh; y++) {
				// The mask is read one row at a time, so no second full-size pixel array is
				// needed.
				mask.getPixels(maskRow, 0, mask.getWidth(), 0, y, mask.getWidth(), 1);
				for (int x = 0; x < mw; x++) {
					// the mask is opaque where the sky was erased: the photo is transparent there
					int alpha = 255 - (maskRow[x] >>> 24);
					// The color is kept and only alpha replaced; e.g. mask alpha 255 gives photo
					// alpha 0, mask alpha 64 gives 191.
					pixels[y * w + x] = (alpha << 24) | (pixels[y * w + x] & 0xffffff);
				}
			}
		}
		if (cleanFirstRow) {
			for (int x = 0; x < w; x++) {
				// This clears the alpha of row 0 and keeps its color.
				pixels[x] = pixels[x] & 0xffffff;
			}
		}
		// A new ARGB_8888 bitmap keeps the alpha whatever config the photo was decoded with.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	public static class Builder extends TextureLoadTask.LoadTaskBuilder {
		/**
		 * This is copied into each task that create() makes.
		 */
		public boolean cleanAlphaForFirstPixelRow = false;
		private final BaseTexture myTexture;
		private final LandscapeViewInfo myViewInfo;

		public Builder(BaseTexture texture, LandscapeViewInfo viewInfo) {
			myTexture = texture;
			myViewInfo = viewInfo;
		}

		@Override
		public TextureLoadTask create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myViewInfo);
			task.cleanAlphaForFirstPixelRow = cleanAlphaForFirstPixelRow;
			return task;
		}
	}
}
