package rs.lib.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a screen's content clear of the system bars and the display cutout when the window is
 * drawn edge to edge: the view gets their insets as extra padding.
 */
public class InsetsHelper {
	public static void apply(Activity activity, View view) {
		if (view == null) return;
		final int left = view.getPaddingLeft();
		final int top = view.getPaddingTop();
		final int right = view.getPaddingRight();
		final int bottom = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(left + insets.left, top + insets.top, right + insets.right, bottom + insets.bottom);
			return windowInsets;
		});
		ViewCompat.requestApplyInsets(view);
	}
}
