package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.RsSystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Opens a file of a photo landscape: from its folder, or from the zip (a .yla file or the
 * document of a document landscape).
 */
public class LandscapeFiles {

	static InputStream open(LandscapeInfo info, String fileName) throws IOException {
		if (info.isContentUri()) {
			InputStream in = RsSystemContext.getInstance().getContext().getContentResolver().openInputStream(Uri.parse(info.getId()));
			if (in == null) throw new FileNotFoundException(info.getId());
			return openEntry(in, fileName, info.getId());
		}
		return open(info.getLocalPath(), fileName);
	}

	/**
	 * A file of the landscape at the local path: a folder or a .yla zip.
	 */
	public static InputStream open(String localPath, String fileName) throws IOException {
		File file = new File(localPath);
		if (file.isFile()) return openEntry(new FileInputStream(file), fileName, localPath);
		return new FileInputStream(new File(file, fileName));
	}

	private static InputStream openEntry(InputStream in, String fileName, String source) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (fileName.equals(entry.getName())) return zip;
		}
		zip.close();
		throw new FileNotFoundException(fileName + " in " + source);
	}

	static String prefixed(String viewId, String fileName) {
		return viewId == null ? fileName : viewId + "_" + fileName;
	}
}
