package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.thread.MainThreadController;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveLandscapeTaskTest {

	@Test
	public void photoAndErasedMaskAreSavedAsLandscapeFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new MainThreadController(new Handler(Looper.getMainLooper()));
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		File photoFile = new File(context.getCacheDir(), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Bitmap mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.WHITE);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 10; y++) {
				mask.setPixel(x, y, Color.TRANSPARENT);
			}
		}

		LandscapeInfo info = new LandscapeInfo(null);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setName("beach");
		info.setManifest(manifest);
		PhotoData data = new PhotoData(info, Uri.fromFile(photoFile), true);
		data.setPhoto(photo, 1);
		data.mask = mask;
		assertTrue(data.hasTransparency());

		String path = new SaveLandscapeTask(context, data, null).doInBackground();
		assertNotNull(path);
		assertEquals(new File(new LandscapeFiles(context).getPath(LandscapeFiles.DIR_MY), "beach.yla").getAbsolutePath(), path);
		try (ZipFile zip = new ZipFile(path)) {
			assertNotNull(zip.getEntry("landscape.ywlj"));
			ZipEntry photoEntry = zip.getEntry("photo.jpg");
			assertEquals(ZipEntry.STORED, photoEntry.getMethod());
			assertEquals(photoFile.length(), photoEntry.getSize());
			assertNotNull(zip.getEntry("mask.png"));
		}
		assertEquals(500, manifest.getDefaultView().getHorizonLevel());
	}
}
