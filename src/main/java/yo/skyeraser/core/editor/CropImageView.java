package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import rs.lib.display.FloatPoint;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Frames the photo on the screen for one orientation: the user pans with a finger and zooms
 * with two. The photo always covers the view. The framing is read back as the photo point at the
 * view's bottom centre (the pivot) and the photo area the view shows, both in real photo pixels
 * (the shown bitmap may be downsampled by the real sample size).
 */
public class CropImageView extends View {

	public interface CropEventListener {
		void onCropStart();

		void onCropEnd();
	}

	private static final int SKY_COLOR = 0xff6fa8dc;

	private Bitmap myImage;
	private int myOrientation;
	private int myPhotoRotation;
	private int myRealSampleSize = 1;
	private boolean myCropEnabled = true;
	private boolean mySkyColorBackground;
	private CropEventListener myListener;
	private LandscapeManifest.OrientationInfo myPendingInfo;
	private boolean mySetupFinished;

	/**
	 * Bitmap pixels per view pixel is 1 / myScale; the bitmap point myPivot (bottom centre) sits at
	 * the view's bottom centre.
	 */
	private float myScale = 1;
	private final PointF myPivot = new PointF();
	private final Paint myPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector myScaleDetector;
	private float myLastX;
	private float myLastY;
	private boolean myDragging;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(myScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setImage(Bitmap image, int orientation) {
		myImage = image;
		myOrientation = orientation;
		mySetupFinished = false;
		setup();
	}

	public void recycle() {
		myImage = null;
		mySetupFinished = false;
		invalidate();
	}

	public void setCropEnabled(boolean value) {
		myCropEnabled = value;
	}

	public void setCropEventListener(CropEventListener listener) {
		myListener = listener;
	}

	public void setCurrentOrientation(int orientation) {
		myOrientation = orientation;
	}

	public void setPhotoRotation(int rotation) {
		myPhotoRotation = rotation;
	}

	public void setRealPhotoSampleSize(int sampleSize) {
		myRealSampleSize = Math.max(1, sampleSize);
	}

	public void setSkyColorBackground(boolean value) {
		mySkyColorBackground = value;
		invalidate();
	}

	/**
	 * The framing kept for the orientation; null goes back to the default (the whole height,
	 * centred).
	 */
	public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
		myPendingInfo = info;
		mySetupFinished = false;
		setup();
	}

	public boolean isSetupFinished() {
		return mySetupFinished;
	}

	public PointF getPhotoPivot() {
		return new PointF(myPivot.x * myRealSampleSize, myPivot.y * myRealSampleSize);
	}

	/**
	 * View pixels per real photo pixel.
	 */
	public float getPhotoScale() {
		return myScale / myRealSampleSize;
	}

	public FloatPoint getUndisclosedSize() {
		return new FloatPoint(getWidth() / myScale * myRealSampleSize, getHeight() / myScale * myRealSampleSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mySetupFinished = false;
		setup();
	}

	private void setup() {
		if (myImage == null || getWidth() == 0 || getHeight() == 0) {
			invalidate();
			return;
		}
		LandscapeManifest.OrientationInfo info = myPendingInfo;
		if (info != null && info.getUndisclosedSize() != null && info.getUndisclosedSize().offsetX > 0) {
			myScale = getWidth() / (info.getUndisclosedSize().offsetX / myRealSampleSize);
			myPivot.set(info.getPivot().offsetX / myRealSampleSize, info.getPivot().offsetY / myRealSampleSize);
		} else {
			myScale = getMinScale();
			myPivot.set(myImage.getWidth() / 2f, myImage.getHeight());
		}
		setScale(myScale);
		mySetupFinished = true;
	}

	private float getMinScale() {
		return Math.max(getWidth() / (float) myImage.getWidth(), getHeight() / (float) myImage.getHeight());
	}

	private void setScale(float scale) {
		if (myImage == null) {
			return;
		}
		myScale = Math.max(getMinScale(), Math.min(scale, getMinScale() * 8));
		clampPivot();
		invalidate();
	}

	/**
	 * The photo must cover the view: the pivot stays far enough from the photo's edges.
	 */
	private void clampPivot() {
		float halfWidth = getWidth() / myScale / 2;
		float height = getHeight() / myScale;
		myPivot.x = Math.max(halfWidth, Math.min(myImage.getWidth() - halfWidth, myPivot.x));
		myPivot.y = Math.max(height, Math.min(myImage.getHeight(), myPivot.y));
	}

	private Matrix getImageMatrix() {
		Matrix m = new Matrix();
		m.postTranslate(-myPivot.x, -myPivot.y);
		m.postScale(myScale, myScale);
		m.postTranslate(getWidth() / 2f, getHeight());
		return m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mySkyColorBackground) {
			canvas.drawColor(SKY_COLOR);
		}
		if (myImage == null || myImage.isRecycled() || !mySetupFinished) {
			return;
		}
		canvas.drawBitmap(myImage, getImageMatrix(), myPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!myCropEnabled || myImage == null) {
			return false;
		}
		myScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				myDragging = true;
				myLastX = event.getX();
				myLastY = event.getY();
				if (myListener != null) myListener.onCropStart();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (myDragging && !myScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					myPivot.offset(-(event.getX() - myLastX) / myScale, -(event.getY() - myLastY) / myScale);
					clampPivot();
					invalidate();
				}
				myLastX = event.getX();
				myLastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				myDragging = false;
				if (myListener != null) myListener.onCropEnd();
				return true;
		}
		return true;
	}
}
