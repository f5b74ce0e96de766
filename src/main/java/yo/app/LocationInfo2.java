package yo.app;

/**
 * Goes with a request for location permissions from the location list; told the grant results,
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for each permission asked.
 */
public abstract class LocationInfo2 {
	public abstract void onPermissionResult(int[] grantResults);
}
