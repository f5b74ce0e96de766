package rs.lib.display;

import rs.lib.AppException;

/**
 * A running or finished load of one texture.
 */
public interface TextureTask {
	BaseTexture getTexture();

	AppException getError();
}
