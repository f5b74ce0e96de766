package yo.skyeraser.ui.navigation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import rs.lib.locale.Platform;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.erase.BaseFragment;
import yo.skyeraser.ui.erase.HorizonPreviewFragment;
import yo.skyeraser.ui.view.MaskEraserView;

/**
 * Opens the photo editor's steps in the editor activity's content: the steps are numbered as
 * the steps ask for each other (openStep / goToStep).
 */
public class EditorLauncher {
	public static final int STEP_PREVIEW = 1;
	public static final int STEP_CROP = 2;
	public static final int STEP_HORIZON = 3;
	public static final int STEP_ERASE = 8;

	/**
	 * The steps fill the activity's content.
	 */
	private static final int CONTAINER_ID = android.R.id.content;

	/**
	 * The user erases the sky with a finger (an autodetected sky comes marked already); Next
	 * goes on to the horizon level.
	 */
	public static class EraseStep extends BaseFragment {
		public EraseStep() {
			super("EraseStep");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout root = new FrameLayout(inflater.getContext());
			PhotoData data = getPhotoData();
			if (data != null) {
				// the erased sky is where the landscape shows the live sky
				data.info.getManifest().getDefaultView().setWantSky(true);
				if (data.skyMask != null) {
					data.mask = data.skyMask.copy(Bitmap.Config.ARGB_8888, true);
					// the detected sky is applied once; coming back here keeps the user's erasing
					data.skyMask.recycle();
					data.skyMask = null;
				} else if (data.mask == null) {
					data.mask = Bitmap.createBitmap(data.photo.getWidth(), data.photo.getHeight(), Bitmap.Config.ARGB_8888);
				}
				MaskEraserView eraser = new MaskEraserView(inflater.getContext());
				eraser.setImages(data.photo, data.mask);
				root.addView(eraser);
			}
			Button next = new Button(inflater.getContext());
			next.setId(yo.app.R.id.next);
			next.setText(Platform.translate("Next"));
			next.setOnClickListener(v -> getStepController().openStep(STEP_HORIZON));
			root.addView(next, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
			return root;
		}

		@Override
		protected String getTitle() {
			return Platform.translate("Erase the sky");
		}
	}

	public static class HorizonStep extends HorizonPreviewFragment {
		public HorizonStep() {
			super("HorizonStep");
			setMode(2);
		}
	}

	public static class PreviewStep extends HorizonPreviewFragment {
		public PreviewStep() {
			super("PreviewStep");
			setMode(1);
		}
	}

	public static class CropStep extends HorizonPreviewFragment {
		public CropStep() {
			super("CropStep");
			setMode(3);
		}
	}

	public static void openSkyEditor(FragmentManager manager, boolean addToBackStack) {
		open(manager, createStep(STEP_ERASE), addToBackStack);
	}

	/**
	 * The editor of the landscape itself: the horizon level first when asked, else the preview
	 * when asked, else pan and crop.
	 */
	public static void openLandscapeEditor(FragmentManager manager, boolean addToBackStack, boolean horizonLevel, boolean preview) {
		int step = horizonLevel ? STEP_HORIZON : preview ? STEP_PREVIEW : STEP_CROP;
		open(manager, createStep(step), addToBackStack);
	}

	public static void openStep(FragmentManager manager, int step, PhotoData data) {
		Fragment fragment = createStep(step);
		if (step == STEP_PREVIEW) {
			// the preview's sky meets the photo at its horizon, in the preview photo's pixels
			Bundle args = new Bundle();
			args.putInt("horizonLevel", Math.round(data.info.getManifest().getDefaultView().getHorizonLevel() / data.scale));
			fragment.setArguments(args);
		}
		open(manager, fragment, true);
	}

	public static Fragment createStep(int step) {
		switch (step) {
			case STEP_PREVIEW:
				return new PreviewStep();
			case STEP_CROP:
				return new CropStep();
			case STEP_HORIZON:
				return new HorizonStep();
			case STEP_ERASE:
				return new EraseStep();
		}
		throw new IllegalArgumentException("Unknown step " + step);
	}

	private static void open(FragmentManager manager, Fragment fragment, boolean addToBackStack) {
		androidx.fragment.app.FragmentTransaction t = manager.beginTransaction().replace(CONTAINER_ID, fragment);
		if (addToBackStack) {
			t.addToBackStack(null);
		}
		t.commitAllowingStateLoss();
	}
}
