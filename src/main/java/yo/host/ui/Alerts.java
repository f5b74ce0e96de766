package yo.host.ui;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import rs.lib.locale.Platform;

/**
 * Dialogs that stop the app: the screen is closed when they are.
 */
public class Alerts {

	/**
	 * The other edition of the app is installed beside this one.
	 */
	public static void showAppConflict(FragmentActivity activity) {
		String message = Platform.translate("Another edition of the app is installed.") + "\n"
				+ Platform.translate("Please remove one of them.");
		showAndFinish(activity, Platform.translate("Error"), message);
	}

	/**
	 * The app can't go on; the detail names what failed (a native library, a resource, a load).
	 */
	public static void showFatalError(FragmentActivity activity, String detail) {
		String message = Platform.translate("The app cannot be launched.");
		if (detail != null) {
			message += "\n\n" + detail;
		}
		showAndFinish(activity, Platform.translate("Error"), message);
	}

	private static void showAndFinish(FragmentActivity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(Platform.translate("OK"), (dialog, which) -> activity.finish());
		builder.show();
	}
}
