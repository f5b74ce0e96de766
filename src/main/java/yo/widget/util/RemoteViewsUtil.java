/*
 * Sets a remote view's background colour through the reflective setInt call.
 */
package yo.widget.util;

import android.widget.RemoteViews;

public class RemoteViewsUtil {
	public static void setBackgroundColor(RemoteViews rv, int viewId, int color) {
		rv.setInt(viewId, "setBackgroundColor", color);
	}
}
