package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photoFile));
		ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
		SkyEraserActivity activity = controller.get();
		// "Erase the sky" on the choice screen opens the eraser
		activity.findViewById(yo.app.R.id.next).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertFalse(activity.getPhotoData().hasTransparency());
		activity.getEraserView().eraseAt(0, 5, 59, 5);
		assertTrue(activity.getPhotoData().hasTransparency());

		activity.save();
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("param_landscape_updated", false));
		File saved = new File(result.getData().getPath());
		assertEquals("hill.yla", saved.getName());
		try (ZipFile zip = new ZipFile(saved)) {
			assertNotNull(zip.getEntry("mask.png"));
			assertNotNull(zip.getEntry("landscape.ywlj"));
			assertEquals(ZipEntry.STORED, zip.getEntry("photo.jpg").getMethod());
		}
	}
}
