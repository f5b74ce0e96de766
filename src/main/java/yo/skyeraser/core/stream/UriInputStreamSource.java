/*
 * Reads a URI through the content resolver and opens a new stream on each call, so the content can
 * be read more than once.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a file or content URI.
 */
public class UriInputStreamSource implements InputStreamSource {
	private final Context myContext;
	private final Uri myUri;

	public UriInputStreamSource(Context context, Uri uri) {
		myContext = context;
		myUri = uri;
	}

	@Override
	public InputStream openStream() throws IOException {
		InputStream in = myContext.getContentResolver().openInputStream(myUri);
		// The resolver can return null; that case becomes an IOException.
		if (in == null) {
			throw new IOException("Can not open " + myUri);
		}
		return in;
	}
}
