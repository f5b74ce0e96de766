/*
 * Converts dp to whole pixels through DisplayUtil's rounding conversion.
 */
package rs.lib.android.util;

import android.content.Context;

import rs.lib.android.ui.DisplayUtil;

public class UnitUtils {
	public static int dpToPx(Context context, int dp) {
		return DisplayUtil.dpToPx(context, dp);
	}
}
