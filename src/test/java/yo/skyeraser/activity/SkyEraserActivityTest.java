package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.server.StandInServer;
import rs.lib.time.Moment;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.server.YoServer;
import yo.skyeraser.ui.navigation.EditorLauncher;
import yo.skyeraser.ui.view.PreviewPhotoView;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {

	@Test
	public void erasedSkyIsSavedAsLandscapeAndReturned() throws Exception {
		File photoFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hill.png");
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// the native graphics' JNI class references are set up here on the main thread: set up first
		// from the GL or a worker thread, Robolectric's native runtime may abort on java/nio classes
		photo.copyPixelsToBuffer(ByteBuffer.allocate(photo.getByteCount()));
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		YoServer.geti().setServerUrl("http://127.0.0.1:" + StandInServer.start(0));
		Intent intent = new Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photoFile));
		ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
		SkyEraserActivity activity = controller.get();
		// the choice screen shows once the place of the preview's sky is known (from the server)
		runClockUntil(15000, "timed out", () -> activity.findViewById(yo.app.R.id.next) != null);
		// "Erase the sky" on the choice screen opens the eraser
		activity.findViewById(yo.app.R.id.next).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertFalse(activity.getPhotoData().hasTransparency());
		activity.getEraserView().eraseAt(0, 5, 59, 5);
		assertTrue(activity.getPhotoData().hasTransparency());

		// Next: Horizon Level with the GL sky behind the photo; the horizon dragged to 3/4 of its height
		activity.findViewById(yo.app.R.id.next).performClick();
		assertEquals("Horizon Level", runUntilStep(activity, EditorLauncher.HorizonStep.class));
		PreviewPhotoView preview = activity.findViewById(yo.app.R.id.preview_view);
		RectF photoRect = preview.getPhotoRect();
		float y = photoRect.top + photoRect.height() * 3 / 4;
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photoRect.centerX(), y, 0));
		// Next: Pan and Crop, Next: Preview, then back keeps the landscape
		activity.findViewById(yo.app.R.id.button).performClick();
		assertEquals("Pan and Crop", runUntilStep(activity, EditorLauncher.CropStep.class));
		activity.findViewById(yo.app.R.id.button).performClick();
		assertEquals("Preview", runUntilStep(activity, EditorLauncher.PreviewStep.class));

		activity.onBackPressed();
		runClockUntil(15000, "timed out", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("param_landscape_updated", false));
		File saved = new File(result.getData().getPath());
		assertEquals("hill.yla", saved.getName());
		try (ZipFile zip = new ZipFile(saved)) {
			assertNotNull(zip.getEntry("mask.png"));
			assertNotNull(zip.getEntry("landscape.ywlj"));
			assertEquals(ZipEntry.STORED, zip.getEntry("photo.jpg").getMethod());
			JSONObject view = new JSONObject(new String(zip.getInputStream(zip.getEntry("landscape.ywlj")).readAllBytes(), "UTF-8"));
			assertEquals(30, view.getInt("horizonLevel"));
			assertTrue(view.getBoolean("wantSky"));
			assertEquals(30, view.getJSONObject("portrait").getJSONObject("pivot").getInt("x"));
		}
	}

	@Test
	public void backFromPanAndCropKeepsTheLandscapeName() throws Exception {
		SkyEraserActivity activity = eraseTopToCrop("lake.png", 60);

		// back from Pan and Crop to Horizon Level, then on through Pan and Crop and Preview: saved under the photo's name
		activity.onBackPressed();
		runUntilStep(activity, EditorLauncher.HorizonStep.class);
		runClockUntil(15000, "the sky's GL thread", () -> findSkyView(activity.findViewById(android.R.id.content)).stage.getThreadController() != null);
		activity.findViewById(yo.app.R.id.button).performClick();
		runUntilStep(activity, EditorLauncher.CropStep.class);
		activity.findViewById(yo.app.R.id.button).performClick();
		runUntilStep(activity, EditorLauncher.PreviewStep.class);
		activity.onBackPressed();
		runClockUntil(15000, "timed out", activity::isFinishing);
		assertEquals("lake.yla", new File(shadowOf(activity).getResultIntent().getData().getPath()).getName());
	}

	@Test
	public void aBigPhotosMaskIsSavedAtThePhotosSize() throws Exception {
		// over 2048 px wide, the editor works on the photo decoded at half size; the file keeps the photo as it came
		SkyEraserActivity activity = eraseTopToCrop("wide.png", 3000);
		activity.findViewById(yo.app.R.id.button).performClick();
		runUntilStep(activity, EditorLauncher.PreviewStep.class);
		activity.onBackPressed();
		runClockUntil(15000, "timed out", activity::isFinishing);
		try (ZipFile zip = new ZipFile(shadowOf(activity).getResultIntent().getData().getPath())) {
			Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
			assertEquals(3000, mask.getWidth());
			assertEquals(40, mask.getHeight());
			assertEquals(255, Color.alpha(mask.getPixel(2990, 4)));
		}
	}

	@Test
	public void theHorizonLevelStartsWhereThePhotosLandBegins() throws Exception {
		SkyEraserActivity activity = eraseTopToCrop("field.png", 60);
		assertEquals(30, activity.getPhotoData().info.getManifest().getDefaultView().getHorizonLevel());
	}

	@Test
	public void aSwipeOnThePreviewMovesTheTimeOnFromThePreviewsMoment() throws Exception {
		SkyEraserActivity activity = eraseTopToCrop("dune.png", 60);
		activity.findViewById(yo.app.R.id.button).performClick();
		runUntilStep(activity, EditorLauncher.PreviewStep.class);
		Moment moment = ((YoStage) findSkyView(activity.findViewById(android.R.id.content)).stage.root.getChildAt(0)).getStageModel().moment;
		float hour = (moment.getLocalTime() - moment.getLocalDayStart()) / 3600000f;
		// 20 px to the right on the 60 px wide photo: 8 hours on (24 hours span its width)
		View container = activity.findViewById(yo.app.R.id.container);
		container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 100, 0));
		runClockUntil(5000, "the moment set", moment::isSet);
		assertEquals((hour + 8) % 24, (moment.getLocalTime() - moment.getLocalDayStart()) / 3600000f, 0.02);
	}

	@Test
	public void skippedPhotosOfOneNameAreEachAPictureLandscapeOfTheirOwnThatOpensForEdit() throws Exception {
		File first = skipAndSave("Lake #1: Hill.png");
		// the photo's name as it is, but for the characters a file name or a file URI can't hold
		assertEquals("Lake _1_ Hill.yla", first.getName());
		File second = skipAndSave("Lake #1: Hill.png");
		assertNotEquals(first.getAbsolutePath(), second.getAbsolutePath());
		try (ZipFile zip = new ZipFile(first)) {
			JSONObject manifest = new JSONObject(new String(zip.getInputStream(zip.getEntry("landscape.ywlj")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("picture", manifest.getString("type"));
		}
		// the organizer's Edit opens it by its id
		Intent edit = new Intent(SkyEraserActivity.ACTION_EDIT_LANDSCAPE, Uri.parse("file://" + first.getAbsolutePath()));
		SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit).setup().get();
		assertNotNull(editor.getPhotoData());
		assertFalse(editor.isFinishing());
	}

	/**
	 * A new photo of the width, 40 high, sky over land from row 30: its top rows erased, on to Pan and Crop.
	 */
	private static SkyEraserActivity eraseTopToCrop(String name, int width) throws Exception {
		SkyEraserActivity activity = openPhoto(name, width);
		activity.findViewById(yo.app.R.id.next).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		int w = activity.getPhotoData().photo.getWidth();
		activity.getEraserView().eraseAt(0, 2, w - 1, 2);
		activity.findViewById(yo.app.R.id.next).performClick();
		runUntilStep(activity, EditorLauncher.HorizonStep.class);
		activity.findViewById(yo.app.R.id.button).performClick();
		runUntilStep(activity, EditorLauncher.CropStep.class);
		return activity;
	}

	/**
	 * The photo opened as a new landscape, on its choice screen.
	 */
	private static SkyEraserActivity openPhoto(String name, int width) throws Exception {
		File photoFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap photo = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(150, 190, 240));
		Paint land = new Paint();
		land.setColor(Color.rgb(40, 90, 30));
		new Canvas(photo).drawRect(0, 30, width, 40, land);
		photo.copyPixelsToBuffer(ByteBuffer.allocate(photo.getByteCount()));
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		YoServer.geti().setServerUrl("http://127.0.0.1:" + StandInServer.start(0));
		SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, new Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photoFile))).setup().get();
		runClockUntil(15000, "timed out", () -> activity.findViewById(yo.app.R.id.next) != null);
		return activity;
	}

	/**
	 * Skip on the choice screen, then OK on Horizon Level: the file saved.
	 */
	private static File skipAndSave(String name) throws Exception {
		SkyEraserActivity activity = openPhoto(name, 60);
		activity.findViewById(yo.app.R.id.link).performClick();
		runUntilStep(activity, EditorLauncher.HorizonStep.class);
		activity.findViewById(yo.app.R.id.button).performClick();
		runClockUntil(15000, "timed out", activity::isFinishing);
		return new File(shadowOf(activity).getResultIntent().getData().getPath());
	}

	private static skyeraser.SkyEraserView findSkyView(View view) {
		if (view instanceof skyeraser.SkyEraserView) {
			return (skyeraser.SkyEraserView) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			skyeraser.SkyEraserView found = findSkyView(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Runs until the step shows its controls (the splash over the GL sky hidden); gives the title.
	 */
	private static String runUntilStep(SkyEraserActivity activity, Class<?> step) throws InterruptedException {
		runClockUntil(15000, "timed out", () -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
			return step.isInstance(f) && f.getView().findViewById(yo.app.R.id.splash).getVisibility() != View.VISIBLE;
		});
		return activity.getTitle().toString();
	}
}
