package yo.skyeraser.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.lib.utils.IoUtils;
import yo.skyeraser.core.stream.InputStreamSource;
import yo.skyeraser.core.stream.StreamOpener;

/**
 * One named entry of a landscape zip that can only be read as a stream (a content URI): each
 * openStream reads the zip again up to the entry.
 */
public class ContentEntry implements InputStreamSource {
	private final Context myContext;
	private final Uri myUri;
	private final String myName;

	public ContentEntry(Context context, Uri uri, String name) {
		myContext = context;
		myUri = uri;
		myName = name;
	}

	@Override
	public InputStream openStream() throws IOException {
		ZipInputStream in = new ZipInputStream(StreamOpener.openInputStream(myContext, myUri));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().equals(myName)) {
					return in;
				}
			}
		} catch (IOException e) {
			IoUtils.closeSilently(in);
			throw e;
		}
		IoUtils.closeSilently(in);
		throw new FileNotFoundException(myName + " not found in " + myUri);
	}
}
