/*
 * Checks that a tap on the new-landscapes notification, delivered twice, shows the top bar notice
 * each time, and that tapping the notice opens the landscape organizer scrolled to a landscape new
 * to the app. The setup writes home's stored server info to JSON, drops the first listed landscape
 * and reads it back; downloading home's info again then makes that landscape new, and its URL is
 * the id the organizer row must carry. Each round pauses the activity, sends the intent and
 * resumes it, touches the notice's settled centre, and waits for the row to sit inside the
 * scrolled view before scrolling back and closing.
 */
package yo.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.display.DisplayObject;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.host.config.options.GeneralOptions;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LandscapeServer;

import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The new-landscapes notification's tap, delivered as the system does: the screen paused, the
 * intent, then the resume.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLandscapesNotificationTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void eachTapShowsTheNoticeWhoseTapOpensTheOrganizerAtTheNewLandscape() throws Exception {
		// a returning user, who puts the photo landscape guide off
		GeneralOptions.setTutorialComplete(true);
		MainFragment fragment = RunApp.start();
		// Cancels the latest dialog; the wait below expects the guide to end up with no current
		// guide.
		ShadowDialog.getLatestDialog().cancel();
		runClockUntil(10000, "the guide put off", () -> fragment.getGuideController().getCurrentGuide() == null);
		// home's info is downloaded again, and the server lists a landscape it did not list before
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		ServerLocationInfo server = LocationInfoCollection.geti().get(manager.resolveHomeId()).getServerInfo();
		JSONObject before = new JSONObject();
		server.writeJson(before);
		// The removed entry's shortId is turned into a photo landscape URL, the id the test
		// expects as new.
		String newId = LandscapeServer.resolvePhotoLandscapeUrl(((JSONObject) before.getJSONArray("landscapes").remove(0)).getString("shortId"));
		server.readJson(before);
		LocationInfoDownloadTask download = new LocationInfoDownloadTask(new ServerLocationInfoRequest(manager.resolveHomeId()), manager);
		download.start();
		// Blocks until the download task has finished, so the landscape list is updated before the
		// first tap.
		ModelTestSupport.runUntilFinished(download);
		// Two rounds check that the notice and the scroll work again after the organizer was
		// closed.
		for (int round = 0; round < 2; round++) {
			Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("yo.activity.ACTION_NEW_LANDSCAPES");
			RunApp.controller.pause().newIntent(tap).resume();
			// The notice is the display object named topBar under the screen, found by the
			// recursive find below.
			LayoutPanel bar = (LayoutPanel) find(fragment.getAppController().getView().screen, "topBar");
			runClockUntil(15000, "the notice", bar::isVisible);
			// tapped once it has slid in
			PointD at = MainHudTest.settled("the notice moves", bar, new PointD(bar.getWidth() / 2, bar.getHeight() / 2));
			LandscapeFileTest.touch(fragment, MotionEvent.ACTION_DOWN, at);
			LandscapeFileTest.touch(fragment, MotionEvent.ACTION_UP, at);
			runClockUntil(30000, "the organizer at the new landscape", () -> {
				Fragment shown = fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
				// Null while the organizer fragment is absent or hidden, so the check stays false
				// instead of throwing.
				View organizer = shown == null || !shown.isVisible() ? null : shown.getView();
				View row = organizer == null ? null : findRow(organizer, newId);
				ScrollView scroll = (ScrollView) organizer;
				// The row must lie wholly inside the visible window and the list must be scrolled:
				// with scrollY 400 and height 800, a row spanning 500 to 600 passes.
				return row != null && scroll.getScrollY() > 0 && row.getTop() >= scroll.getScrollY()
						&& row.getBottom() <= scroll.getScrollY() + scroll.getHeight();
			});
			// the user scrolls back up and closes it
			fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container).getView().scrollTo(0, 0);
			fragment.onBackPressed();
			// isVisible is called on the fragment found, so it is expected to stay registered
			// while hidden.
			runClockUntil(10000, "the organizer closed", () -> !fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container).isVisible());
		}
	}

	/**
	 * Depth-first by name: each child's own name is checked before its subtree, the first match in
	 * child order wins, and null means none.
	 */
	private static DisplayObject find(DisplayObjectContainer in, String name) {
		for (DisplayObject child : in.children) {
			if (name.equals(child.name)) return child;
			DisplayObject found = child instanceof DisplayObjectContainer ? find((DisplayObjectContainer) child, name) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The organizer's row (a line in its list) of the landscape.
	 */
	private static View findRow(View v, String id) {
		// The view tagged with the landscape's LandscapeItem sits inside the row; its parent is
		// returned, and the caller compares that parent's top and bottom with the scroll.
		if (v.getTag() instanceof LandscapeItem && id.equals(((LandscapeItem) v.getTag()).id)) {
			return (View) v.getParent();
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findRow(((android.view.ViewGroup) v).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}
}
