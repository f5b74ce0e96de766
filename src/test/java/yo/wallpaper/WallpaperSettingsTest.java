/*
 * Drives the wallpaper's settings screen while an engine is running, and checks that each change
 * reaches the live wallpaper and is kept. The engine is brought up as in the other wallpaper
 * tests. A frame counter on the GL renderer, run for about a second, tells an animated wallpaper
 * from a still one. The landscape, animation, sound and tilt preferences are changed through
 * listeners or clicks. A second settings screen is then opened to read back the stored values.
 */
package yo.wallpaper;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StandInServer;
import yo.host.ui.options.BaseSettingsFragment;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.ModelTestSupport;
import yo.wallpaper.session.WallpaperState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The wallpaper's settings as the system's wallpaper picker opens them (no extra), with the
 * wallpaper running.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void thePickedLandscapeShowsAtOnceAndTheWallpaperWithoutAnimationDrawsNoFrameStream() throws Exception {
		ModelTestSupport.setUp();
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
		engine.onSurfaceCreated(null);
		engine.onSurfaceChanged(null, 0, 480, 800);
		engine.onVisibilityChanged(true);
		WallpaperState state = engine.getController();
		runClockUntil(20000, "home landscape", () -> state.waitScreen != null && !state.waitScreen.isVisible());
		YoStage stage = state.stageModel.yoStage;
		runClockUntil(15000, "play", stage::isPlay);
		// At least 20 frames in the measured second shows that the animated stage draws a steady
		// stream.
		assertTrue(framesInASecond(engine) >= 20);

		WallpaperSettingsActivityForApp screen = Robolectric.buildActivity(WallpaperSettingsActivityForApp.class,
				new Intent().setClassName("yo.app", WallpaperSettingsActivityForApp.class.getName())).setup().get();
		BaseSettingsFragment settings = (BaseSettingsFragment) screen.getFragment();
		ListPreference landscape = settings.findPreference("wallpaper_landscape");
		// callChangeListener returns true when the change is accepted. The wait below then checks
		// that the live stage switched to that landscape.
		assertTrue(landscape.callChangeListener("com.yowindow.americana"));
		runClockUntil(15000, "americana on the wallpaper", () -> "com.yowindow.americana".equals(stage.getLandscape().info.getId()));
		SwitchPreferenceCompat animation = settings.findPreference("wallpaper_animation");
		// The first click turns animation off, so the stage stops playing; the second click below
		// turns it back on.
		animation.performClick();
		runClockUntil(5000, "the wallpaper still", () -> !stage.isPlay());
		int still = framesInASecond(engine);
		// A still wallpaper may draw at most 5 frames in the same time, far below the 20 of an
		// animated one.
		assertTrue("still: " + still + " frames a second", still <= 5);
		animation.performClick();
		runClockUntil(5000, "the wallpaper animated", stage::isPlay);
		assertTrue(framesInASecond(engine) >= 20);
		// the sound and the tilt set too: the screen opened again shows each value set
		assertTrue(((SeekBarPreference) settings.findPreference("wallpaper_sound_volume")).callChangeListener(40));
		SwitchPreferenceCompat tilt = settings.findPreference("wallpaper_orientation_tracking");
		// The expected tilt value is the opposite of the current one, whatever it started as.
		boolean tilted = !tilt.isChecked();
		tilt.performClick();
		// The first screen is finished before a new one is built, so the values read below come
		// from what was stored, not from this screen's state.
		screen.finish();
		settings = (BaseSettingsFragment) Robolectric.buildActivity(WallpaperSettingsActivityForApp.class,
				new Intent().setClassName("yo.app", WallpaperSettingsActivityForApp.class.getName())).setup().get().getFragment();
		assertEquals("com.yowindow.americana", ((ListPreference) settings.findPreference("wallpaper_landscape")).getValue());
		assertEquals(40, ((SeekBarPreference) settings.findPreference("wallpaper_sound_volume")).getValue());
		assertTrue(((SwitchPreferenceCompat) settings.findPreference("wallpaper_animation")).isChecked());
		assertEquals(tilted, ((SwitchPreferenceCompat) settings.findPreference("wallpaper_orientation_tracking")).isChecked());
		engine.onDestroy();
	}

	/**
	 * Counts frames through a listener on the renderer's frame signal. It runs 100 steps, each
	 * moving the main looper on by 10 ms and sleeping 10 ms of real time, so about one second
	 * passes on both clocks while the GL thread renders.
	 */
	private static int framesInASecond(Wallpaper.WallpaperEngine engine) throws Exception {
		AtomicInteger frames = new AtomicInteger();
		engine.getGlRenderer().frameSignal.add(e -> frames.incrementAndGet());
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return frames.get();
	}
}
