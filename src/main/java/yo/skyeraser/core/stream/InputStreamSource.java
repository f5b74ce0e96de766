package yo.skyeraser.core.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that can be read from the start again: each call opens a new stream.
 */
public interface InputStreamSource {
	InputStream openStream() throws IOException;
}
