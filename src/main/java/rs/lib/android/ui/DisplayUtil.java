package rs.lib.android.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Conversions between dp and pixels by the display density, and the screen size.
 */
public class DisplayUtil {

	public static int dpToPx(Context context, int dp) {
		return Math.round(dpToPx(context, (float)dp));
	}

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int pxToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The full screen size in pixels, {width, height}, in the current orientation.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.getDefaultDisplay().getRealMetrics(metrics);
		}
		else {
			metrics = context.getResources().getDisplayMetrics();
		}
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}
}
