package yo.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;

import stubs.server.StandInServer;
import yo.app.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.ui.navigation.EditorLauncher;

import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The organizer shows a landscape of the user's own edited in the sky eraser with its new
 * thumbnail (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLandscapeThumbnailTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void anEditedLandscapeShowsItsNewThumbnail() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// the native graphics' JNI class references set up on the main thread first (SkyEraserActivityTest)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		LandscapeOrganizerTest.writeLandscape(LandscapeFiles.DIR_MY, "Lake", true);
		MainFragment fragment = RunApp.start();
		ShadowActivity main = shadowOf(fragment.getActivity());
		fragment.openLandscapeOrganizer(null);
		runClockUntil(30000, "the thumbnail", () -> thumbnail(fragment) != null);
		int before = thumbnail(fragment).getPixel(10, 10);

		// Edit: the whole sky erased, on through Horizon Level, Pan and Crop and Preview, whose back saves
		PhotoLandscapeOrganizerTest.tap(fragment, "Edit");
		SkyEraserActivity editor = PhotoLandscapeOrganizerTest.openEraser(main, SkyEraserActivity.ACTION_EDIT_LANDSCAPE);
		runClockUntil(15000, "the eraser", () -> editor.getEraserView() != null);
		for (int y = 0; y < 40; y += 4) {
			editor.getEraserView().eraseAt(0, y, 59, y);
		}
		editor.findViewById(R.id.next).performClick();
		for (Class<?> step : new Class<?>[]{EditorLauncher.HorizonStep.class, EditorLauncher.CropStep.class, EditorLauncher.PreviewStep.class}) {
			runClockUntil(15000, step.getSimpleName(), () -> step.isInstance(editor.getSupportFragmentManager().findFragmentById(android.R.id.content))
					&& editor.findViewById(R.id.splash).getVisibility() != View.VISIBLE);
			if (step != EditorLauncher.PreviewStep.class) {
				editor.findViewById(R.id.button).performClick();
			}
		}
		editor.onBackPressed();
		runClockUntil(15000, "saved", editor::isFinishing);
		main.receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		// opened again, the organizer shows the landscape's thumbnail made anew
		runClockUntil(10000, "the organizer removed", () -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) == null);
		fragment.openLandscapeOrganizer(null);
		runClockUntil(30000, "the new thumbnail", () -> thumbnail(fragment) != null && thumbnail(fragment).getPixel(10, 10) != before);
	}

	/**
	 * The picture the organizer's landscape row shows (the one landscape with a thumbnail made from its file).
	 */
	private static Bitmap thumbnail(MainFragment fragment) {
		View row = PhotoLandscapeOrganizerTest.find(fragment.getView().findViewById(R.id.landscape_organizer_container), "Lake");
		if (row == null) {
			return null;
		}
		ViewGroup line = (ViewGroup) row.getParent();
		ImageView image = (ImageView) line.getChildAt(0);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}
}
