package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The side of a square landscape thumbnail: the screen's shorter side shared among as many
 * thumbnails as fit at least MIN_DP wide each, with a margin between them.
 */
public class ThumbnailSizeCalculator {
    public static final int MIN_DP = 96;
    public static final int MARGIN_DP = 8;

    public static int getThumbnailSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return computeSize(Math.min(metrics.widthPixels, metrics.heightPixels), metrics.density);
    }

    public static int computeSize(int screenPx, float density) {
        int margin = Math.round(MARGIN_DP * density);
        int min = Math.round(MIN_DP * density);
        int count = Math.max(1, (screenPx - margin) / (min + margin));
        return (screenPx - margin) / count - margin;
    }
}
