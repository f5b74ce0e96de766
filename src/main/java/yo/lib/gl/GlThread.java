package yo.lib.gl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.TextureAtlas;

/**
 * Shared GL resources of one GL thread: the UI atlas (and its icons as images) and the sprite
 * trees the screens draw from.
 * There is one instance per GL thread; get() answers the one of the calling thread, or the last
 * one created when the caller is on no GL thread.
 */
public class GlThread {
	private static final Map<Thread, GlThread> ourInstances = new ConcurrentHashMap<>();
	private static volatile GlThread ourLast;

	public final Thread thread;
	public TextureAtlas atlas;
	public UiTextures textures;
	public SpriteTree spriteTree;
	public SpriteTree uiSpriteTree;

	protected GlThread(Thread thread) {
		this.thread = thread;
		ourInstances.put(thread, this);
		ourLast = this;
	}

	public static GlThread get() {
		GlThread instance = ourInstances.get(Thread.currentThread());
		return instance != null ? instance : ourLast;
	}

	public static GlThread getInstance() {
		return get();
	}

	public static GlThread geti() {
		return get();
	}

	/**
	 * The UI atlas, under each name the screens read it by.
	 */
	public void setUiSpriteTree(SpriteTree tree) {
		uiSpriteTree = tree;
		spriteTree = tree;
		atlas = new TextureAtlas(tree);
		textures = new UiTextures(atlas);
	}

	public void dispose() {
		ourInstances.remove(thread);
		if (ourLast == this) ourLast = null;
		atlas = null;
		textures = null;
		spriteTree = null;
		uiSpriteTree = null;
	}
}
