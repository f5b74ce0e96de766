package yo.skyeraser.ui.erase;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import yo.skyeraser.core.PhotoData;

/**
 * A step of the photo editor. The activity hosting the steps (a Host) holds the photo being
 * edited and moves between the steps; the step tells it when it is done through its result
 * listener.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * What the editor's activity gives its steps.
	 */
	public interface Host {
		PhotoData getPhotoData();

		/**
		 * The photo as a file (written to a temp file when it came as content).
		 */
		File getPhotoFile();

		LaunchParams getLaunchParams();

		ResultListener getResultListener();

		/**
		 * Replaces the current step by the step of this number.
		 */
		void openStep(int step);

		/**
		 * Ends the editing session without a result.
		 */
		void cancel();

		void showProgress();

		void hideProgress();
	}

	/**
	 * How the editor was started.
	 */
	public static class LaunchParams {
		public boolean trackAnalytics;
		public boolean logEvents;

		public LaunchParams(boolean trackAnalytics) {
			this.trackAnalytics = trackAnalytics;
			this.logEvents = trackAnalytics;
		}
	}

	/**
	 * The host's calls as the steps name them.
	 */
	public class HostCalls {
		public void openStep(int step) {
			requireEditorHost().openStep(step);
		}

		public void goToStep(int step) {
			requireEditorHost().openStep(step);
		}

		public void cancel() {
			requireEditorHost().cancel();
		}

		public File getPhotoFile() {
			return requireEditorHost().getPhotoFile();
		}
	}

	protected final String tag;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final HostCalls myHostCalls = new HostCalls();
	private boolean myCropVisible;
	private boolean myCropCompleted;
	private boolean myLeaving;
	private View myAnimatedView;

	protected BaseFragment(String tag) {
		this.tag = tag;
	}

	protected abstract String getTitle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(getTitle());
		}
		PhotoData data = getPhotoData();
		if (data != null) {
			onPhotoDataLoaded(data);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		cancelAnimation();
		releaseResources();
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the step handled back itself.
	 */
	public boolean onBackPressed() {
		if (consumeBack()) {
			// the step ends with its result (the preview shown is the last step: back keeps the landscape)
			requestLeave(true);
			return true;
		}
		onCancel();
		return false;
	}

	/**
	 * The step ends with its result on a back press; the horizon and crop steps handle back themselves.
	 */
	protected boolean consumeBack() {
		return false;
	}

	protected void onCancel() {
	}

	/**
	 * Called once, when the step is left through requestLeave.
	 */
	protected void onLeave() {
	}

	public void onPhotoDataLoaded(PhotoData photoData) {
	}

	public void refreshLayout() {
	}

	public void releaseResources() {
	}

	public boolean wantsSky() {
		return true;
	}

	public boolean isCropDone() {
		return myCropCompleted;
	}

	public boolean isCropCompleted() {
		return myCropCompleted;
	}

	public void setCropCompleted(boolean value) {
		myCropCompleted = value;
	}

	public boolean isCropVisible() {
		return myCropVisible;
	}

	public void setCropVisible(boolean value) {
		myCropVisible = value;
	}

	/**
	 * A preview shows the sky behind the photo: there must be a mask with the sky erased, and
	 * the landscape must want the sky.
	 */
	public boolean canShowPreview() {
		PhotoData data = getPhotoData();
		return data != null && data.mask != null && wantsSky() && data.hasTransparency();
	}

	/**
	 * Leaves the step; with a result the host's result listener hears it (onLeave), else the
	 * step just goes.
	 */
	public void requestLeave(boolean withResult) {
		if (myLeaving) {
			return;
		}
		myLeaving = true;
		if (withResult) {
			onLeave();
		}
	}

	public void updateLayout() {
		if (getView() != null) {
			getView().post(this::refreshLayout);
		}
	}

	public void setGuideText(ViewGroup section, String text) {
		if (section == null) {
			return;
		}
		TextView textView = findText(section);
		if (textView != null) {
			textView.setText(text);
		}
		section.setVisibility(View.VISIBLE);
	}

	/**
	 * The guide text fades in.
	 */
	public void showHint(ViewGroup section, String text) {
		setGuideText(section, text);
		if (section == null) {
			return;
		}
		cancelAnimation();
		myAnimatedView = section;
		section.setAlpha(0f);
		section.animate().alpha(1f).setDuration(500).start();
	}

	public void cancelAnimation() {
		if (myAnimatedView != null) {
			myAnimatedView.animate().cancel();
			myAnimatedView.setAlpha(1f);
			myAnimatedView = null;
		}
	}

	/**
	 * The step's controls (the action button and the guide) show once the preview is ready.
	 */
	public void showPreviewControls() {
		View view = getView();
		if (view == null) {
			return;
		}
		for (String name : new String[]{"button", "guide_section", "preview_guide_section"}) {
			int id = getResources().getIdentifier(name, "id", requireContext().getPackageName());
			View v = id == 0 ? null : view.findViewById(id);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The horizon loader reads the photo from a file: it is made here when the photo is content.
	 */
	public void prepareLoader() {
		requireEditorHost().getPhotoFile();
	}

	public void showProgress() {
		Host host = getEditorHost();
		if (host != null) {
			host.showProgress();
		}
	}

	public void hideProgress() {
		Host host = getEditorHost();
		if (host != null) {
			host.hideProgress();
		}
	}

	public PhotoData getPhotoData() {
		Host host = getEditorHost();
		return host == null ? null : host.getPhotoData();
	}

	public Handler getHandler() {
		return myHandler;
	}

	public HostCalls getStepController() {
		return myHostCalls;
	}

	public HostCalls getEditorSession() {
		return myHostCalls;
	}

	public HostCalls getPhotoSource() {
		return myHostCalls;
	}

	public LaunchParams getLaunchParams() {
		Host host = getEditorHost();
		return host == null ? new LaunchParams(false) : host.getLaunchParams();
	}

	public LaunchParams getSettings() {
		return getLaunchParams();
	}

	public ResultListener getStageController() {
		Host host = getEditorHost();
		return host == null ? null : host.getResultListener();
	}

	private Host getEditorHost() {
		Activity activity = getActivity();
		return activity instanceof Host ? (Host) activity : null;
	}

	private Host requireEditorHost() {
		Host host = getEditorHost();
		if (host == null) {
			throw new IllegalStateException(tag + ": the activity is not a photo editor host");
		}
		return host;
	}

	private static TextView findText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				return (TextView) child;
			}
			if (child instanceof ViewGroup) {
				TextView t = findText((ViewGroup) child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
