package yo.host.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to buy the full version: the store page of the app. source tells which feature
 * led there (3 is the radar).
 */
public class PurchaseLauncher {

    public static void launch(Activity activity, int source) {
        if (activity == null) return;
        String query = "id=" + activity.getPackageName() + "&referrer=utm_source%3Dfeature_" + source;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            // no store app: its web page
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }
}
