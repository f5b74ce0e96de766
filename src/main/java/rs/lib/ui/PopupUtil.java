/*
 * Sets a popup's elevation, converting dp to pixels with the system display density.
 */
package rs.lib.ui;

import android.content.res.Resources;
import android.widget.PopupWindow;

public class PopupUtil {
	/**
	 * Elevation in dp.
	 */
	public static void setElevation(PopupWindow popup, float dp) {
		popup.setElevation(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
