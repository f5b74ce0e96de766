/*
 * Checks two image steps of the sky eraser under Robolectric's native graphics: a thumbnail made
 * from a landscape archive, and the automatic finding of the horizon and the sky mask in a photo.
 * The first test builds a zip with a manifest, an EXIF-rotated JPEG and a blank mask, and loads
 * its info. It then asks the generator for a 30 by 10 thumbnail and checks that the colours sit
 * where the rotation puts them. The second test draws a sky over a hill, then checks the horizon
 * row and the mask's alpha.
 */
package yo.skyeraser.thumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.imaging.BitmapLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.loader.HorizonLevelLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailGeneratorTest {

	/**
	 * Red above blue, as stored; the EXIF says "turn 90 degrees clockwise".
	 */
	private static byte[] rotatedPhoto(File dir) throws Exception {
		// Stored as 40 wide by 20 tall. Turned 90 degrees clockwise it becomes 20 wide by 40 tall,
		// with the red half on the right and the blue half on the left.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 40, 10, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(0, 10, 40, 20, paint);
		File jpg = new File(dir, "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The orientation tag is added to the JPEG after it is saved. saveAttributes rewrites that
		// file, so its bytes are read only afterwards.
		ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return Files.readAllBytes(jpg.toPath());
	}

	@Test
	public void thumbnailOfALandscapeFileIsTurnedAsTheExifSays() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ByteArrayOutputStream mask = new ByteArrayOutputStream();
		// A fresh ARGB_8888 bitmap is all zero, so this mask is fully transparent; it is
		// compressed in memory to become the archive's mask entry.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, mask);
		File landscape = new File(dir, "turned.yla");
		// try-with-resources closes the zip, which finishes it before the loader below opens the
		// file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(landscape))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write("{\"version\":2,\"name\":\"turned\"}".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			zip.write(rotatedPhoto(dir));
			zip.putNextEntry(new ZipEntry("mask.png"));
			zip.write(mask.toByteArray());
		}
		LandscapeInfo info = new LandscapeInfoLoader().loadFromFile("file://" + landscape.getAbsolutePath());

		// The generator writes under the landscape cache root; 30 and 10 are the thumbnail's width
		// and height, as the asserts below check.
		File thumb = new ThumbnailGenerator(new LandscapeFiles(RuntimeEnvironment.getApplication()).getCacheRoot())
			.createThumbnail(Uri.parse("file://" + landscape.getAbsolutePath()), info, 30, 10);

		// The thumbnail's file name ends with the archive's file name followed by the thumbnail
		// suffix.
		assertTrue(thumb.getName().endsWith("turned.yla" + LandscapeInfo.THUMBNAIL_FILE_SUFFIX));
		Bitmap result;
		try (FileInputStream in = new FileInputStream(thumb)) {
			result = BitmapFactory.decodeStream(in);
		}
		assertEquals(30, result.getWidth());
		assertEquals(10, result.getHeight());
		// turned clockwise, the red top is on the right
		for (int y : new int[]{1, 8}) {
			// At rows 1 and 8, column 2 near the left edge must be blue and column 27 near the
			// right edge must be red. That only holds if the EXIF turn was applied. The loose
			// colour limits allow for JPEG blur.
			assertTrue(Color.blue(result.getPixel(2, y)) > 200 && Color.red(result.getPixel(2, y)) < 60);
			assertTrue(Color.red(result.getPixel(27, y)) > 200 && Color.blue(result.getPixel(27, y)) < 60);
		}
	}

	@Test
	public void skyAndHorizonAreFoundInAPhoto() {
		// bright sky over a dark hill whose top is at row 30
		Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(120, 170, 230));
		new Canvas(photo).drawRect(0, 30, 50, 50, paint(Color.rgb(40, 70, 30)));
		// The last argument lets the found row be 29, 30 or 31.
		assertEquals(30, HorizonLevelLoader.findHorizonRow(photo), 1);

		Bitmap mask = new BitmapLoader(RuntimeEnvironment.getApplication()).process(photo);
		// opaque where the sky is erased, clear over the hill
		assertEquals(255, Color.alpha(mask.getPixel(25, 5)));
		assertEquals(0, Color.alpha(mask.getPixel(25, 40)));
	}

	private static Paint paint(int color) {
		Paint p = new Paint();
		p.setColor(color);
		return p;
	}
}
