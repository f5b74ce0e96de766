/*
 * Gives one zip entry as a source that can be opened again, using a ZipFile that the caller keeps
 * open.
 */
package yo.skyeraser.core.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One entry of a zip file.
 */
public class ZipEntryInputStreamSource implements InputStreamSource {
	private final ZipEntry myEntry;
	private final ZipFile myZipFile;

	public ZipEntryInputStreamSource(ZipEntry entry, ZipFile zipFile) {
		myEntry = entry;
		myZipFile = zipFile;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call gives a new stream from the shared ZipFile; closing the ZipFile ends them all.
		return myZipFile.getInputStream(myEntry);
	}
}
