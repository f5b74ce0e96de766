/*
 * Classifies a content uri. An image mime type is taken as a photo without reading anything;
 * otherwise the first four bytes are checked for JPEG or PNG. A zip signature leads to a second
 * read that scans the entries for the landscape manifest.
 */
package yo.host.ui.landscape.content;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Tells what a content URI holds: a landscape (a zip with the landscape manifest) or a photo
 * (an image type, or a JPEG/PNG signature). Null when the content can not be read.
 */
public class ContentInfoReader {
	public static class Info {
		public boolean isLandscape;
		public boolean isPhoto;
		public String name;
		public String mimeType;
	}

	public static Info read(FragmentActivity activity, Uri uri) {
		Info info = new Info();
		info.mimeType = activity.getContentResolver().getType(uri);
		// The display name is optional, and a failing query leaves it null.
		try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				info.name = c.getString(0);
			}
		} catch (RuntimeException e) {
			info.name = null;
		}
		if (info.mimeType != null && info.mimeType.startsWith("image/")) {
			info.isPhoto = true;
			return info;
		}
		byte[] head = new byte[4];
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			// A stream that can't be opened, or that yields fewer than four bytes in one read,
			// gives null.
			if (in == null || in.read(head) < 4) {
				return null;
			}
		} catch (IOException | SecurityException e) {
			return null;
		}
		boolean jpeg = (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8;
		boolean png = (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
		if (jpeg || png) {
			info.isPhoto = true;
			return info;
		}
		// Zip archives begin with PK; the stream is opened again from the start for the entry
		// scan.
		if (head[0] == 'P' && head[1] == 'K') {
			info.isLandscape = hasManifest(activity, uri);
		}
		return info;
	}

	/**
	 * Any read error counts as no manifest.
	 */
	private static boolean hasManifest(FragmentActivity activity, Uri uri) {
		try (InputStream in = activity.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
					return true;
				}
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
		return false;
	}
}
