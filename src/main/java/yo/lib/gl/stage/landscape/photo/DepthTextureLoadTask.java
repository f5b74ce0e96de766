/*
 * Decodes one image file of a landscape, opened through LandscapeFiles, into the task's base
 * texture. If that texture was disposed before the task starts, the task finishes without loading.
 * Any failure, including data that does not decode, ends the task through errorFinish with the
 * file name. Builder keeps the arguments so a texture loader can create a fresh task with them.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import rs.lib.AppException;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureLoadTask;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Loads a grey map of a photo landscape (depth or parallax) into a texture.
 */
public class DepthTextureLoadTask extends TextureLoadTask {
	private final LandscapeInfo myInfo;
	private final String myFileName;

	public DepthTextureLoadTask(BaseTexture texture, LandscapeInfo info, String fileName) {
		super(texture);
		myInfo = info;
		myFileName = fileName;
		setName("DepthTextureLoadTask, file=" + fileName);
	}

	@Override
	protected void doStart() {
		if (myBaseTexture.isDisposed()) {
			done();
			return;
		}
		try {
			InputStream in = LandscapeFiles.open(myInfo, myFileName);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
			// decodeStream returns null for unreadable data instead of throwing, so this turns it
			// into an error for errorFinish.
			if (bitmap == null) throw new IllegalStateException("not an image: " + myFileName);
			myBaseTexture.selectBitmap(bitmap);
		} catch (Exception e) {
			errorFinish(new AppException("error", e, "map load failed, file=" + myFileName));
			// The return keeps done() from running after errorFinish.
			return;
		}
		done();
	}

	public static class Builder extends TextureLoadTask.LoadTaskBuilder {
		private final BaseTexture myTexture;
		private final LandscapeInfo myInfo;
		private final String myFileName;

		public Builder(BaseTexture texture, LandscapeInfo info, String fileName) {
			myTexture = texture;
			myInfo = info;
			myFileName = fileName;
		}

		@Override
		public TextureLoadTask create() {
			return new DepthTextureLoadTask(myTexture, myInfo, myFileName);
		}
	}
}
