package yo.app;

/**
 * Receives the grant results of a permission request, PackageManager.PERMISSION_GRANTED or
 * PERMISSION_DENIED for each permission asked.
 */
public abstract class PermissionCallback {
	public abstract void onResult(int[] grantResults);

	public static boolean isGranted(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
