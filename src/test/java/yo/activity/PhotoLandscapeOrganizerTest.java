package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipFile;

import stubs.server.StandInServer;
import yo.app.R;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.navigation.EditorLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * Photo landscapes from the organizer: its gallery and camera buttons open the sky eraser on the
 * picture, and a landscape of the user's own is edited there (its own JVM: one main screen a
 * process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLandscapeOrganizerTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void galleryAndCameraMakeALandscapeAndEditKeepsItsId() throws Exception {
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// the native graphics' JNI class references set up on the main thread first (SkyEraserActivityTest)
		photo.copyPixelsToBuffer(ByteBuffer.allocate(photo.getByteCount()));
		MainFragment fragment = RunApp.start();
		File hill = new File(fragment.getActivity().getCacheDir(), "hill.png");
		try (FileOutputStream out = new FileOutputStream(hill)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowActivity main = shadowOf(fragment.getActivity());
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;

		// the photo guide's Add: the organizer with its gallery button; the picked picture goes to the sky eraser
		Bundle args = new Bundle();
		args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		fragment.openLandscapeOrganizer(args);
		tap(fragment, "Gallery");
		Intent picker = main.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		main.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(hill)));
		// Skip, then the horizon level's button saves the landscape, which the stage then shows
		SkyEraserActivity eraser = openEraser(main, SkyEraserActivity.ACTION_OPEN_NEW_PHOTO);
		runClockUntil(15000, "the choice screen", () -> eraser.findViewById(R.id.link) != null);
		eraser.findViewById(R.id.link).performClick();
		Intent saved = save(main, eraser, EditorLauncher.HorizonStep.class);
		String id = saved.getDataString();
		assertTrue(id, id.endsWith("/my/hill.yla"));
		runClockUntil(30000, "the stage shows the new landscape", () -> id.equals(stage.getLandscape().info.getId()));

		// the camera writes its photo where the organizer asks; the sky eraser opens on it
		runClockUntil(10000, "the organizer removed", () -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) == null);
		fragment.openLandscapeOrganizer(args);
		tap(fragment, "Camera");
		Intent camera = main.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = fragment.getActivity().getContentResolver().openOutputStream(output)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		main.receiveResult(camera, Activity.RESULT_OK, null);
		SkyEraserActivity cameraEraser = openEraser(main, SkyEraserActivity.ACTION_OPEN_NEW_PHOTO);
		assertEquals(output, cameraEraser.getIntent().getData());
		assertEquals(60, cameraEraser.getPhotoData().photo.getWidth());
		cameraEraser.onBackPressed();
		main.receiveResult(cameraEraser.getIntent(), shadowOf(cameraEraser).getResultCode(), null);

		// "My landscapes" asks for the storage permission; granted, it lists that landscape with its Edit
		tap(fragment, "Allow");
		ShadowActivity.PermissionsRequest request = main.getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		fragment.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Edit on that landscape: the eraser on it, then the horizon level saves it under its id, loaded anew
		tap(fragment, "Edit");
		SkyEraserActivity editor = openEraser(main, SkyEraserActivity.ACTION_EDIT_LANDSCAPE);
		assertEquals(id, editor.getIntent().getDataString());
		runClockUntil(15000, "the eraser", () -> editor.getEraserView() != null);
		editor.findViewById(R.id.next).performClick();
		Landscape before = stage.getLandscape();
		assertEquals(id, save(main, editor, EditorLauncher.HorizonStep.class).getDataString());
		runClockUntil(30000, "the edited landscape reloaded", () -> stage.getLandscape() != before && id.equals(stage.getLandscape().info.getId()));
		try (ZipFile zip = new ZipFile(Uri.parse(id).getPath())) {
			assertTrue(new String(zip.getInputStream(zip.getEntry("landscape.ywlj")).readAllBytes(), "UTF-8").contains("\"wantSky\":true"));
		}
	}

	/**
	 * The sky eraser the organizer started, as the system opens it.
	 */
	static SkyEraserActivity openEraser(ShadowActivity main, String action) {
		Intent intent = main.getNextStartedActivityForResult().intent;
		assertEquals(action, intent.getAction());
		return Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
	}

	/**
	 * The shown step's button saves (an opaque photo); the result goes back to the organizer.
	 */
	private static Intent save(ShadowActivity main, SkyEraserActivity eraser, Class<?> step) {
		runClockUntil(15000, "the step", () -> step.isInstance(eraser.getSupportFragmentManager().findFragmentById(android.R.id.content))
				&& eraser.findViewById(R.id.splash).getVisibility() != View.VISIBLE);
		eraser.findViewById(R.id.button).performClick();
		runClockUntil(15000, "saved", eraser::isFinishing);
		Intent result = shadowOf(eraser).getResultIntent();
		assertNotNull(result);
		main.receiveResult(eraser.getIntent(), shadowOf(eraser).getResultCode(), result);
		return result;
	}

	static void tap(MainFragment fragment, String text) {
		View list = fragment.getView().findViewById(R.id.landscape_organizer_container);
		runClockUntil(30000, text, () -> find(list, text) != null);
		find(list, text).performClick();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
