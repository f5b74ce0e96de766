package yo.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;

/**
 * Finds the sky of a photo: the region joined to the top edge whose colours stay close to the
 * sky colour seen along that edge (bright, and not redder than blue). The result is the mask the
 * editor uses: opaque where the sky is, transparent where the photo stays.
 */
public class BitmapLoader {
	/**
	 * The detection works on a copy at most this wide, so it needs little memory.
	 */
	private static final int WORK_SIZE = 256;
	private static final int TOLERANCE = 48;

	public static final Support support = new Support();

	public static class Support {
		/**
		 * The detection needs a few work bitmaps: it is offered when the heap allows them.
		 */
		public boolean isAvailable() {
			return Runtime.getRuntime().maxMemory() >= 32L * 1024 * 1024;
		}
	}

	private final Context myContext;

	public BitmapLoader(Context context) {
		myContext = context;
	}

	public Bitmap process(Bitmap photo) {
		int w = photo.getWidth();
		int h = photo.getHeight();
		float k = Math.min(1f, WORK_SIZE / (float) Math.max(w, h));
		int sw = Math.max(1, Math.round(w * k));
		int sh = Math.max(1, Math.round(h * k));
		Bitmap small = Bitmap.createScaledBitmap(photo, sw, sh, true);
		int[] pixels = new int[sw * sh];
		small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
		if (small != photo) {
			small.recycle();
		}
		boolean[] sky = findSky(pixels, sw, sh);

		int[] maskPixels = new int[sw * sh];
		for (int i = 0; i < maskPixels.length; i++) {
			maskPixels[i] = sky[i] ? Color.WHITE : Color.TRANSPARENT;
		}
		Bitmap mask = Bitmap.createBitmap(maskPixels, sw, sh, Bitmap.Config.ARGB_8888);
		if (sw == w && sh == h) {
			return mask;
		}
		Bitmap result = Bitmap.createScaledBitmap(mask, w, h, false);
		mask.recycle();
		return result;
	}

	/**
	 * Flood fill from the sky-coloured pixels of the top row.
	 */
	public static boolean[] findSky(int[] pixels, int w, int h) {
		boolean[] sky = new boolean[w * h];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int x = 0; x < w; x++) {
			if (isSkyColor(pixels[x])) {
				sky[x] = true;
				queue.add(x);
			}
		}
		while (!queue.isEmpty()) {
			int i = queue.poll();
			int x = i % w;
			int y = i / w;
			int c = pixels[i];
			if (x > 0) visit(pixels, sky, queue, c, i - 1);
			if (x < w - 1) visit(pixels, sky, queue, c, i + 1);
			if (y > 0) visit(pixels, sky, queue, c, i - w);
			if (y < h - 1) visit(pixels, sky, queue, c, i + w);
		}
		return sky;
	}

	private static void visit(int[] pixels, boolean[] sky, ArrayDeque<Integer> queue, int from, int i) {
		if (sky[i]) {
			return;
		}
		int c = pixels[i];
		if (distance(from, c) <= TOLERANCE && isSkyColor(c)) {
			sky[i] = true;
			queue.add(i);
		}
	}

	private static boolean isSkyColor(int c) {
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		int brightness = (r + g + b) / 3;
		return brightness >= 90 && b + 16 >= r;
	}

	private static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
	}
}
