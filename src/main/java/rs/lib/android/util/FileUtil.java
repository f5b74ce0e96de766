package rs.lib.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/**
	 * Whether the content at uri can be opened for reading now (it exists and the permission is
	 * there).
	 */
	public static boolean isReadable(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return in != null;
		}
		catch (IOException | SecurityException e) {
			return false;
		}
	}
}
