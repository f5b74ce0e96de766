/*
 * A Task tied to one BaseTexture; subclasses of LoadTaskBuilder create them for the TextureManager
 * reload task.
 */
package rs.lib.display;

import rs.lib.task.Task;

public class TextureLoadTask extends Task implements TextureTask {
	
	public final BaseTexture myBaseTexture;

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
