/*
 * Offers to move landscape files to storage through a MigrationWizard and starts a MigrationJob
 * when the wizard reports OK. isMigrationNeeded is the static gate: it requires API level 29 or
 * later, the storage option enabled, landscapes not yet marked as moved, the daily limit passed,
 * read storage permission, and files in the landscape folder. doStart creates the wizard and
 * stamps the prompt time. The listener saves the result, stops the guide and, only on OK, starts
 * the job.
 */
package yo.activity.guide;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

import rs.lib.android.permission.Permissions;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.host.MigrationWizard;
import yo.host.migration.MigrationJob;
import yo.host.model.options.AppPreferences;
import yo.skyeraser.core.LandscapeFiles;

public class MigrationGuide extends Guide {
	private MigrationWizard wizard;
	private EventListener<MigrationWizard.Result> wizardListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onWizardResult((MigrationWizard.Result)event);

		}

		public void onWizardResult(MigrationWizard.Result result) {
			AppPreferences.storage.setResult(wizard.getResult());
			wizard = null;
			if (aborted) return;
			// The guide is stopped before the job starts; an aborted guide returns above and never
			// starts it.
			stop();
			if (MigrationWizard.Result.OK == result) {
				startMigrationJob();
			}
		}
	};

	public static boolean isMigrationNeeded(Context context) {
		if (Build.VERSION.SDK_INT < 29) return false;
		if (!AppPreferences.storage.isEnabled()) return false;

		boolean moved = AppPreferences.getBoolean("landscape_moved_to_storage", false);
		if (moved) return false;

		// ask no more than once a day
		long now = TimeUtils.now();
		long lastTime = AppPreferences.storage.getTime();
		// The daily limit applies only when isValid accepts the stored time. Example: a time
		// 3,600,000 ms (one hour) old is under 86,400,000 ms, so the guide is skipped.
		if (TimeUtils.isValid(lastTime)) {
			// Evaluates to 86,400,000 ms, which fits in int range.
			long oneDay = 24 * 60 * 60 * 1000;
			if (now - lastTime < oneDay) return false;
		}

		if (!Permissions.isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return false;
		}

		String path = new LandscapeFiles(context).getPath(1);
		if (LandscapeFiles.listFiles(new File(path)).isEmpty()) {
			// An empty folder turns the storage option off, so later checks return at the
			// isEnabled test without listing files again.
			AppPreferences.storage.setEnabled(false);
			return false;
		}
		return true;
	}

	public MigrationGuide(GuideHost host) {
		super(host);
	}

	@Override
	protected void doStart() {
		// The wizard must be null here; onStop clears it on abort and the listener clears it on
		// completion.
		Utils.assertNull(wizard, "Wizard NOT null");
		wizard = new MigrationWizard(getHost(), getHost().getActivityResultHandler());
		wizard.events.add(wizardListener);
		wizard.setMode(MigrationWizard.Mode.MIGRATION);
		AppPreferences.storage.setTime(TimeUtils.now());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (aborted) {
			if (wizard!= null) {
				wizard.cancel();
				wizard = null;
			}
		}
	}

	private void startMigrationJob() {
		new MigrationJob().start();
	}
}
