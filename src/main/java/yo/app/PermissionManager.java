package yo.app;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rs.lib.android.device.DeviceInfo;

/**
 * Asks for runtime permissions on behalf of a fragment and hands each result to the callback of
 * its request code. Permissions already granted are answered at once.
 */
public class PermissionManager {
	private Fragment myFragment;
	private final Map<Integer, PermissionCallback> myCallbacks = new HashMap<>();

	public PermissionManager(Fragment fragment) {
		myFragment = fragment;
	}

	public Fragment getFragment() {
		return myFragment;
	}

	public void dispose() {
		myCallbacks.clear();
		myFragment = null;
	}

	public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
		int[] results = new int[permissions.length];
		boolean allGranted = true;
		for (int i = 0; i < permissions.length; i++) {
			results[i] = ContextCompat.checkSelfPermission(myFragment.requireContext(), permissions[i]);
			allGranted &= results[i] == PackageManager.PERMISSION_GRANTED;
		}
		if (allGranted) {
			callback.onResult(results);
			return;
		}
		myCallbacks.put(requestCode, callback);
		myFragment.requestPermissions(permissions, requestCode);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// empty arrays: the request was interrupted, nothing was answered
		if (permissions.length != 0 && myFragment != null) {
			DeviceInfo.setPermissionsAsked(myFragment.requireContext(), permissions);
		}
		PermissionCallback callback = myCallbacks.remove(requestCode);
		if (callback != null) {
			callback.onResult(grantResults);
		}
	}
}
