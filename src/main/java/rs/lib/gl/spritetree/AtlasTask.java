package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;

/**
 * An atlas load that can be asked for its atlas when finished; sizeClass picks the art size
 * (-1 for the default set) and priority orders it among other loads.
 */
public class AtlasTask extends SpriteTreeLoadTask {
	public int sizeClass = -1;
	public int priority = 0;
	private Atlas myAtlas;

	public interface Callback {
		void onReady(Atlas atlas);
	}

	public AtlasTask(Renderer renderer, String path) {
		super(renderer, path);
		setName("AtlasTask, path=" + path);
	}

	public Atlas getAtlas() {
		if (myAtlas == null && getSpriteTree() != null) {
			myAtlas = new Atlas(getSpriteTree());
		}
		return myAtlas;
	}

	/**
	 * Calls back with the atlas, or null when the load failed or has not finished.
	 */
	public void requestAtlas(Callback callback) {
		callback.onReady(isFinished() && isSuccess() ? getAtlas() : null);
	}
}
