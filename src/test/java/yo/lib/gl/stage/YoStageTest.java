/*
 * Drives YoStage on a TestRenderer stage. setUp registers the built-in landscapes, puts a location
 * into a MomentModel fixed to summer, loads the stage textures and sizes the stage to 800 by 600.
 * Each test selects a landscape with YoStageLandscapeSelectTask and waits for the task. The first
 * loads a built-in winter landscape whose sky colour changes with clouds. The second switches to a
 * photo landscape built from files written to the app's files directory. The third opens a photo
 * landscape at 1 a.m. and checks that it moves to its night view.
 */
package yo.lib.gl.stage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.DeviceMetrics;
import rs.lib.cache.BitmapManager;
import rs.lib.display.Stage;
import rs.lib.display.TestRenderer;
import rs.lib.task.Task;

import yo.lib.gl.builtin.NativeLandscapes;
import yo.lib.gl.scene.winter.WinterLandscape;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.cwf.Cwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape stage headless: textures load from the placeholder assets, GL drawing is the
 * counting stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YoStageTest {
	private TestRenderer myRenderer;
	/**
	 * This is the moment the stage draws, and tests change its weather or time and apply it.
	 */
	private MomentModel myMomentModel;
	private YoStage myYoStage;

	@Before
	public void setUp() throws Exception {
		myRenderer = new TestRenderer();
		BitmapManager.init(RuntimeEnvironment.getApplication());
		DeviceMetrics.initialize(RuntimeEnvironment.getApplication());
		Stage stage = TestRenderer.createStage(myRenderer);
		// Each built-in landscape spec goes into the landscape collection so a select task can
		// find it by id.
		for (NativeLandscapes.LandscapeSpec spec : NativeLandscapes.specs) {
			LandscapeInfoCollection.geti().put(NativeLandscapes.create("landscape", spec));
		}
		LocationManager locationManager = new LocationManager();
		locationManager.start();
		ModelTestSupport.setUp();
		ModelTestSupport.putLocation("2643743");
		Location location = new Location(locationManager, "stageTest");
		// This id is the one given to the location put in just above.
		location.setId("gn:2643743");
		location.apply();
		myMomentModel = new MomentModel(location, "stageTest");
		// Fixing the season to summer keeps the landscape's season from depending on the run date.
		myMomentModel.day.setDebugSeasonId("summer");
		myMomentModel.apply();
		myYoStage = new YoStage(myMomentModel, myRenderer, null);
		// Textures are loaded and must succeed before the stage's init, which is called only after
		// the load finishes.
		Task load = myYoStage.getTextureController().requestLoadTask();
		load.start();
		waitFor(load);
		assertTrue(load.isSuccess());
		myYoStage.init();
		stage.addChild(myYoStage);
		myYoStage.setSize(800, 600);
		myYoStage.setContentVisible(true);
	}

	@Test
	public void builtInLandscapeLoadsAndItsSkyFollowsTheWeather() throws Exception {
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(myYoStage, NativeLandscapes.specs[0].getId());
		task.start();
		waitFor(task);
		assertTrue(task.isSuccess());
		Landscape landscape = myYoStage.getLandscape();
		assertTrue(landscape instanceof WinterLandscape);
		// the season's parts are found in the season atlas and shown on the stage
		WinterLandscape winter = (WinterLandscape) landscape;
		// The house part's display object is named "house_mc" and is attached to the renderer's
		// stage.
		assertEquals("house_mc", winter.housePart.getDob().name);
		assertEquals(myRenderer.stage, winter.housePart.getDob().stage);

		SkyModel sky = landscape.getView().getSkyModel();
		int clearZenith = sky.getZenithColor();
		// Overcast clouds are set, and the weather flag in the delta is raised so apply passes the
		// change on. The zenith colour must then differ from the clear one.
		myMomentModel.weather.sky.clouds.setValue(Cwf.CLOUDS_OVERCAST);
		myMomentModel.requestDelta().weather = true;
		myMomentModel.apply();
		assertNotEquals(clearZenith, sky.getZenithColor());
	}

	@Test
	public void switchesToAPhotoLandscapeMadeFromItsFiles() throws Exception {
		YoStageLandscapeSelectTask first = new YoStageLandscapeSelectTask(myYoStage, NativeLandscapes.specs[0].getId());
		first.start();
		waitFor(first);
		Landscape village = myYoStage.getLandscape();

		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hills");
		dir.mkdirs();
		// The manifest declares an 80 by 60 picture with its horizon at 35 and sky wanted, and the
		// images written below have that size.
		write(new File(dir, LandscapeInfo.MANIFEST_FILE_NAME), "{\"name\":\"Hills\",\"type\":\"picture\",\"width\":80,\"height\":60,\"horizonLevel\":35,\"wantSky\":true}");
		// The photo is written as JPEG and the mask as PNG, both plain green bitmaps.
		writeImage(new File(dir, LandscapeInfo.PHOTO_FILE_NAME), Bitmap.CompressFormat.JPEG);
		writeImage(new File(dir, LandscapeInfo.MASK_FILE_NAME), Bitmap.CompressFormat.PNG);
		List<Landscape> changes = new ArrayList<>();
		// Each change event's old landscape is recorded, so the switch can be shown to report the
		// village exactly once.
		myYoStage.onLandscapeChange.add(e -> changes.add(((LandscapeChangeEvent) e).oldLandscape));

		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(myYoStage, dir.getAbsolutePath());
		task.start();
		waitFor(task);
		// The task's error goes into the failure message.
		assertTrue("" + task.getError(), task.isSuccess());
		Landscape photo = myYoStage.getLandscape();
		assertTrue(photo instanceof PhotoLandscape);
		assertEquals(Collections.singletonList(village), changes);
		// The replaced landscape is disposed.
		assertTrue(village.isDisposed());
		// the manifest was read into the landscape's info
		assertEquals(35, LandscapeInfoCollection.geti().get(dir.getAbsolutePath()).getManifest().getDefaultView().getHorizonLevel());
	}

	@Test
	public void aPhotoLandscapeOpenedAtNightShowsItsNightView() throws Exception {
		// Local hour 1 makes it night when the landscape opens.
		myMomentModel.moment.setLocalRealHour(1);
		myMomentModel.apply();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lake");
		dir.mkdirs();
		write(new File(dir, LandscapeInfo.MANIFEST_FILE_NAME), "{\"name\":\"Lake\",\"type\":\"picture\",\"width\":80,\"height\":60,\"horizonLevel\":35,\"wantSky\":true,"
				+ "\"views\":[{\"id\":\"night\",\"width\":80,\"height\":60,\"horizonLevel\":35,\"wantSky\":true}]}");
		for (String prefix : new String[] {"", "night_"}) {
			writeImage(new File(dir, prefix + LandscapeInfo.PHOTO_FILE_NAME), Bitmap.CompressFormat.JPEG);
			writeImage(new File(dir, prefix + LandscapeInfo.MASK_FILE_NAME), Bitmap.CompressFormat.PNG);
		}
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(myYoStage, dir.getAbsolutePath());
		task.start();
		waitFor(task);
		assertTrue("" + task.getError(), task.isSuccess());
		// the night view fades in after its entrance delay, as the stage plays
		for (int i = 0; i < 2000 && !LandscapeViewInfo.ID_NIGHT.equals(myYoStage.getLandscape().getView().getInfo().getId()); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			myRenderer.frame();
		}
		assertEquals(LandscapeViewInfo.ID_NIGHT, myYoStage.getLandscape().getView().getInfo().getId());
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The text is written as UTF-8 bytes.
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
		// 80 by 60 matches the width and height in the test manifests.
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 applies to JPEG, while PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
		}
	}

	/**
	 * Frames run the renderer thread's timers (by the wall clock), the looper runs posted calls.
	 */
	private void waitFor(Task task) throws InterruptedException {
		// The loop runs at most 1000 rounds of 5 ms sleep, about five seconds of sleeping. After
		// that the assertion names the unfinished task.
		for (int i = 0; i < 1000 && !task.isFinished(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			myRenderer.frame();
		}
		assertTrue(task + " finished", task.isFinished());
	}
}
