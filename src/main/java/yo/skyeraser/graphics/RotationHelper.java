package yo.skyeraser.graphics;

import android.graphics.Matrix;

/**
 * Matrices that turn an image by a multiple of 90 degrees and keep it at the origin, so a 90 or
 * 270 degree turn of a w x h image fills an h x w bitmap.
 */
public class RotationHelper {

	public static void setRotation(Matrix matrix, int rotation, float width, float height) {
		matrix.reset();
		applyRotation(matrix, rotation, width, height);
	}

	public static void applyRotation(Matrix matrix, int rotation, float width, float height) {
		int degrees = ((rotation % 360) + 360) % 360;
		if (degrees == 0) {
			return;
		}
		switch (degrees) {
			case 90:
				matrix.postRotate(degrees);
				matrix.postTranslate(height, 0);
				break;
			case 180:
				matrix.postRotate(degrees);
				matrix.postTranslate(width, height);
				break;
			case 270:
				matrix.postRotate(degrees);
				matrix.postTranslate(0, width);
				break;
			default:
				// any other angle turns around the centre
				matrix.postRotate(degrees, width / 2f, height / 2f);
		}
	}
}
