package rs.lib.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtil {
	/**
	 * A mutated copy of the drawable tinted with the color resource, so other users of the
	 * drawable keep their look.
	 */
	public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
		Drawable d = ContextCompat.getDrawable(context, drawableId);
		if (d == null) return null;
		d = DrawableCompat.wrap(d).mutate();
		DrawableCompat.setTint(d, ContextCompat.getColor(context, colorId));
		return d;
	}
}
