package yo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import rs.lib.gl.display.Container;
import stubs.server.StandInServer;
import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;
import yo.activity.guide.TimeSwipeGuide;
import yo.app.App;
import yo.app.R;
import yo.app.location.header.ScreenController;
import yo.host.HostApp;
import yo.host.config.options.GeneralOptions;
import yo.host.model.HostModel;
import yo.host.model.options.AppPreferences;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The main screen's guides as its GuideController runs them at each start (its own JVM: one main
 * screen a process; a new controller stands for the next launch).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void startupGuidesShowOnceAndLaunchIntentsOpenTheirs() throws Exception {
		MainFragment fragment = RunApp.start();
		App app = fragment.getAppController();
		GuideController controller = fragment.getGuideController();
		// first launch: the time-swipe tutorial hints after 5 s idle; moving the time completes it
		assertTrue(controller.getCurrentGuide() instanceof TimeSwipeGuide);
		idle(6000);
		app.getThreadController().post(() -> {
			app.getModel().getMomentModel().moment.setLocalRealHour(3);
			app.getModel().getMomentModel().moment.apply();
		});
		idle(500);
		assertTrue(GeneralOptions.isTutorialComplete());
		assertNull(controller.getCurrentGuide());

		// next launch: the photo landscape guide; cancelled with "Remind Me Later" ticked, it waits its period
		GuideController next = new GuideController(fragment);
		next.start();
		assertTrue(next.getCurrentGuide() instanceof PhotoLandscapeGuide);
		ShadowDialog.getLatestDialog().cancel();
		idle(100);
		assertNull(next.getCurrentGuide());
		GuideController third = new GuideController(fragment);
		third.start();
		assertNull(third.getCurrentGuide());

		// a sale: its dialog shows once, and the way to buy ends the guide
		HostApp.getInstance().getSettings().getRemoteConfig().setValues(Collections.singletonMap("sale_discount", "30"));
		GuideController sale = new GuideController(fragment);
		sale.start();
		assertTrue(sale.getCurrentGuide() instanceof SaleGuide);
		Dialog saleDialog = ShadowDialog.getLatestDialog();
		saleDialog.findViewById(R.id.add_button).performClick();
		idle(100);
		assertEquals("market", shadowOf(fragment.getActivity()).getNextStartedActivity().getData().getScheme());
		assertNull(sale.getCurrentGuide());
		GuideController afterSale = new GuideController(fragment);
		afterSale.start();
		assertNull(afterSale.getCurrentGuide());

		// a push-opened launch with the egg hunt id opens the egg hunt welcome
		fragment.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "easterEggHunt"));
		idle(100);
		EggHuntModel eggHunt = app.getView().stageHost.stage.getModel().eggHuntModel;
		assertTrue(eggHunt.welcomeSeen);
		assertNotSame(saleDialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// a required update, the store's update service missing here: the store page opens
		HostApp.getInstance().getSettings().getRemoteConfig().setValues(Collections.singletonMap("minimal_version_code", "999999"));
		fragment.onNewIntent(new Intent(Intent.ACTION_MAIN));
		idle(100);
		assertEquals(HostModel.getRateUrl(), shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());
		// the store's update service (the library's fake: Robolectric has no store) reports it: backed out of, the flow
		// starts again (with a new update info: the store starts one flow per info); finished, it does not
		List<AppUpdateInfo> flows = new ArrayList<>();
		FakeAppUpdateManager store = new FakeAppUpdateManager(fragment.getActivity()) {
			@Override
			public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
				flows.add(info);
				return super.startUpdateFlowForResult(info, type, activity, requestCode);
			}
		};
		store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
		Field updateManager = AppUpdateController.class.getDeclaredField("updateManager");
		updateManager.setAccessible(true);
		updateManager.set(fragment.getAppUpdateController(), store);
		fragment.onNewIntent(new Intent(Intent.ACTION_MAIN));
		idle(100);
		assertEquals(1, flows.size());
		// the flow's result comes to the activity, under the request code it was started with
		shadowOf(fragment.getActivity()).callOnActivityResult(18, Activity.RESULT_CANCELED, null);
		idle(100);
		assertEquals(2, flows.size());
		assertNotSame(flows.get(0), flows.get(1));
		shadowOf(fragment.getActivity()).clearNextStartedActivities();
		shadowOf(fragment.getActivity()).callOnActivityResult(18, Activity.RESULT_OK, null);
		idle(100);
		assertEquals(2, flows.size());
		// a finished update is no failure: the store page does not open
		assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
		assertEquals("App update complete ok", ShadowToast.getTextOfLatestToast());

		// the background check found new showcase landscapes: the next launch tells of them, once
		AppPreferences.setBoolean("new_landscapes_notification_pending", true);
		new GuideController(fragment).start();
		assertTrue(fragment.getGuideController().getCurrentGuide() instanceof NewLandscapesGuide);
		GuideController afterNews = new GuideController(fragment);
		afterNews.start();
		assertNull(afterNews.getCurrentGuide());

		// no update required any more, a push-opened launch with the photo landscape id: after Add, its tip
		// spans the screen and a tap on it opens the organizer
		HostApp.getInstance().getSettings().getRemoteConfig().setValues(Collections.singletonMap("minimal_version_code", "0"));
		fragment.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "photoLandscape"));
		idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.add_button).performClick();
		ScreenController screen = app.getView().screen;
		Container tip = MainHudTest.find(screen, "footer");
		runClockUntil(5000, "no tip", () -> tip.isWorldVisible() && !tip.isInvalid());
		assertEquals(screen.getWidth(), tip.getWidth(), 0);
		MainHudTest.tap(fragment, tip);
		runClockUntil(10000, "no organizer", () -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
	}

	private static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}
}
