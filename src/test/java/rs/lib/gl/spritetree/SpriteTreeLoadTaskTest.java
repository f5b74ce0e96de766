/*
 * Loads a sprite atlas from the app assets into a sprite tree and checks its texture, its named
 * nodes and its disposal. It then checks that a missing atlas ends the task with an error and no
 * tree.
 */
package rs.lib.gl.spritetree;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.cache.BitmapManager;
import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.TestRenderer;
import rs.lib.task.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpriteTreeLoadTaskTest {

	@Test
	public void loadsAtlasFromAssetsIntoATree() throws Exception {
		TestRenderer renderer = new TestRenderer();
		BitmapManager.init(RuntimeEnvironment.getApplication());
		SpriteTreeLoadTask task = new SpriteTreeLoadTask(renderer, "landscape_share");
		task.start();
		waitFor(task);
		assertTrue(task.isSuccess());

		SpriteTree tree = task.getSpriteTree();
		assertEquals(128, tree.getTexture().getWidth());
		// createDisplayObject builds a node for a known name; here it is a container whose
		// children can be found by name.
		DisplayObjectContainer night = (DisplayObjectContainer) tree.createDisplayObject("PumpkinNight");
		assertEquals("PumpkinNight", night.name);
		ClipRect bounds = ((Image) night.getChildByName("innerGlow")).getTexture().getBounds();
		assertEquals(0, bounds.x, 0);
		assertEquals(16, bounds.width, 0);
		// An unknown name gives null.
		assertNull(tree.createDisplayObject("Missing"));
		DisplayObjectContainer root = tree.getRoot();
		// The root holds three children.
		assertEquals(3, root.children.size());
		DisplayObject day = tree.getDisplayObject("PumpkinDay");
		assertTrue(day instanceof Image);

		task.dispose();
		// Disposing the task also disposes the tree it built.
		assertTrue(tree.isDisposed());
	}

	@Test
	public void missingAtlasEndsWithError() throws Exception {
		TestRenderer renderer = new TestRenderer();
		BitmapManager.init(RuntimeEnvironment.getApplication());
		SpriteTreeLoadTask task = new SpriteTreeLoadTask(renderer, "no_such_atlas");
		task.start();
		waitFor(task);
		assertTrue(task.isFinished());
		assertNotNull(task.getError());
		// A failed load leaves no tree behind.
		assertNull(task.getSpriteTree());
	}

	private static void waitFor(Task task) throws InterruptedException {
		// Waits at most 400 rounds of 5 ms, about 2 s, and idles the main looper each time. On
		// timeout, the asserts that follow fail instead.
		for (int i = 0; i < 400 && !task.isFinished(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
