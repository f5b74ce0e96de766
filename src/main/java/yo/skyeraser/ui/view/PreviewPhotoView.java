/*
 * Fits the photo centered in the view and keeps that matrix and the photo's view rect for drawing,
 * touches and callers. The horizon level is held in photo pixels and turned into a view y through
 * the matrix only when drawn or asked for. With a horizon listener set, touches move the level and
 * report it; without one the view takes no touches and draws no line. The resize listener hears
 * each photo change and each size change, after the matrix is rebuilt.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo fitted in the view, and in horizon mode (a horizon listener set) a line the
 * user drags to the horizon. The level is kept in photo pixels.
 */
public class PreviewPhotoView extends View {

	/**
	 * Hears the new level, in photo pixels, on each down and move of a drag.
	 */
	public interface HorizonLevelListener {
		void onHorizonLevelChanged(float level);
	}

	/**
	 * Called once the matrix matches the new photo or size, so getThumbVerticalPosition and
	 * getPhotoRect give current values.
	 */
	public interface ResizeListener {
		void refreshLayout();
	}

	private Bitmap myPhoto;
	private final Matrix myMatrix = new Matrix();
	/**
	 * The photo's bounds in view coordinates; empty until both a photo and a nonzero size are
	 * known.
	 */
	private final RectF myPhotoRect = new RectF();
	private final Paint myPhotoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint myLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float myHorizonLevel;
	/**
	 * Set by a drag and cleared only through the setter, so callers can tell whether the user
	 * moved the line.
	 */
	private boolean myHorizonLevelChanged;
	private int myMaxHorizonThreshold;
	private HorizonLevelListener myHorizonLevelListener;
	private ResizeListener myResizeListener;

	public PreviewPhotoView(Context context) {
		this(context, null);
	}

	public PreviewPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myLinePaint.setColor(0xffffcc00);
		myLinePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void setPhoto(Bitmap photo) {
		myPhoto = photo;
		updateMatrix();
		invalidate();
		if (myResizeListener != null) {
			myResizeListener.refreshLayout();
		}
	}

	/**
	 * Drops the reference only; the matrix and photo rect keep their last values until the next
	 * updateMatrix.
	 */
	public void recycle() {
		myPhoto = null;
		invalidate();
	}

	public void setColorFilter(ColorFilter filter) {
		myPhotoPaint.setColorFilter(filter);
		invalidate();
	}

	/**
	 * The live matrix is returned, so a caller that changes it changes the drawing.
	 */
	public Matrix getPhotoMatrix() {
		return myMatrix;
	}

	public RectF getPhotoRect() {
		// A copy, so callers cannot change the rect used for drawing and touch limits.
		return new RectF(myPhotoRect);
	}

	public float getHorizonLevel() {
		return myHorizonLevel;
	}

	public void setHorizonLevel(float level) {
		if (myPhoto != null) {
			// The level is held within the photo: with a 600-pixel-high photo, 700 becomes 600 and
			// -5 becomes 0. With no photo it is stored as given.
			level = Math.max(0, Math.min(myPhoto.getHeight(), level));
		}
		myHorizonLevel = level;
		invalidate();
	}

	public boolean isHorizonLevelChanged() {
		return myHorizonLevelChanged;
	}

	public void setHorizonLevelChanged(boolean value) {
		myHorizonLevelChanged = value;
	}

	/**
	 * The line is kept below this view y (the guide above the photo).
	 */
	public void setMaxHorizonThreshold(int y) {
		myMaxHorizonThreshold = y;
	}

	/**
	 * The view y of the horizon line.
	 */
	public int getThumbVerticalPosition() {
		float[] p = new float[]{0, myHorizonLevel};
		// With a scale of 0.5 and a downward shift of 100, a level of 300 maps to a view y of 250.
		myMatrix.mapPoints(p);
		return Math.round(p[1]);
	}

	public void setHorizonLevelListener(HorizonLevelListener listener) {
		myHorizonLevelListener = listener;
	}

	public void setResizeListener(ResizeListener listener) {
		myResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
		if (myResizeListener != null) {
			myResizeListener.refreshLayout();
		}
	}

	private void updateMatrix() {
		myMatrix.reset();
		myPhotoRect.setEmpty();
		if (myPhoto == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF src = new RectF(0, 0, myPhoto.getWidth(), myPhoto.getHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		// CENTER keeps the aspect ratio: a 2000x1000 photo in a 1000x1000 view gets scale 0.5, and
		// the rect spans y 250 to 750.
		myMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		myMatrix.mapRect(myPhotoRect, src);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap can be recycled elsewhere while this view still holds it.
		if (myPhoto == null || myPhoto.isRecycled()) {
			return;
		}
		canvas.drawBitmap(myPhoto, myMatrix, myPhotoPaint);
		if (myHorizonLevelListener != null) {
			float y = getThumbVerticalPosition();
			// The line spans only the photo's width, not the whole view.
			canvas.drawLine(myPhotoRect.left, y, myPhotoRect.right, y, myLinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (myHorizonLevelListener == null || myPhoto == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The touch y is pushed down to at least the threshold and the photo's top: with a
				// threshold of 120 and a top of 250, a touch at 80 becomes 250. Below the photo,
				// setHorizonLevel clamps to the photo's height.
				float y = Math.max(Math.max(event.getY(), myMaxHorizonThreshold), myPhotoRect.top);
				Matrix inverse = new Matrix();
				myMatrix.invert(inverse);
				float[] p = new float[]{0, y};
				inverse.mapPoints(p);
				setHorizonLevel(p[1]);
				// The flag is set before the listener runs, so the listener already sees it as
				// changed.
				myHorizonLevelChanged = true;
				myHorizonLevelListener.onHorizonLevelChanged(myHorizonLevel);
				return true;
			// Up and cancel are consumed without moving the level.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return true;
		}
		return false;
	}
}
