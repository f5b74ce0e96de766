/*
 * Paints finger strokes into a mask bitmap and draws the mask as a tint over the photo. setImages
 * must run before any touch or erase call, since it binds the canvas that eraseAt draws on and
 * sizes the brush from the photo. A fit-and-center matrix maps photo pixels to the view, and its
 * inverse maps touches back, so strokes always land in photo pixels whatever the view's size.
 * Between touch events the last point is kept, so each move is joined to the one before with a
 * round-capped line.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo and lets the user erase the sky with a finger: each touch paints a round brush
 * into the mask (opaque = erased sky, as the landscape file keeps it). Erased parts are shown
 * tinted over the photo.
 */
public class MaskEraserView extends View {
	private Bitmap myPhoto;
	private Bitmap myMask;
	private Canvas myMaskCanvas;
	private final Matrix myMatrix = new Matrix();
	private final Matrix myInverse = new Matrix();
	private final Paint myErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mySkyPaint = new Paint();
	private float myBrushRadius = 40;
	private float myLastX = Float.NaN;
	private float myLastY = Float.NaN;

	public MaskEraserView(Context context) {
		super(context);
		myErasePaint.setColor(Color.WHITE);
		myErasePaint.setStrokeCap(Paint.Cap.ROUND);
		myErasePaint.setStyle(Paint.Style.STROKE);
		mySkyPaint.setColor(Color.argb(128, 64, 160, 255));
	}

	/**
	 * The mask must be mutable and the photo's size.
	 */
	public void setImages(Bitmap photo, Bitmap mask) {
		myPhoto = photo;
		myMask = mask;
		myMaskCanvas = new Canvas(mask);
		// The brush is a twentieth of the photo's shorter side, with a floor of 4: a 1200x800
		// photo gives 800/20 = 40, while a 60-pixel side would give 3 and is raised to 4.
		myBrushRadius = Math.max(4, Math.min(photo.getWidth(), photo.getHeight()) / 20f);
		requestLayout();
		invalidate();
	}

	public Bitmap getMask() {
		return myMask;
	}

	public void setBrushRadius(float radius) {
		myBrushRadius = radius;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void updateMatrix() {
		myMatrix.reset();
		if (myPhoto == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller ratio makes the whole photo fit. For a 1000x500 view and a 2000x2000 photo
		// the scale is min(0.5, 0.25) = 0.25, so the photo is shown at 500x500 and shifted
		// (1000-500)/2 = 250 to the right and 0 down.
		float scale = Math.min(getWidth() / (float) myPhoto.getWidth(), getHeight() / (float) myPhoto.getHeight());
		myMatrix.postScale(scale, scale);
		myMatrix.postTranslate((getWidth() - myPhoto.getWidth() * scale) / 2, (getHeight() - myPhoto.getHeight() * scale) / 2);
		// The inverse is kept for onTouchEvent, which maps view points back to photo pixels with
		// it.
		myMatrix.invert(myInverse);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (myPhoto == null) {
			return;
		}
		// The matrix is rebuilt on each draw because setImages can set a photo after onSizeChanged
		// has already run.
		updateMatrix();
		canvas.save();
		canvas.concat(myMatrix);
		canvas.drawBitmap(myPhoto, 0, 0, null);
		// the sky tint shows where the mask is erased
		canvas.saveLayer(0, 0, myPhoto.getWidth(), myPhoto.getHeight(), null);
		canvas.drawBitmap(myMask, 0, 0, null);
		Paint tint = new Paint(mySkyPaint);
		// SRC_IN keeps the tint only where the layer already holds mask alpha, scaled by that
		// alpha, so transparent (unerased) mask parts leave the photo untinted.
		tint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRect(0, 0, myPhoto.getWidth(), myPhoto.getHeight(), tint);
		// The first restore merges the tinted layer onto the photo; the second undoes the matrix
		// concat.
		canvas.restore();
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (myMask == null) {
			return false;
		}
		float[] p = new float[]{event.getX(), event.getY()};
		myInverse.mapPoints(p);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				eraseAt(p[0], p[1], p[0], p[1]);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move joins the previous point to this one; if it comes with no earlier down
				// (NaN), eraseAt draws it as a single dot.
				eraseAt(myLastX, myLastY, p[0], p[1]);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// NaN marks that no stroke is in progress, so the next down does not join onto
				// this stroke.
				myLastX = Float.NaN;
				myLastY = Float.NaN;
				return true;
		}
		// Down and move reach this point; the point is kept as the start of the next segment.
		myLastX = p[0];
		myLastY = p[1];
		invalidate();
		return true;
	}

	/**
	 * Marks the stroke as sky in the mask, in photo pixels.
	 */
	public void eraseAt(float x0, float y0, float x1, float y1) {
		if (Float.isNaN(x0)) {
			x0 = x1;
			y0 = y1;
		}
		// The stroke width is the brush's diameter.
		myErasePaint.setStrokeWidth(myBrushRadius * 2);
		myMaskCanvas.drawLine(x0, y0, x1, y1, myErasePaint);
		// The filled circle puts a whole brush disc at the end point, also for the zero-length
		// line of a touch-down; the paint goes back to stroke style for the next call.
		myErasePaint.setStyle(Paint.Style.FILL);
		myMaskCanvas.drawCircle(x1, y1, myBrushRadius, myErasePaint);
		myErasePaint.setStyle(Paint.Style.STROKE);
	}
}
