package yo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.work.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A failure in the application's own start: the main screen shows the launch error and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchErrorTest.BrokenStartApp.class)
public class LaunchErrorTest {

	/**
	 * The application whose background work can't be set up: its start fails at that step.
	 */
	public static class BrokenStartApp extends HostApp {
		@Override
		public Configuration getWorkManagerConfiguration() {
			throw new IllegalStateException("no work manager");
		}
	}

	@Test
	public void aFailureInTheApplicationsStartShowsTheLaunchErrorAndOkCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("no work manager\nProbably your Android software was modified", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
