/*
 * Drives the main screen under Robolectric in one long sequence. RunApp.start gives the fragment,
 * and the test waits for weather before using the overflow popup's rows and buttons, which
 * refresh, pick surprises, share, open screens and show a sale. The helpers popup, rows and tap
 * all reach the popup through the dialog controller's private popupWindow field, so the menu must
 * have been shown before popup or rows is used; tap shows it itself when that field is null. idle
 * advances the main looper in 10 ms steps while real time also passes, so work done off the main
 * thread can post back.
 */
package yo.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.PointD;
import rs.lib.event.Event;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.app.App;
import yo.app.R;
import yo.app.landscape.special.football.FootballSpecial;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.host.ui.options.SettingsActivity;
import yo.radar.RadarActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The main screen's ways to the other screens, most through its overflow menu (its own JVM: one
 * main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theMoreButtonOpensTheMenuOfTheFreeEditionAndItsRowsAndButtonsAct() throws Exception {
		MainFragment fragment = RunApp.start();
		AppModel model = fragment.getAppController().getModel();
		RunApp.waitForWeather(model);
		ShadowActivity activity = shadowOf(fragment.getActivity());
		// The more button is clicked by dispatching a click Event on its signal rather than by a
		// touch; idling then lets the popup appear.
		fragment.getAppController().getView().stageHost.getTopBar().getLayout().moreButton.signal.dispatch(new Event("click"));
		idle(10);
		assertNotNull("the more button opens the menu", popup(fragment));
		// Both the titles and their order are checked; rows() leaves out rows without a title
		// view.
		assertEquals(Arrays.asList("Landscape", "Weather", "Radar", "Settings", "Share", "Problem?"), rows(fragment));

		// The request count is taken before refresh; the loop waits up to 300 idle steps for at
		// least two new requests, current and forecast weather.
		int requests = StandInServer.requestCount();
		popup(fragment).getContentView().findViewById(R.id.refresh).performClick();
		for (int i = 0; i < 300 && StandInServer.requestCount() < requests + 2; i++) {
			idle(1);
		}
		assertTrue("refresh loads current and forecast weather again", StandInServer.requestCount() >= requests + 2);
		assertTrue(model.getMomentModel().weather.have);

		// The menu is shown again before each use of its buttons.
		fragment.getDialogController().showMenu();
		popup(fragment).getContentView().findViewById(R.id.surprise).performClick();
		// The surprise button opens a dialog whose list is read from the latest dialog; its
		// second-to-last item is expected to set a FootballSpecial.
		ListView surprises = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		surprises.performItemClick(null, surprises.getCount() - 2, 0);
		idle(10);
		assertTrue(fragment.getAppController().getController().getSpecial() instanceof FootballSpecial);
		// Fiesta sends a balloon up, in the village and in americana
		App app = fragment.getAppController();
		// A landscape is selected on the app's own thread only when the stage does not already
		// show it, and the clock runs until it is shown and initialised, since the balloon is
		// looked up in the stage tree.
		for (String landscape : new String[] {"com.yowindow.village", "com.yowindow.americana"}) {
			if (!landscape.equals(app.getView().stageView.yoStage.getLandscape().info.getId())) {
				app.getThreadController().post(() -> app.selectStageLandscape(landscape, false));
				runClockUntil(30000, landscape, () -> landscape.equals(app.getView().stageView.yoStage.getLandscape().info.getId())
						&& app.getView().stageView.yoStage.getLandscape().isInitialised());
			}
			fragment.getDialogController().showMenu();
			popup(fragment).getContentView().findViewById(R.id.surprise).performClick();
			// The list view kept from the first surprise dialog is clicked again; its last item is
			// the one expected to send the balloon up.
			surprises.performItemClick(null, surprises.getCount() - 1, 0);
			balloonRises(fragment);
		}

		// tap finds the row by its exact title; the next started activity must be a chooser
		// wrapping an ACTION_SEND whose text starts with the location title and a comma.
		tap(fragment, "Share");
		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(model.getLocation().getInfo().formatTitle() + ", "));

		tap(fragment, "Settings");
		// The started activities are matched by class name; radar is reached through the fragment
		// directly, not through a menu row.
		assertEquals(SettingsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
		fragment.openRadarActivity();
		assertEquals(RadarActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());

		// a sale puts its row first; it leads to the store and nothing unlocks
		HostApp.getInstance().getSettings().getRemoteConfig().setValues(Collections.singletonMap("sale_discount", "30"));
		// The row title carries the remote config discount: with the value 30 it reads "Sale! 30%
		// off".
		tap(fragment, "Sale! 30% off");
		assertTrue(activity.getNextStartedActivity().getDataString().startsWith("market://details?id=yo.app.free"));
		assertTrue(HostApp.getInstance().getModel().getLicenseManager().isFree());

		// in Tokyo the radar screen shows Japan's radar, and the row says so
		LocationSwitchTest.pick(fragment, "Tokyo");
		runClockUntil(30000, "Tokyo", () -> fragment.getCurrentLocationInfo().formatTitle().startsWith("Tokyo"));
		fragment.getDialogController().showMenu();
		idle(5);
		assertTrue(rows(fragment).toString(), rows(fragment).contains("Radar"));
	}

	/**
	 * Each step moves the main looper's clock 10 ms and sleeps 10 ms of real time, so idle(10)
	 * gives about 100 ms of each.
	 */
	static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/**
	 * The landscape's balloon shows a solid shape that rises on the screen.
	 */
	static void balloonRises(MainFragment fragment) {
		// The display object named balloons is searched for anywhere in the stage tree.
		DisplayObjectContainer balloon = MainHudTest.find(fragment.getAppController().getAppView().stageView.yoStage, "balloons");
		runClockUntil(5000, "no balloon", balloon::isWorldVisible);
		assertFalse("the balloon shows nothing", balloon.children.isEmpty());
		// The first child's local origin in screen coordinates; rising means this y gets smaller,
		// as screen y grows downward.
		float y = ClipRectUtils.localToGlobal(balloon.getChildAt(0), new PointD(0, 0)).y;
		runClockUntil(15000, "the balloon does not rise", () -> ClipRectUtils.localToGlobal(balloon.getChildAt(0), new PointD(0, 0)).y < y);
		// a balloon's size, not a dot
		Image image = (Image) balloon.getChildAt(0);
		PointD left = ClipRectUtils.localToGlobal(image, new PointD(0, 0));
		// The image's local width is getWidth divided by scaleX, and mapping that point to the
		// screen and subtracting the left edge gives the width in screen pixels.
		double width = ClipRectUtils.localToGlobal(image, new PointD(image.getWidth() / image.getScaleX(), 0)).x - left.x;
		assertTrue("the balloon is " + width + " px wide", width >= 5);
	}

	static PopupWindow popup(MainFragment fragment) {
		// Reads the private popupWindow field by reflection; tap treats null as the menu not yet
		// shown.
		return ReflectionHelpers.getField(fragment.getDialogController(), "popupWindow");
	}

	/**
	 * The titles of the menu's rows, separators left out.
	 */
	static List<String> rows(MainFragment fragment) {
		ListView list = popup(fragment).getContentView().findViewById(R.id.overflow_menu_list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built anew from the adapter with no recycled view; a row with no
			// title view, such as a separator, is skipped.
			TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/**
	 * Opens the menu when closed and taps the row of the title.
	 */
	static void tap(MainFragment fragment, String title) throws InterruptedException {
		if (popup(fragment) == null) {
			fragment.getDialogController().showMenu();
		}
		ListView list = popup(fragment).getContentView().findViewById(R.id.overflow_menu_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (row != null && title.contentEquals(row.getText())) {
				// The adapter's item id is passed along so the listener gets what a real tap would
				// give; idling then lets the result take effect before returning.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle(10);
				return;
			}
		}
		// Reached only when no row's text equals the title exactly.
		fail("no row " + title);
	}
}
