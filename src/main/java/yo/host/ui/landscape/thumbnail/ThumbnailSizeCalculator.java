package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The side of a square landscape thumbnail in pixels: about three and a half cells across the
 * screen's shorter side, so a row shows that more follow, and never under 96 dp.
 */
public class ThumbnailSizeCalculator {
    private static final float CELLS_ACROSS = 3.5f;
    private static final int MIN_SIZE_DP = 96;

    public static int getThumbnailSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        int min = Math.round(MIN_SIZE_DP * metrics.density);
        return Math.max(min, Math.round(side / CELLS_ACROSS));
    }
}
