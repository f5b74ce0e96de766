package yo.wallpaper;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void engineBuildsTheHomeStageOnItsThreadUnderTheWaitScreenAndPausesWhenHidden() throws Exception {
        YoServer.geti().setServerUrl("http://127.0.0.1:" + StandInServer.start(0));
        LocationManager lm = HostApp.geti().getModel().getLocationManager();
        LocationInfoDownloadTask task = lm.startIpLocationDetectTask();
        waitFor("home", task::isFinished);
        lm.addFirstAutoDetectedLocation(LocationInfoCollection.geti().get(lm.getIpLocationInfo().getLocationId()));

        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 0, 480, 800);
        engine.onVisibilityChanged(true);
        assertFalse(engine.isPaused());
        waitFor("stage", () -> engine.getController().waitScreen != null && engine.getController().stageModel.yoStage.getLandscape() != null);
        assertEquals(Location.ID_HOME, engine.getModel().getLocation().getId());
        assertEquals(engine.getGlRenderer().getThreadController().getThread(), engine.getController().stageModel.yoStage.getThread());
        // the stub sky shows under the wait screen until the home landscape is in
        assertEquals("#sky", engine.getController().stageModel.yoStage.getLandscape().info.getId());
        assertTrue(engine.getController().waitScreen.isVisible());

        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
    }
}
