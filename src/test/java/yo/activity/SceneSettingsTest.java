package yo.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import rs.lib.RsSystemContext;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.sound.SoundManager;
import stubs.device.ShadowSoundPool;
import stubs.server.StandInServer;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.CustomListPreference;
import yo.host.ui.options.DebugSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.ui.timeBar.TimeBar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * What the main screen's scene takes from the settings and from the phone's tilt (its own JVM: one
 * main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneSettingsTest {

	@After
	public void stopServer() {
		// Runs even when the test fails, so the server started inside RunApp.start does not
		// outlive this test.
		StandInServer.stop();
	}

	@Test
	public void theSceneTakesTheVolumeTheDebugHoursAndTheTilt() throws Exception {
		// The sensor manager comes from the context RsSystemContext holds, which is the context
		// the scene's code is run with.
		SensorManager sensors = (SensorManager) RsSystemContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		// the phone has an accelerometer
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The accelerometer is added above before this start, so it exists when the main screen
		// comes up.
		MainFragment fragment = RunApp.start();
		AppController app = fragment.getAppController();
		SoundManager sound = app.getSoundManager();
		// A first played sound shows the scene's sound path is running before the loop is checked.
		// sound.load on the loop's path gives the value ShadowSoundPool.wasLooped looks the loop
		// up by.
		runClockUntil(20000, "a scene sound played", () -> ShadowSoundPool.playCount() > 0);
		// the scene's loop, switched on before its sound was loaded, starts once it is
		runClockUntil(20000, "the scene's loop does not play", () -> ShadowSoundPool.wasLooped(sound.load("yolib/naked_loop_2.ogg")));

		// volume 0.2 in Settings
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((SoundPreference) ((BaseSettingsFragment) settings.get().getFragment()).findPreference("sound")).setProgress(20);
		// Pause, stop and destroy let the settings screen run its closing steps before the volume
		// is read; a progress of 20 is expected as a volume of 0.2.
		settings.pause().stop().destroy();
		assertEquals(0.2f, sound.getVolume(), 0.001f);

		// minimal hours 12 in the debug settings
		ActivityController<DebugSettingsActivity> debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
		((CustomListPreference) ((BaseSettingsFragment) debug.get().getFragment()).findPreference("minimal_hours_to_fill_screen")).setValue("12");
		// The debug screen is closed the same way, and the value set there is then looked for on
		// the time bar.
		debug.pause().stop().destroy();
		// The time bar is reached through display objects by name: hud, then timeBarPanel, then
		// timeBar.
		DisplayObjectContainer hud = (DisplayObjectContainer) app.getAppView().screen.getChildByName("hud");
		TimeBar bar = (TimeBar) ((DisplayObjectContainer) hud.getChildByName("timeBarPanel")).getChildByName("timeBar");
		// This is polled rather than asserted at once, because the bar only takes the value some
		// time after the debug screen closes.
		runClockUntil(5000, "the time bar takes the hours", () -> bar.getMinimalHoursToFillScreen() == 12);

		// the phone tilts to the side: the landscape's parallax moves
		LandscapeView view = app.getAppView().stageView.yoStage.getLandscape().getView();
		// The values {3, 0, 5} put part of gravity along x, which is a sideways tilt. The check
		// that follows only needs the land parallax vector's x to leave 0, and a null vector
		// counts as not moved.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {3, 0, 5}).build());
		runClockUntil(5000, "the parallax moved", () -> view.getLandParallaxVector() != null && view.getLandParallaxVector().x != 0);
	}
}
