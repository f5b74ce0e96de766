package yo.host.ui.landscape.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the app may do with a content URI it was given: read it, write it.
 */
public class LandscapeUris {
	public static class ResolvedUri {
		public Uri uri;
		public boolean readable;
		public boolean writable;
	}

	/**
	 * Null when the URI can not be read at all.
	 */
	public static ResolvedUri resolve(Context context, Uri uri) {
		ResolvedUri r = new ResolvedUri();
		r.uri = uri;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			r.readable = in != null;
		} catch (IOException | SecurityException e) {
			r.readable = false;
		}
		if (!r.readable) {
			return null;
		}
		int pid = Process.myPid();
		int uid = Binder.getCallingUid();
		r.writable = context.checkUriPermission(uri, pid, uid, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
		return r;
	}
}
