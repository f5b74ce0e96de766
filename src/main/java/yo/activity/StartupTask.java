/*
 * A task that completes as soon as it starts, doing no work.
 */
package yo.activity;

import android.content.Context;

import rs.lib.task.Task;

public class StartupTask extends Task {
	public StartupTask(Context activity) {
	}
	
	@Override
	protected void doStart() {
		done();
	}

}
