/*
 * Works through the loader cycle: setPhotoFile must come before loading. onStartLoading hands back
 * a cached level or starts the background work. loadInBackground reads the image bounds, decodes a
 * downsampled copy, finds the row there and scales it back to full height. deliverResult caches
 * the level and writes it into the host's PhotoData before passing it on.
 */
package yo.skyeraser.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.erase.BaseFragment;

/**
 * Finds the horizon of a photo: the row, in the middle part of the photo, where the mean
 * brightness changes most from the rows above to the rows below. The level (in photo pixels) is
 * stored in the editor's landscape, and it is the loader's result.
 */
public class HorizonLevelLoader extends AsyncTaskLoader<Object> {
	/**
	 * Downsampling stops once the longer side is below twice this size; for example, a 4000 px
	 * side gives a sample size of 8, or 500 px.
	 */
	private static final int WORK_SIZE = 256;

	private final Activity myActivity;
	private File myPhotoFile;
	private Integer myResult;

	public HorizonLevelLoader(Activity activity) {
		super(activity);
		myActivity = activity;
	}

	public void setPhotoFile(File file) {
		myPhotoFile = file;
	}

	@Override
	protected void onStartLoading() {
		// A cached level is delivered again, so restarting the loader never decodes the photo
		// again.
		if (myResult != null) {
			deliverResult(myResult);
		} else {
			forceLoad();
		}
	}

	@Override
	public Object loadInBackground() {
		if (myPhotoFile == null || !myPhotoFile.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(bounds);
		// A bounds pass that fails leaves the height at 0 or below.
		if (bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= WORK_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(options);
		if (bitmap == null) {
			return null;
		}
		int row = findHorizonRow(bitmap);
		// Maps the row back to full height; for example, with a 3000 px photo decoded to 375 px,
		// row 150 becomes 1200.
		float k = bounds.outHeight / (float) bitmap.getHeight();
		bitmap.recycle();
		return Math.round(row * k);
	}

	private Bitmap decode(BitmapFactory.Options options) {
		try (InputStream in = new FileInputStream(myPhotoFile)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void deliverResult(Object data) {
		// A null result is neither cached nor stored, but it still reaches the listeners.
		if (data instanceof Integer) {
			myResult = (Integer) data;
			if (myActivity instanceof BaseFragment.Host) {
				PhotoData photoData = ((BaseFragment.Host) myActivity).getPhotoData();
				if (photoData != null) {
					LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
					view.setHorizonLevel(myResult);
				}
			}
		}
		super.deliverResult(data);
	}

	/**
	 * Searched between a fifth and four fifths of the height; the middle row when the photo is
	 * even.
	 */
	public static int findHorizonRow(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float[] rows = new float[h];
		int[] line = new int[w];
		for (int y = 0; y < h; y++) {
			bitmap.getPixels(line, 0, w, 0, y, w, 1);
			long sum = 0;
			for (int c : line) {
				sum += Color.red(c) + Color.green(c) + Color.blue(c);
			}
			// The mean of the three channels over the row, from 0 to 255.
			rows[y] = sum / (3f * w);
		}
		// Compares the mean of up to h/20 rows above the row with the same number of rows from the
		// row down.
		int band = Math.max(1, h / 20);
		int best = h / 2;
		// The difference must go above 8 brightness levels to count; otherwise the middle row
		// stays the result.
		float bestDelta = 8f;
		// These limits keep y - band and y + band - 1 inside the row array.
		for (int y = Math.max(band, h / 5); y < Math.min(h - band, h * 4 / 5); y++) {
			float above = 0;
			float below = 0;
			for (int i = 1; i <= band; i++) {
				above += rows[y - i];
				below += rows[y + i - 1];
			}
			float delta = Math.abs(above - below) / band;
			if (delta > bestDelta) {
				bestDelta = delta;
				best = y;
			}
		}
		return best;
	}
}
