package rs.lib.display;

import rs.lib.task.Task2;

public class TextureLoadTask extends Task2 implements TextureTask {
	
	public final BaseTexture myBaseTexture;

	/**
	 * Creates a new task each time a texture must be reloaded.
	 */
	public static abstract class LoadTaskBuilder {
		public abstract TextureLoadTask create();
	}

	protected TextureLoadTask(BaseTexture baseTexture) {
		myBaseTexture = baseTexture;
	}
	
	public BaseTexture getTexture() {
		return myBaseTexture;
	}
}
