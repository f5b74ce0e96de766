/*
 * Gives a single way to read a URI: a plain path or file URI is read straight from disk, and any
 * other scheme goes through the content resolver.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens file and content URIs alike.
 */
public class StreamOpener {
	private final Context myContext;

	public StreamOpener(Context context) {
		myContext = context;
	}

	public InputStream openInputStream(Uri uri) throws IOException {
		return openInputStream(myContext, uri);
	}

	public static InputStream openInputStream(Context context, Uri uri) throws IOException {
		// A URI with no scheme is taken as a bare file path.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return new FileInputStream(new File(uri.getPath()));
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		// A null result becomes an exception, so callers get either a stream or an IOException.
		if (in == null) {
			throw new IOException("Can not open " + uri);
		}
		return in;
	}
}
