/*
 * A Picasso Transformation that redraws an image into a new ARGB bitmap of the same size. The
 * image becomes a rounded rectangle inset by the margin, with transparent edges. key names the
 * radius and margin, so Picasso caches each combination apart.
 */
package yo.lib.gl.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image, leaving a transparent margin
 * around it.
 */
public class RoundedTransformation implements Transformation {
	private final float myRadius;
	private final int myMargin;

	public RoundedTransformation(float radius, int margin) {
		myRadius = radius;
		myMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The CLAMP shader paints the source at its own pixel positions, so the inset shape crops
		// the image instead of scaling it.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// E.g. a 100 by 100 source with margin 4 fills 4 to 96 on each axis.
		canvas.drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
		// Picasso expects the source to be recycled when a new bitmap is returned.
		if (source != output) {
			source.recycle();
		}
		return output;
	}

	@Override
	public String key() {
		return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
	}
}
