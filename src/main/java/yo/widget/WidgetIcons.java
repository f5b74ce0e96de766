package yo.widget;

import android.content.Context;

import rs.lib.RsSystemContext;

/**
 * Weather icon sets drawn in widgets and lists. An icon set is a run of drawables numbered from 00;
 * the offset is the resource id of icon 00, so offset + icon index is the icon's drawable.
 */
public class WidgetIcons {

    /**
     * "shape" and null (the style the lists and the location organizer pass) are the large colour
     * set; any other style the large plain set. 0 when the set is not in the app.
     */
    public static int getIconOffset(String style) {
        Context context = RsSystemContext.getInstance().getContext();
        String name = style == null || "shape".equals(style) ? "weather_icons_color_large_00" : "weather_icons_large_00";
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
