/*
 * Runs one permission request. start() finishes with true at once when every permission is held;
 * otherwise it shows a dialog whose positive button hands the request to the PermissionManager.
 * The button answers, the permission callback and cancel() all end in finish(). finish() records
 * the result and dispatches onFinish the first time only, so any later call changes nothing.
 * Subclasses replace the negative button through addNegativeButton.
 */
package yo.host;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import yo.app.PermissionCallback;
import yo.app.PermissionManager;

/**
 * Asks for the location permission the background parts (wallpaper, widgets) need: a dialog
 * says why, then the system asks. onFinish is dispatched once, when the user has answered or the
 * wizard is cancelled; isGranted() tells the result.
 */
public class LocationPermissionWizard {
	public Signal<Event> onFinish = new Signal<>();

	protected final PermissionManager myPermissionManager;
	protected final int myRequestCode;
	/**
	 * Read only by start(); when null, the dialog shows no message, so set it before start().
	 */
	protected String myMessage;
	private AlertDialog myDialog;
	private boolean myIsGranted = false;
	private boolean myIsFinished = false;

	public LocationPermissionWizard(PermissionManager permissionManager, int requestCode) {
		myPermissionManager = permissionManager;
		myRequestCode = requestCode;
	}

	public void setMessage(String value) {
		myMessage = value;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isGranted() {
		return myIsGranted;
	}

	/**
	 * The background location permission from Android 10, the location permission before.
	 */
	public static String[] getPermissions() {
		if (Build.VERSION.SDK_INT >= 29) {
			return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
		}
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
	}

	public void start() {
		Context context = myPermissionManager.getFragment().requireContext();
		if (hasPermissions(context)) {
			finish(true);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (myMessage != null) {
			builder.setMessage(myMessage);
		}
		// Back or an outside tap can't close the dialog without a button, which would otherwise
		// leave onFinish never dispatched.
		builder.setCancelable(false);
		builder.setPositiveButton(Platform.translate("Allow"), (dialog, which) -> requestPermissions());
		addNegativeButton(builder);
		myDialog = builder.show();
	}

	protected void addNegativeButton(AlertDialog.Builder builder) {
		builder.setNegativeButton(Platform.translate("Cancel"), (dialog, which) -> finish(false));
	}

	public void cancel() {
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
		finish(false);
	}

	private void requestPermissions() {
		// The dialog closes itself on a button press; dropping the reference keeps cancel() from
		// dismissing it again while the system request is open.
		myDialog = null;
		myPermissionManager.requestPermissions(myRequestCode, getPermissions(), new PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
				finish(isGranted(grantResults));
			}
		});
	}

	private static boolean hasPermissions(Context context) {
		for (String permission : getPermissions()) {
			// Every permission must be granted; for example on Android 10 and later, fine location
			// alone without background location still shows the dialog.
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	protected void finish(boolean granted) {
		// This guard makes the result final: a permission callback that arrives after cancel() is
		// ignored.
		if (myIsFinished) {
			return;
		}
		myIsFinished = true;
		myIsGranted = granted;
		onFinish.dispatch(new Event(Event.CHANGE));
	}
}
