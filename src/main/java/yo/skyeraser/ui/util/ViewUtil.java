package yo.skyeraser.ui.util;

import android.view.View;

public class ViewUtil {

    /**
     * Takes the view out of the layout, stopping any animation of it.
     */
    public static void hide(View view) {
        if (view == null) return;
        view.clearAnimation();
        view.animate().cancel();
        view.setVisibility(View.GONE);
    }
}
