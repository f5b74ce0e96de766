/*
 * Reads the display size from the context's resources, in pixels or, for the width, in dp.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

	/**
	 * Width and height in pixels.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return new int[] { m.widthPixels, m.heightPixels };
	}

	/**
	 * Width in dp.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		// Pixels divided by density, rounded: 1080 px at density 2.625 gives 411 dp.
		return Math.round(m.widthPixels / m.density);
	}
}
