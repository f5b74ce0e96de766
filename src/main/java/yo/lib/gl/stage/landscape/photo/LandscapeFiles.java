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
 * Opens a file of a photo landscape: from its folder, or from the zip of a document landscape.
 */
class LandscapeFiles {

	static InputStream open(LandscapeInfo info, String fileName) throws IOException {
		if (info.isContentUri()) {
			InputStream in = RsSystemContext.getInstance().getContext().getContentResolver().openInputStream(Uri.parse(info.getId()));
			if (in == null) throw new FileNotFoundException(info.getId());
			ZipInputStream zip = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (fileName.equals(entry.getName())) return zip;
			}
			zip.close();
			throw new FileNotFoundException(fileName + " in " + info.getId());
		}
		return new FileInputStream(new File(info.getLocalPath(), fileName));
	}

	static String prefixed(String viewId, String fileName) {
		return viewId == null ? fileName : viewId + "_" + fileName;
	}
}
