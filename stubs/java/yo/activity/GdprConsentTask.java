// Stand-in for the consent-status request to the consent SDK (not rebuilt here): no status can be
// asked for, so the task finishes at once and the consent stays unknown.
package yo.activity;

import android.content.Context;

import rs.lib.task.Task;

public class GdprConsentTask extends Task {
	private final Context myContext;

	public GdprConsentTask(Context context) {
		myContext = context;
		setName("GdprConsentTask");
	}

	@Override
	protected void doStart() {
		done();
	}
}
