/*
 * Drives a CropImageView where the user pans, zooms and rotates the photo of a landscape, and
 * keeps the manifest in step with it. The owning fragment calls setRotateLeftVisible and
 * setCropEnabled, then bindViews, and only then the methods that use the crop view. Pivot and
 * undisclosed size are saved per screen orientation: storeOrientationParams reads them from the
 * view into the manifest, and applyOrientationInfo pushes the current orientation's entry back. A
 * snapshot of both orientation entries, taken when the photo loads, lets hasChangedOrientation
 * report edits. The finalStep flag chooses the action button label and the menu resource the host
 * reads.
 */
package yo.skyeraser.ui.erase;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.display.FloatPoint;
import rs.lib.display.PointD;
import rs.lib.locale.Platform;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.utils.Logger;

public class PanAndCropController {

	private CropImageView cropView;
	private Handler handler;
	private OrientationPair orientationPair;
	private int orientation;
    private View rotateLeft;
    private View rotateRight;
    private Button nextButton;

	private int rotationCount = 0;
	private final BaseFragment fragment;
	/**
	 * Static, so it is shared by every controller instance. onPause clears it, so the hint can
	 * show again after each pause.
	 */
	private static boolean hintShown;
	private boolean finalStep;
	/**
	 * Stays -1 until bindViews runs updateNextButton.
	 */
	private int menuResId = -1;
	private View guideSection;
	private ViewGroup previewContainer;
    /**
     * Read only in bindViews, so it must be set before that call; it controls both rotate buttons.
     */
    private boolean rotateLeftVisible = true;
	/**
	 * Read in bindViews and onPhotoLoaded, so it should be set before either of them.
	 */
	private boolean cropEnabled = true;

	public PanAndCropController(BaseFragment fragment) {
		this.fragment = fragment;

	}

	public void recycle() {
		if (cropView != null) {
			cropView.recycle();
		}
	}

