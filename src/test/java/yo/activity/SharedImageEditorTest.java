package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServer;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * An image shared to the app opens the photo editor at once, before the main screen is ready (its own
 * JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedImageEditorTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void anEditorClosedBeforeTheScreenIsReadyLeavesTheLandscapePlaying() throws Exception {
		StandInServer.start(0);
		DebugOptions.setServerUrl(StandInServer.baseUrl());
		HostApp.applyServerUrl(DebugOptions.getServerUrl());
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		MainFragment fragment = (MainFragment) activity.getFragment();
		ShadowActivity main = shadowOf(activity);
		Intent editor = main.getNextStartedActivity();
		assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", editor.getAction());
		// The editor is open while the app is still unstarted, which is the case this test covers.
		assertFalse(fragment.isAppStarted());
		// the user backs out of the editor
		main.receiveResult(editor, Activity.RESULT_CANCELED, null);
		// Idling delivers the cancel while the app is still on its way to starting.
		shadowOf(Looper.getMainLooper()).idle();

		// Waits as long as RunApp.start allows, 90 seconds, for the app to start and its wait
		// screen to go.
		runClockUntil(90000, "the app did not get ready", () -> fragment.isAppStarted() && !fragment.getAppController().getAppView().waitScreen.isVisible());
		MainMenuTest.idle(50);
		// Zero means that no child screen is still counted as open after the editor has closed.
		assertEquals("child screens open over the main screen", 0, fragment.getAppController().getNativeWindowCounter());
		assertTrue("the landscape is still", fragment.getAppController().getStageController().getStage().isPlay());
	}
}
