package yo.activity;

import android.app.Application;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Random;

import rs.lib.display.PointD;
import rs.lib.gl.ui.Button;
import stubs.server.StandInServer;
import yo.app.App;
import yo.app.location.header.LandscapePreviewPanel;
import yo.host.Host;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yo.activity.LandscapeFileTest.find;
import static yo.activity.LandscapeFileTest.touch;
import static yo.activity.LandscapeFileTest.viewIntent;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * A landscape URL opened from outside: the server's photo landscape is downloaded and previewed (on
 * a calm day a hot air balloon rises over it); Cancel goes back to the location's landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeUrlTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void aLandscapeUrlPreviewsTheServersPhotoAndCancelRestoresTheLandscape() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a calm, clear day
		MomentWeather weather = new MomentWeather();
		weather.sky.clouds.setValue(Cwf.CLOUDS_CLEAR);
		weather.sky.precipitation.mode = Cwf.PRECIP_NO;
		weather.wind.speed.setValue(1);
		Host.geti().debugWeather = weather;
		String url = LandscapeServer.resolvePhotoLandscapeUrl("4410");
		MainFragment fragment = RunApp.start(viewIntent(app, Uri.parse(url)));
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		String locationId = fragment.getAppController().getModel().getLocation().getId();
		String stored = HostApp.geti().getModel().getLandscapeId(locationId);

		// the photo and its mask come from the server into the landscape's folder, and show
		runClockUntil(30000, "the server landscape's preview", () -> stage.landscapePreview && stage.getLandscape() instanceof PhotoLandscape);
		assertEquals(url, stage.getLandscape().info.getId());
		assertEquals("Hyde Park", stage.getLandscape().info.getManifest().getName());
		File dir = new File(app.getFilesDir(), "landscape/4410");
		assertTrue(new File(dir, "photo.jpg").length() > 0);
		assertTrue(new File(dir, "mask.png").length() > 0);

		// at noon a hot air balloon rises over the photo (the part's chance comes up at once)
		App controller = fragment.getAppController();
		MomentModel moment = controller.getModel().getMomentModel();
		controller.getThreadController().post(() -> {
			moment.moment.setLocalTime(moment.moment.getLocalDayStart() + 12 * 3600000L);
			moment.apply();
			for (LandscapePart part : ReflectionHelpers.<List<LandscapePart>>getField(stage.getLandscape().getLand(), "myChildren")) {
				if (part instanceof BalloonsPart) ReflectionHelpers.setField(part, "myRandom", new Random() {
					private boolean myDrawn;

					@Override
					public float nextFloat() {
						float value = myDrawn ? 0.5f : 0;
						myDrawn = true;
						return value;
					}
				});
			}
		});
		MainMenuTest.balloonRises(fragment);

		LandscapePreviewPanel panel = (LandscapePreviewPanel) find(fragment.getAppController().getView().screen, LandscapePreviewPanel.class);
		runClockUntil(15000, "the preview panel", panel::isWorldVisible);
		Button cancel = (Button) find(panel, Button.class, 2);
		// the panel sits below the HUD's panels and moves down as they fill in: tapped where it has settled
		PointD at = MainHudTest.settled("the panel settled", cancel, new PointD(cancel.getWidth() / 2, cancel.getHeight() / 2));
		touch(fragment, MotionEvent.ACTION_DOWN, at);
		touch(fragment, MotionEvent.ACTION_UP, at);
		runClockUntil(30000, "Cancel restores the landscape", () -> stored.equals(stage.getLandscape().info.getId()));
		assertFalse(stage.landscapePreview);
		assertFalse(panel.isVisible());
		assertEquals(stored, HostApp.geti().getModel().getLandscapeId(locationId));
	}
}
