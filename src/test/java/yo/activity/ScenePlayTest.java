package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import stubs.server.StandInServer;
import yo.host.Host;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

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
	public void theVillagesCloudsDriftOnceTheWaitScreenIsGone() throws Exception {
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
	}
}
