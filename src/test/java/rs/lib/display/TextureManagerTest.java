/*
 * Walks the texture manager through a GL context loss. One texture drawn from a bitmap and one
 * loaded from an asset are bound by a frame, and then the surface is created again. The test
 * checks that every GL name is reset and only the asset-backed texture gets a reload. It also
 * checks that this texture binds again once its reload task ends.
 */
package rs.lib.display;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.cache.BitmapManager;
import rs.lib.task.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {

	@Test
	public void contextLossUnbindsEveryTextureAndReloadsTheLoadableOnes() throws Exception {
		TestRenderer renderer = new TestRenderer();
		BitmapManager.init(RuntimeEnvironment.getApplication());
		Stage stage = TestRenderer.createStage(renderer);
		TextureManager tm = renderer.getTextureManager();

		BaseTexture drawn = renderer.createTexture();
		drawn.selectBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
		// A texture stays in the unbound list until a frame uploads it.
		assertTrue(tm.getUnboundTextures().contains(drawn));
		assertEquals(8, drawn.getWidth());

		SimpleTextureLoadTask load = new SimpleTextureLoadTask(renderer, "star.png");
		load.start();
		waitFor(load);
		assertTrue(load.isSuccess());
		BaseTexture loaded = load.getTexture();
		// Both the bitmap texture and the loaded texture are registered.
		assertEquals(2, tm.getTextures().size());

		stage.addChild(new Image(new TextureRegion(drawn, null)));
		stage.addChild(new Image(new TextureRegion(loaded, null)));
		renderer.frame();
		assertNotEquals(-1, drawn.glTextureName);
		assertNotEquals(-1, loaded.glTextureName);
		assertTrue(tm.getUnboundTextures().isEmpty());
		// There is one draw for each image on the stage.
		assertEquals(2, stage.getGlRenderer().getLastFrameDrawCount());

		// the context is lost: the surface is created again
		int[] reloads = {0};
		tm.onReload.add(e -> reloads[0]++);
		renderer.onSurfaceCreated(null, null);
		assertEquals(1, reloads[0]);
		assertEquals(-1, drawn.glTextureName);
		assertEquals(-1, loaded.glTextureName);
		assertEquals(2, tm.getUnboundTextures().size());
		// With no texture left on the GPU, the tracked memory drops to zero.
		assertEquals(0, tm.usedMemoryMb, 0);
		// only the texture with a source gets a reload task
		assertNotNull(tm.getReloadTask());
		assertEquals(1, tm.getReloadTask().getChildren().size());

		drawn.dispose();
		assertFalse(tm.isRegistered(drawn));
		// Disposing the texture unregisters it and takes it out of the unbound list, which leaves
		// only the loaded texture.
		assertEquals(1, tm.getUnboundTextures().size());
		// the uploaded pixels were dropped, so the texture binds once its reload has read them again
		renderer.frame();
		assertEquals(-1, loaded.glTextureName);
		waitFor(tm.getReloadTask());
		renderer.frame();
		assertNotEquals(-1, loaded.glTextureName);
		assertTrue(tm.getUnboundTextures().isEmpty());
	}

	static void waitFor(Task task) throws InterruptedException {
		// Waits at most 400 rounds of 5 ms, about 2 s, and idles the main looper each round so
		// posted callbacks run. It does not fail on timeout; the asserts after it do.
		for (int i = 0; i < 400 && !task.isFinished(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
