package yo.activity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.sound.SoundManager;
import stubs.device.ShadowSoundPool;
import stubs.server.StandInServer;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.CustomListPreference;
import yo.host.ui.options.DebugSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.gl.ui.timeBar.TimeBar;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * What the main screen's scene takes from the settings (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneSettingsTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theSceneTakesTheVolumeAndTheDebugHours() throws Exception {
		MainFragment fragment = RunApp.start();
		AppController app = fragment.getAppController();
		SoundManager sound = app.getSoundManager();
		runClockUntil(20000, "a scene sound played", () -> ShadowSoundPool.playCount() > 0);

		// volume 0.2 in Settings
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((SoundPreference) ((BaseSettingsFragment) settings.get().getFragment()).findPreference("sound")).setProgress(20);
		settings.pause().stop().destroy();
		assertEquals(0.2f, sound.getVolume(), 0.001f);

		// minimal hours 12 in the debug settings
		ActivityController<DebugSettingsActivity> debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
		((CustomListPreference) ((BaseSettingsFragment) debug.get().getFragment()).findPreference("minimal_hours_to_fill_screen")).setValue("12");
		debug.pause().stop().destroy();
		DisplayObjectContainer hud = (DisplayObjectContainer) app.getAppView().screen.getChildByName("hud");
		TimeBar bar = (TimeBar) ((DisplayObjectContainer) hud.getChildByName("timeBarPanel")).getChildByName("timeBar");
		runClockUntil(5000, "the time bar takes the hours", () -> bar.getMinimalHoursToFillScreen() == 12);
	}
}
