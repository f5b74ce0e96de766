package yo.radar.log;

import android.content.Context;

import rs.lib.android.ui.DisplayUtil;

/**
 * Log tags of the radar screen and the sizes of the tile placeholder icon, which depend on the
 * display density and are set by init.
 */
public class LogConfig {
   public static final String TAG_PREFIX = "radar";
   public static final String TAG = TAG_PREFIX;

   /**
    * Placeholder icon size and inner padding in pixels, a quarter of a tile.
    */
   public static int iconSize = 64;
   public static int iconPadding = 12;

   public static void init(Context context) {
      iconSize = DisplayUtil.dpToPx(context, 32);
      iconPadding = DisplayUtil.dpToPx(context, 6);
   }
}
