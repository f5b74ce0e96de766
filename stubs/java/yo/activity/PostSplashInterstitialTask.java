// Stand-in for loading the full-screen ad shown after the wait screen (ad network SDK, not
// rebuilt here): the load ends at once with no ad, and showing runs the follow-up at once.
package yo.activity;

import rs.lib.task.Task;
import yo.app.App;

public class PostSplashInterstitialTask extends Task {
	public long loadTimeoutMs;
	private final App myApp;

	public PostSplashInterstitialTask(App app) {
		myApp = app;
		setName("PostSplashInterstitialTask");
	}

	@Override
	protected void doStart() {
		done();
	}

	public boolean isLoaded() {
		return false;
	}

	public void show(Runnable callback) {
		callback.run();
	}
}
