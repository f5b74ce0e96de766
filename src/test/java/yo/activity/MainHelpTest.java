/*
 * Starts the main screen, waits for weather, and then runs the "Problem?" wizard four times by
 * clicking its dialogs' list items and buttons. The first run switches the current-weather
 * provider and waits until responses come from it. The second reports by mail and checks the
 * chooser's mail intent and its subject. The third checks that the wizard holds portrait and that
 * back releases it. The fourth, after fine location is granted, opens the location search and
 * applies the place it returns.
 */
package yo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;
import yo.app.R;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's "Problem?" wizard on the main screen (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainHelpTest {

	/**
	 * Runs after the test even when an assertion fails.
	 */
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theWizardChangesTheProviderReportsTheIssueByMailAndAppliesTheFoundLocation() throws Exception {
		MainFragment fragment = RunApp.start();
		Location location = fragment.getAppController().getModel().getLocation();
		RunApp.waitForWeather(fragment.getAppController().getModel());

		// What happened? -> Weather on screen doesn't match -> Change -> the second provider
		MainMenuTest.tap(fragment, "Problem?");
		click(ShadowDialog.getLatestDialog(), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		MainMenuTest.idle(5);
		// Position 2 is the entry expected to set the provider whose id is metar.
		click(ShadowDialog.getLatestDialog(), 2);
		assertEquals("metar", location.getInfo().getProviderId("current"));
		// Polls for up to 300 idle steps and stops early once the last current response came from
		// metar. The assertion below then reports a timeout.
		for (int i = 0; i < 300 && !"metar".equals(location.weather.current.getLastResponseProviderId()); i++) {
			MainMenuTest.idle(1);
		}
		assertEquals("the location loads its weather from the new provider", "metar", location.weather.current.getLastResponseProviderId());

		MainMenuTest.tap(fragment, "Problem?");
		ShadowDialog.getLatestDialog().findViewById(R.id.action_section).performClick();
		assertEquals("the wizard that closed itself lets the phone turn", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, fragment.getActivity().getRequestedOrientation());
		// The next started activity is the chooser; its EXTRA_INTENT holds the mail intent it
		// wraps.
		Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		// the version with "f" for the free edition, ..., the location's id and title
		assertTrue(subject, subject.contains(" 1.0f "));
		// The spaces around each part keep the checks from matching only a piece of a longer
		// token.
		assertTrue(subject, subject.contains(" " + location.getResolvedId() + " " + location.getInfo().formatTitleWithSubtitle() + " "));

		// the wizard holds the phone in portrait until back closes it
		MainMenuTest.tap(fragment, "Problem?");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, fragment.getActivity().getRequestedOrientation());
		Dialog wizard = ShadowDialog.getLatestDialog();
		// Both the down and up events are sent, because a Dialog handles back on key up following
		// a tracked down.
		wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		MainMenuTest.idle(5);
		assertTrue(!wizard.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, fragment.getActivity().getRequestedOrientation());

		// Location is wrong (offered once the user let the app locate the device) -> Find your location -> a pick
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainMenuTest.tap(fragment, "Problem?");
		click(ShadowDialog.getLatestDialog(), 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		Intent search = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(LocationSearchActivity.class.getName(), search.getComponent().getClassName());
		// the search screen downloads the picked place's info before it returns its id
		ModelTestSupport.putLocation("2988507");
		shadowOf(fragment.getActivity()).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "gn:2988507"));
		for (int i = 0; i < 300 && !"gn:2988507".equals(location.getResolvedId()); i++) {
			MainMenuTest.idle(1);
		}
		assertEquals("Paris", location.getInfo().getName());
		// Applying the picked place starts no further activity.
		assertNull("no store page", shadowOf(fragment.getActivity()).getNextStartedActivity());
	}

	/**
	 * Clicks the row at that position with a view the adapter builds, using the position as the
	 * id. It then idles five steps so the dialog reacts before the caller reads the next dialog.
	 */
	private static void click(Dialog dialog, int position) throws InterruptedException {
		ListView list = dialog.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		MainMenuTest.idle(5);
	}
}
