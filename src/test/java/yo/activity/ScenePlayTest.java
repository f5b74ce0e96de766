package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.text.TextField;
import rs.lib.gl.actor.Actor;
import stubs.server.StandInServer;
import yo.app.App;
import yo.host.Host;
import yo.lib.gl.landscape.StreetLifeLandscape;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The scene plays from a fresh start (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class ScenePlayTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theVillagesCloudsDriftOnceTheWaitScreenIsGoneOnHalloweenThePumpkinFlickersAtNightAndTheTownKeepsItsPace() throws Exception {
		// clouds and a west wind in the host's debug weather, so the clouds show and drift
		MomentWeather weather = new MomentWeather();
		weather.sky.clouds.setValue(Cwf.CLOUDS_PARTLY_CLOUDY);
		weather.wind.speed.setValue(5);
		weather.wind.direction.setValue(270);
		Host.geti().debugWeather = weather;
		MainFragment fragment = RunApp.start();
		DisplayObject clouds = MainHudTest.find(fragment.getAppController().getAppView().stageView.yoStage, "clouds_mc");
		float x = clouds.getX();
		runClockUntil(3000, "the clouds stand still", () -> clouds.isVisible() && clouds.getX() != x);

		// the moment set to Oct 31 at noon and in the evening (the wall clock can't be set here):
		// the village's pumpkin is lit at night and flickers, and americana plays on (the GL thread
		// takes each change)
		App app = fragment.getAppController();
		YoStage stage = app.getView().stageView.yoStage;
		MomentModel model = app.getModel().getMomentModel();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(model.moment.getLocalDayStart());
		c.set(Calendar.MONTH, Calendar.OCTOBER);
		c.set(Calendar.DAY_OF_MONTH, 31);
		long halloween = c.getTimeInMillis();
		for (String landscape : new String[] {"com.yowindow.village", "com.yowindow.americana"}) {
			if (!stage.getLandscape().info.getId().equals(landscape)) {
				app.getThreadController().post(() -> app.selectStageLandscape(landscape, false));
				runClockUntil(30000, "no " + landscape, () -> stage.getLandscape().info.getId().equals(landscape));
			}
			if (landscape.endsWith("americana")) {
				// the cinema's marquee shows the week's film
				runClockUntil(5000, "no film on the marquee", () -> {
					TextField title = MainHudTest.find(stage, "titleText");
					return title != null && !title.getText().isEmpty();
				});
			}
			for (float hour : new float[] {12, 19.75f, 21.5f}) {
				app.getThreadController().post(() -> {
					model.moment.setLocalTime(halloween + (long) (hour * 3600000));
					model.apply();
				});
				MainMenuTest.idle(50);
				if (landscape.endsWith("village")) {
					DisplayObjectContainer night = MainHudTest.find(stage, "night");
					runClockUntil(5000, "the pumpkin at " + hour, () -> night != null && night.isVisible() == hour > 12);
					float alpha = night.getChildByName("body").getAlpha();
					// measured with its sprites, so a tap anywhere on them finds it
					assertTrue(((Actor) night.parent.parent).getWidth() > 0);
					if (hour > 12) runClockUntil(5000, "the pumpkin does not flicker", () -> night.getChildByName("body").getAlpha() != alpha);
					if (hour > 20) {
						// its glow rises and falls within 20 s (a cycle lasts 2 to 20 s)
						float[] low = {alpha}, high = {alpha};
						boolean[] rose = {false}, fell = {false};
						runClockUntil(20000, "the pumpkin's glow does not rise and fall", () -> {
							float a = night.getChildByName("body").getAlpha();
							rose[0] |= a > low[0] + 0.1f;
							fell[0] |= a < high[0] - 0.1f;
							low[0] = Math.min(low[0], a);
							high[0] = Math.max(high[0], a);
							return rose[0] && fell[0];
						});
					}
				}
			}
		}
		// the town keeps its pace: the video capture's police car drives 200 vector units a second
		app.getThreadController().post(() -> ((AppController) app).getVideoCapture().start());
		double[][] at = new double[2][];
		for (int i = 0; i < 2; i++) {
			int k = i;
			MainMenuTest.idle(50);
			app.getThreadController().post(() -> {
				for (Actor actor : ((StreetLifeLandscape) stage.getLandscape()).streetLife.getActors()) {
					if (actor instanceof FordCrown) at[k] = new double[] {actor.getX(), stage.getModel().ticker.currentTime};
				}
			});
			runClockUntil(5000, "no police car", () -> at[k] != null);
		}
		float speed = 200 * stage.getLandscape().getView().getVectorScale();
		assertEquals("the police car's pixels a second", speed, Math.abs(at[1][0] - at[0][0]) / (at[1][1] - at[0][1]) * 1000, speed / 100);
		boolean[] alive = {false};
		app.getThreadController().post(() -> alive[0] = true);
		runClockUntil(5000, "the GL thread is gone", () -> alive[0]);
	}
}
