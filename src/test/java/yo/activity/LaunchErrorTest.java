package yo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;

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
	 * The application whose database can't be opened: its start fails early, before the host is
	 * ready.
	 */
	public static class BrokenStartApp extends HostApp {
		@Override
		public File getDatabasePath(String name) {
			throw new IllegalStateException("no database");
		}
	}

	@Test
	public void aFailureInTheApplicationsStartShowsTheLaunchErrorAndOkCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("no database\nProbably your Android software was modified", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
