package yo.activity.guide;

import yo.activity.MainFragment;

/**
 * What a guide runs in: the main screen, and the guides that push-opened launches ask for.
 */
public abstract class GuideHost {
	public abstract MainFragment getMainFragment();

	public abstract void showGuide(Guide guide);

	public abstract void openUpdateGuide(String title);

	public abstract void openLandscapeGuide(String title, String message, String landscapeId);
}
