package yo.wallpaper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.server.StandInServer;
import yo.activity.RunApp;
import yo.app.AppUnits;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.wallpaper.session.WallpaperState;

import static yo.lib.model.ModelTestSupport.runClockUntil;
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

    @Test
    public void theSystemFindsTheWallpaperServiceWithItsDescription() {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service answers the wallpaper intent. Its permission and its metadata
        // pointing at the wallpaper XML are what let the system list and bind it.
        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(Wallpaper.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        assertEquals(R.xml.wallpaper, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void engineShowsHomesWeatherThenTheAppsPlacePausesWhenHiddenAndEndsOnItsThread() throws Exception {
        AppUnits.setUnitSystemId("metric");
        RunApp.start();
        LocationManager lm = HostApp.geti().getModel().getLocationManager();

        // the device's accelerometer
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The app's own sensor listeners are counted first, so the engine's added listener can be
        // told apart below.
        int appListeners = shadowOf(sensors).getListeners().size();
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        // The surface callbacks are made by hand with a null holder, in the system's order:
        // created, sized 480 by 800, then visible.
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 0, 480, 800);
        engine.onVisibilityChanged(true);
        assertFalse(engine.isPaused());
        WallpaperState state = engine.getController();
        runClockUntil(15000, "timed out: home landscape", () -> state.waitScreen != null && !state.waitScreen.isVisible());
        assertEquals(Location.ID_HOME, engine.getModel().getLocation().getId());
        // The stage must run on the same thread as the renderer's GL thread controller.
        assertEquals(engine.getGlRenderer().getThreadController().getThread(), state.stageModel.yoStage.getThread());
        String homeLandscapeId = HostApp.geti().getModel().findLandscapeId(Location.ID_HOME);
        assertEquals(LandscapeInfo.normalizeId(homeLandscapeId), LandscapeInfo.normalizeId(state.stageModel.yoStage.getLandscape().info.getId()));
        // the landscape stage fills the surface, turned too
        assertEquals(800, state.stageModel.yoStage.getHeight(), 0);
        // Rotated to 800 by 480, the stage's width has to follow. The size is then set back to
        // portrait for the checks that come after.
        engine.onSurfaceChanged(null, 0, 800, 480);
        runClockUntil(5000, "timed out: the landscape stage turned", () -> state.stageModel.yoStage.getWidth() == 800);
        engine.onSurfaceChanged(null, 0, 480, 800);

        MomentModel wallpaperModel = engine.getModel().getMomentModel();
        String home = lm.resolveId(Location.ID_HOME);
        runClockUntil(15000, "timed out: home's weather", () -> wallpaperModel.weather.have);
        // The engine's formatted temperature must equal the server's value as the helper rounds
        // it; both use the metric units set above.
        assertEquals(temperature(home), WeatherUtil.formatTemperature(wallpaperModel.weather, false));

        YoStage stage = state.stageModel.yoStage;
        runClockUntil(15000, "timed out: play", stage::isPlay);
        // Tilt tracking must add exactly one listener on top of the app's own count.
        runClockUntil(15000, "timed out: tilt tracked from the start", () -> shadowOf(sensors).getListeners().size() == appListeners + 1);

        // the app switches to Paris: the wallpaper follows
        String paris = ModelTestSupport.putLocation("2988507").getId();
        lm.selectLocation(paris);
        lm.apply();
        String parisTemperature = temperature(paris);
        // Waits for both the engine's resolved place and its shown temperature to be Paris's,
        // because the two can arrive at different times.
        runClockUntil(20000, "timed out: Paris's weather", () -> paris.equals(engine.getModel().getLocation().getResolvedId())
                && parisTemperature.equals(WeatherUtil.formatTemperature(wallpaperModel.weather, false)));

        engine.onVisibilityChanged(false);
        // Hiding pauses the engine at once. The stage stops playing only later, and its
        // accelerometer listener is then removed, bringing the count back to the app's own.
        assertTrue(engine.isPaused());
        runClockUntil(15000, "timed out: sleep", () -> !stage.isPlay());
        assertEquals(appListeners, shadowOf(sensors).getListeners().size());

        engine.onDestroy();
        // The renderer is already disposed when onDestroy returns; no clock is run before this
        // check.
        assertTrue(engine.getGlRenderer().isDisposed());
    }

    /**
     * The place's temperature now, as the stand-in server answers it, in the app's units (metric).
     */
    static String temperature(String id) throws Exception {
        try (InputStream in = new URL(StandInServer.baseUrl() + "?request=current&id=" + id).openStream()) {
            JSONObject weather = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("weather");
            // Math.round gives a whole number, e.g. 12.5 becomes 13 and -2.5 becomes -2. This
            // string must match what formatTemperature shows for the same place.
            return Long.toString(Math.round(weather.getJSONObject("temperature").getDouble("value")));
        }
    }
}
