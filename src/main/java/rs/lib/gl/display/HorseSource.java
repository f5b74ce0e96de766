package rs.lib.gl.display;

import rs.lib.gl.spritetree.Atlas;

/**
 * The art of one animal kind, taken from its atlas; the atlas stays with its load task.
 */
public class HorseSource {
	private Atlas myAtlas;

	public interface Callback {
		void onReady(HorseSource source);
	}

	public HorseSource(Atlas atlas) {
		myAtlas = atlas;
	}

	public Atlas getAtlas() {
		return myAtlas;
	}

	public void dispose() {
		myAtlas = null;
	}

	public boolean isDisposed() {
		return myAtlas == null;
	}
}
