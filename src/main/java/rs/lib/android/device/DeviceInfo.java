/*
 * Static helpers that answer questions about the device, its screen and the installed app through
 * a given Context, and open system settings screens. Permission state joins the platform check
 * with a private preferences file: setPermissionsAsked marks permissions once the user has
 * answered a request, and isPermissionDenied counts a permission as refused for good only when it
 * is not granted, was marked asked and the system offers no rationale. Navigation bar placement
 * and width come from the current configuration, the display rotation and the framework's dimen
 * resource.
 */
package rs.lib.android.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Facts about the device and the app installed on it.
 */
public class DeviceInfo {
	/**
	 * Return values of getNavigationBarPosition.
	 */
	public static final int NAVIGATION_BAR_BOTTOM = 0;
	public static final int NAVIGATION_BAR_LEFT = 1;
	public static final int NAVIGATION_BAR_RIGHT = 2;

	/**
	 * Background work (job scheduler) runs on every supported Android version.
	 */
	public static boolean supportsBackgroundDownload = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	private static Context ourContext;

	public static void setContext(Context context) {
		// Holds the application context rather than the one passed in, so an activity given here
		// is not the object kept; null clears it.
		ourContext = context == null ? null : context.getApplicationContext();
	}

	public static long getAvailableMemoryMb() {
		Runtime r = Runtime.getRuntime();
		// Free heap is the max heap minus the used part (total minus free), in whole MiB; for
		// example max 256, total 100 and free 20 MiB give 256 - 80 = 176.
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) / (1024 * 1024);
	}

	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 stands for a version code that could not be read.
			return -1;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Flags 0 ask for no extra data; a lookup that throws means the package is absent.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean canResolve(Context context, Intent intent) {
		return isIntentAvailable(context, intent);
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Denied, and the system will not ask the user again ("don't ask again" was checked). Before
	 * the first request the system gives no rationale either, so only an asked permission counts.
	 */
	public static boolean isPermissionDenied(Activity activity, String permission) {
		// Before any request the rationale is also false, so the asked flag keeps a never-asked
		// permission from counting as denied.
		return !hasPermission(activity, permission) && isPermissionAsked(activity, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	private static SharedPreferences getAskedPermissions(Context context) {
		// One boolean per permission name, true once the user has answered a request for it.
		return context.getSharedPreferences("asked_permissions", Context.MODE_PRIVATE);
	}

	private static boolean isPermissionAsked(Context context, String permission) {
		return getAskedPermissions(context).getBoolean(permission, false);
	}

	/**
	 * Called when the user answered a request for the permissions.
	 */
	public static void setPermissionsAsked(Context context, String[] permissions) {
		SharedPreferences.Editor editor = getAskedPermissions(context).edit();
		for (String permission : permissions) {
			editor.putBoolean(permission, true);
		}
		// apply writes in the background; an empty array commits no changes.
		editor.apply();
	}

	public static Intent createAppSettingsIntent(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" URI with this app's package name opens the settings page of this app.
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		return intent;
	}

	public static void openLocationSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Starting only a resolvable intent avoids ActivityNotFoundException; otherwise nothing
		// happens.
		if (isIntentAvailable(activity, intent)) {
			activity.startActivity(intent);
		}
	}

	public static boolean hasSdCard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * External app files when mounted, otherwise the internal files directory.
	 */
	public static File getStorageDir(Context context) {
		File dir = getExternalFilesDir(context);
		// getExternalFilesDir returns null when external storage is not available, which selects
		// internal storage.
		return dir != null ? dir : context.getFilesDir();
	}

	public static File getExternalFilesDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static boolean isWatch(Context context) {
		// Masks out the type bits of uiMode before comparing them with the watch type.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;
	}

	public static double getScreenSizeInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		// Diagonal from width and height in inches; for example 1080 and 1920 px at 400 dpi give
		// 2.7 and 4.8, so sqrt(7.29 + 23.04) is about 5.51.
		return Math.sqrt(w * w + h * h);
	}

	/**
	 * Where the navigation bar is: NAVIGATION_BAR_BOTTOM, or in landscape on phones
	 * NAVIGATION_BAR_RIGHT / NAVIGATION_BAR_LEFT by the display rotation.
	 */
	public static int getNavigationBarPosition(Context context) {
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return NAVIGATION_BAR_BOTTOM;
		}
		// A smallest width of at least 600 dp keeps the bar at the bottom even in landscape.
		if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			return NAVIGATION_BAR_BOTTOM;
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		// Only ROTATION_270 puts the bar on the left; every other landscape rotation gives right.
		return rotation == Surface.ROTATION_270 ? NAVIGATION_BAR_LEFT : NAVIGATION_BAR_RIGHT;
	}

	public static int getNavigationBarWidth(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("navigation_bar_width", "dimen", "android");
		// getIdentifier returns 0 when the framework has no such dimen, and the width is then 0.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