    /**
     * The crop view must be found before setOrientation, which writes to it. The current
     * configuration orientation becomes the key used for saving and applying pivot data.
     */
    public void bindViews(View fragmentView) {
	    cropView = (CropImageView) fragmentView.findViewById(R.id.editor_view);
	    cropView.setCropEnabled(cropEnabled);
        handler = new Handler();
        setOrientation(getResources().getConfiguration().orientation);
        previewContainer = (ViewGroup) fragmentView.findViewById(R.id.preview_container);
        cropView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
            }
        });
        guideSection = fragmentView.findViewById(R.id.guide_section);
        rotateLeft = fragmentView.findViewById(R.id.rotate_left);
        rotateLeft.setOnClickListener(this::onRotateLeftClick);
        rotateLeft.setVisibility(rotateLeftVisible ? View.VISIBLE : View.INVISIBLE);
        rotateRight = fragmentView.findViewById(R.id.rotate_right);
        rotateRight.setOnClickListener(this::onRotateRightClick);
        rotateRight.setVisibility(rotateLeftVisible ? View.VISIBLE : View.INVISIBLE);
        nextButton = (Button)fragmentView.findViewById(R.id.button);
        updateNextButton();
    }


	private void onRotateLeftClick(View view) {
		rotate(0);
	}

	private void onRotateRightClick(View view) {
		rotate(1);
	}


	/**
	 * Sets both the button label and menuResId, which the host reads through getMenuResId; it
	 * needs nextButton to be bound.
	 */
	private void updateNextButton() {
		if (finalStep) {
			menuResId = R.menu.sky_eraser_accept;
			nextButton.setText(Platform.getAcceptLabel());
		} else {
			menuResId = R.menu.sky_eraser_forward;
			nextButton.setText(Platform.translate("Next"));
		}
	}

	private Resources getResources() {
		return fragment.getResources();
	}


	private void setOrientation(int orientation) {
		Logger.log("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
		this.orientation = orientation;
		cropView.setCurrentOrientation(this.orientation);
	}

    // direction: 0 rotates left, 1 rotates right
    private void rotate(int direction) {
	    // A direction other than 0 or 1 gives a rotation of 0, but the horizon and display
	    // parameters are still reset and the image is set again. The crop view receives the view's
	    // accumulated rotation, not the step.
	    rotationCount++;
		int rotation = 0;
		if(direction == 0) {
			rotation = -90;
		} else if(direction == 1) {
			rotation = 90;
		}

		LandscapeInfo landscapeInfo = getEditorData().landscapeInfo;
		LandscapeViewManifest view = landscapeInfo.getManifest().getDefaultView();
		view.rotate(rotation);
		view.resetHorizonLevel();
		cropView.setPhotoRotation(view.getRotation());
		resetPivotAndScale();

		cropView.setImage(getEditorData().photo, orientation);
    }

	/**
	 * Clears the manifest display-mode parameters and the crop view's orientation info, so the
	 * rotated image is laid out without the old pivot and scale.
	 */
	private void resetPivotAndScale() {
		Logger.log("PanAndCropController", "resetPivotAndScale");
		LandscapeInfo info = getEditorData().landscapeInfo;
		LandscapeManifest manifest = info.getManifest();
        manifest.resetDisplayModeParams();

		cropView.setLandscapeOrientationInfo(null);
	}

    private PhotoData getEditorData() {
	    return fragment.getPhotoData();
    }

	public void onPhotoLoaded(PhotoData photoData, Bitmap image) {
		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		LandscapeViewManifest view = manifest.getDefaultView();

		LandscapeManifest.OrientationInfo a = manifest.getOrientationInfo(1);
        // Copies are taken so that later edits to the manifest's entries cannot change the
        // snapshot that hasChangedOrientation compares against. Keys 1 and 2 are Configuration's
        // portrait and landscape values.
        LandscapeManifest.OrientationInfo pa = a != null ? a.copy() : null;

        LandscapeManifest.OrientationInfo b = manifest.getOrientationInfo(2);
        LandscapeManifest.OrientationInfo pb = b != null ? b.copy() : null;

        orientationPair = new OrientationPair(pa, pb);

		nextButton.setVisibility(View.VISIBLE);
        // Makes the host rebuild its options menu now that the photo is ready.
        getActivity().invalidateOptionsMenu();

		// The crop view is null after detachView, in which case only the snapshot and the button
		// are updated.
		if (cropView != null) {
			// The saved pivot and size, the sample size and the rotation are all handed to the
			// view before setImage.
			applyOrientationInfo();

            cropView.setRealPhotoSampleSize(photoData.sampleSize);
            cropView.setPhotoRotation(view.getRotation());
		    cropView.setImage(image, orientation);
		    if (cropEnabled) showHintOnce();
        }
	}

	private Activity getActivity() {
		return fragment.getActivity();
	}


	private void showHintOnce() {
		if (!hintShown) {
			fragment.showHint((ViewGroup) guideSection,
					Platform.translate("Arrange the landscape on the screen") + "\n" + Platform.translate("Zoom with your fingers")
			);
			hintShown = true;
		}
	}

	public int getMenuResId() {
		return menuResId;
	}

	private class OrientationPair {
		private LandscapeManifest.OrientationInfo first;
		private LandscapeManifest.OrientationInfo second;

		public OrientationPair(LandscapeManifest.OrientationInfo first, LandscapeManifest.OrientationInfo second) {
			this.first = first;
			this.second = second;
		}

		public boolean matches(LandscapeInfo info) {
			LandscapeManifest manifest = info.getManifest();
            LandscapeManifest.OrientationInfo a = manifest.getOrientationInfo(1);
			LandscapeManifest.OrientationInfo b = manifest.getOrientationInfo(2);
			return sameInfo(a, first) && sameInfo(b, second);
		}

		private boolean sameInfo(LandscapeManifest.OrientationInfo a, LandscapeManifest.OrientationInfo b) {
			// && binds tighter than ||, so two nulls match and otherwise a must be non-null and
			// equal to b; a null against a non-null never matches.
			return a == null && b == null || a != null && a.equals(b);
		}
    }

	public boolean hasChangedOrientation() {
		// Returns false before onPhotoLoaded has taken a snapshot.
		return orientationPair != null && !orientationPair.matches(getEditorData().landscapeInfo);
	}

	/**
	 * Does nothing until the crop view reports its setup is finished. The pivot y and the
	 * undisclosed width are clamped to the photo size, so a pivot y of 3001 on a 3000 px tall
	 * photo is stored as 3000. The result replaces the manifest entry for the current orientation.
	 */
	public void storeOrientationParams() {
		Logger.log("PanAndCropController", "storeOrientationParams: orientation=%d", orientation);
		boolean setupFinished = cropView.isSetupFinished();
		if (!setupFinished) {
			Logger.log("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
			return;
		}
		LandscapeInfo landscapeInfo = getEditorData().landscapeInfo;
		PointF landscapePivot = cropView.getPhotoPivot();
		if(landscapePivot.y > getEditorData().photoHeight) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", landscapePivot.y, getEditorData().photoHeight);
			landscapePivot.y = getEditorData().photoHeight;
		}
		FloatPoint undisclosedSize = cropView.getUndisclosedSize();
		if(undisclosedSize.offsetX > getEditorData().photoWidth) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.offsetX, getEditorData().photoWidth);
			undisclosedSize.offsetX = getEditorData().photoWidth;
		}

		if(rs.lib.Logger.debugLogging) {
			cropView.getPhotoScale();
		}

		LandscapeManifest.OrientationInfo info = new LandscapeManifest.OrientationInfo();
		info.setPivot(new PointD(landscapePivot.x, landscapePivot.y));
        info.setUndisclosedSize(undisclosedSize);
		landscapeInfo.getManifest().setOrientationInfo(orientation, info);
	}

	public void onPause() {
		PhotoData data = getEditorData();
		// Params are saved only while photo data exists and has not been disposed.
		if (data != null && !data.isDisposed()) {
			storeOrientationParams();
		}
		hintShown = false;
	}

	public void detachView() {
		// After this, recycle and onPhotoLoaded skip the crop view.
		this.cropView = null;
	}

	/**
	 * Returns null when there is no photo data yet or no entry is saved for the current
	 * orientation.
	 */
	private LandscapeManifest.OrientationInfo getOrientationInfo2() {
		PhotoData photoData = getEditorData();
		if (photoData == null) {
			Logger.log("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
			return null;
		}

		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		return manifest.getOrientationInfo(orientation);
    }

	/**
	 * The order matters: params are saved under the old orientation before the key changes, then
	 * the new orientation's saved entry is applied.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		storeOrientationParams();
		setOrientation(newConfig.orientation);
        applyOrientationInfo();
	}

	private void applyOrientationInfo() {
		Logger.log("PanAndCropController", "applyLandscapeOrientationInfo");
		LandscapeManifest.OrientationInfo orientationInfo = getOrientationInfo2();
		if (orientationInfo == null) {
			Logger.log("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
			return;
		}
		cropView.setLandscapeOrientationInfo(orientationInfo);
	}

    public void setRotateLeftVisible(boolean value) {
        rotateLeftVisible = value;
    }

	public void setCropEnabled(boolean value) {
		cropEnabled = value;
	}

	public void setSkyColorBackground(boolean value) {
		cropView.setSkyColorBackground(value);
	}

	/**
	 * Does nothing when the value is unchanged; otherwise it relabels the button, which must
	 * already be bound.
	 */
	public void setFinalStep(boolean value) {
		boolean changed = value != finalStep;
		if (!changed) {
			return;
		}
		finalStep = value;
		updateNextButton();
	}
}
