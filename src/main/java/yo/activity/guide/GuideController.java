package yo.activity.guide;

import android.app.AlertDialog;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.intent.IntentUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;

import yo.activity.AppUpdater;
import yo.activity.MainFragment;
import yo.host.HostApp;
import yo.host.config.options.GeneralOptions;
import yo.host.config.options.ReminderOptions;
import yo.host.model.HostModel;
import yo.host.model.options.AppPreferences;
import yo.host.model.prefs.GuidePrefs;

/**
 * Runs the main screen's guides, one at a time. At startup it picks the first guide that is due:
 * the time-swipe tutorial until it is complete, the new landscapes a check found, then the storage
 * migration, the background location request, the photo landscape guide and the sale, each as
 * often as its own schedule allows.
 */
public class GuideController extends GuideHost {
	private MainFragment myFragment;
	private Guide myCurrentGuide;
	private boolean myIsStarted = false;

	private final EventListener<Event> onGuideFinished = event -> onGuideFinished();

	public GuideController(MainFragment fragment) {
		myFragment = fragment;
		MainFragments.setCurrent(fragment);
	}

	public void dispose() {
		if (myCurrentGuide != null) {
			myCurrentGuide.events.remove(onGuideFinished);
			myCurrentGuide.dispose();
			myCurrentGuide = null;
		}
		MainFragments.clear(myFragment);
		myFragment = null;
	}

	public void start() {
		if (myIsStarted) {
			return;
		}
		myIsStarted = true;
		if (myCurrentGuide != null || AppPreferences.isGuideSuppressed()) {
			return;
		}
		// the new showcase landscapes the background check found are told once, in the app
		if (GeneralOptions.isTutorialComplete() && AppPreferences.getBoolean("new_landscapes_notification_pending", false)) {
			AppPreferences.setBoolean("new_landscapes_notification_pending", false);
			new AppUpdater(myFragment).showStartGuide();
			return;
		}
		Guide guide = createStartupGuide();
		if (guide == null) {
			return;
		}
		guide.isStartup = true;
		startGuide(guide);
	}

	private Guide createStartupGuide() {
		if (!GeneralOptions.isTutorialComplete()) {
			return new TimeSwipeGuide(this);
		}
		if (MigrationGuide.isMigrationNeeded(myFragment.getActivity())) {
			return new MigrationGuide(this);
		}
		if (BackgroundLocationGuide.shouldShow(myFragment.getActivity())) {
			return new BackgroundLocationGuide(this);
		}
		if (isDue(GuidePrefs.getLong(GuidePrefs.KEY_NEXT_SHOW))) {
			return new PhotoLandscapeGuide(this);
		}
		if (HostModel.isFree() && HostApp.getInstance().getSaleInfo().isActive()
			&& isDue(ReminderOptions.getLong(ReminderOptions.KEY_REMIND))) {
			return new SaleGuide(this);
		}
		return null;
	}

	/**
	 * A schedule value of 0 means never shown, -1 shown and not to be shown again, any other
	 * value the time of the next reminder.
	 */
	static boolean isDue(long nextShow) {
		if (nextShow == 0) {
			return true;
		}
		if (nextShow < 0) {
			return false;
		}
		return TimeUtils.now() >= nextShow;
	}

	public void startGuide(Guide guide) {
		if (myCurrentGuide != null) {
			Logger.logDebug("GuideController.startGuide(), guide already running: " + myCurrentGuide);
			return;
		}
		myCurrentGuide = guide;
		guide.events.add(onGuideFinished);
		guide.start();
	}

	public Guide getCurrentGuide() {
		return myCurrentGuide;
	}

	private void onGuideFinished() {
		if (myCurrentGuide == null) {
			return;
		}
		Guide guide = myCurrentGuide;
		guide.events.remove(onGuideFinished);
		myCurrentGuide = null;
		// The guide is still finishing when its stop is heard; it is disposed after that.
		RsSystemContext.getInstance().dispatcher.post(() -> disposeGuide(guide));
	}

	private static Unit disposeGuide(Guide guide) {
		guide.dispose();
		return null;
	}

	@Override
	public MainFragment getMainFragment() {
		return myFragment;
	}

	@Override
	public void showGuide(Guide guide) {
		startGuide(guide);
	}

	@Override
	public void openUpdateGuide(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myFragment.getActivity());
		builder.setTitle(title)
			.setMessage(Platform.getString("New version available"))
			.setCancelable(true)
			.setPositiveButton(Platform.getString("Update"), (dialog, which) -> IntentUtil.openUrl(HostModel.getRateUrl()))
			.setNegativeButton(Platform.getString("Cancel"), null)
			.show();
	}

	@Override
	public void openLandscapeGuide(String title, String message, String landscapeId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myFragment.getActivity());
		builder.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(Platform.getString("Open"), (dialog, which) -> openLandscape(landscapeId))
			.setNegativeButton(Platform.getString("Cancel"), null)
			.show();
	}

	private void openLandscape(String landscapeId) {
		if (myFragment == null) {
			return;
		}
		android.os.Bundle args = new android.os.Bundle();
		args.putString("selectedLandscapeId", landscapeId);
		myFragment.openLandscapeOrganizer(args);
	}
}
