package yo.wallpaper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.app.AppUnits;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The wallpaper's home changes while the app is closed (its own JVM, as WallpaperFirstStartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHomeChangeTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theWallpaperShowsEachNewHomesTemperature() throws Exception {
        ModelTestSupport.setUp();
        AppUnits.setUnitSystemId("metric");
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 0, 480, 800);
        engine.onVisibilityChanged(true);
        // getModel may still be null just after the engine becomes visible, so the wait checks it
        // before reading the weather.
        runClockUntil(20000, "timed out: home's weather", () -> engine.getModel() != null && engine.getModel().getMomentModel().weather.have);
        // The moment model is taken once; the loop expects this same object to take on each new
        // home's weather.
        MomentModel model = engine.getModel().getMomentModel();
        LocationManager lm = HostApp.geti().getModel().getLocationManager();
        // Singapore, then Reykjavik: far from the fallback home's and each other's temperature
        for (String id : new String[] {"1880252", "3413829"}) {
            // Each place is put into the model, made home and applied. The expected text comes
            // from the server for the same id, with five seconds allowed.
            lm.selectHomeLocation(ModelTestSupport.putLocation(id));
            lm.apply();
            String temperature = WallpaperEngineTest.temperature(id);
            runClockUntil(5000, "timed out: " + id + "'s temperature", () -> temperature.equals(WeatherUtil.formatTemperature(model.weather, false)));
        }
        engine.onDestroy();
    }
}
