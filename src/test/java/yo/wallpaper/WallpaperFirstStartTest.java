package yo.wallpaper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;
import yo.wallpaper.session.WallpaperState;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;

/**
 * The wallpaper chosen in the system's picker before the app was ever opened (its own JVM: the
 * engine of WallpaperEngineTest leaves work queued on the main thread).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperFirstStartTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theEngineDownloadsTheDefaultHomeAndShowsIt() throws Exception {
        ModelTestSupport.setUp();
        // the first download of home's info fails: the engine tries again
        StandInServer.failNext(1);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 0, 480, 800);
        engine.onVisibilityChanged(true);
        WallpaperState state = engine.getController();
        runClockUntil(20000, "timed out: home landscape", () -> state.waitScreen != null && !state.waitScreen.isVisible());
        runClockUntil(15000, "timed out: home's weather", () -> engine.getModel().getMomentModel().weather.have);
        assertEquals("Oxford", engine.getModel().getLocation().getInfo().getName());
        // the surface's size came while home's info was downloaded: the landscape stage still fills it
        assertEquals(800, state.stageModel.yoStage.getHeight(), 0);
        engine.onDestroy();
    }
}
