package yo.host.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a picture from the web into a view, showing a placeholder until it arrives or when it fails.
 */
public class ImageLoader {
    public static void loadInto(Context context, String url, int placeholderId, ImageView view) {
        view.setImageResource(placeholderId);
        if (context == null || url == null) return;
        Picasso.get().load(url).placeholder(placeholderId).error(placeholderId).into(view);
    }
}
