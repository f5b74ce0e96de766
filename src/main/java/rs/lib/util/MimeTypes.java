package rs.lib.util;

import java.util.Locale;

import android.net.Uri;

public class MimeTypes {
	private static final String[] IMAGE_EXTENSIONS = new String[] { "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" };

	/**
	 * True for an image/... mime type.
	 */
	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
	}

	/**
	 * Judged by the extension of the uri's last path segment.
	 */
	public static boolean isImageUri(Uri uri) {
		if (uri == null) return false;
		String name = uri.getLastPathSegment();
		if (name == null) return false;
		int i = name.lastIndexOf('.');
		if (i == -1) return false;
		String ext = name.substring(i + 1).toLowerCase(Locale.US);
		for (String e : IMAGE_EXTENSIONS) {
			if (e.equals(ext)) return true;
		}
		return false;
	}
}
