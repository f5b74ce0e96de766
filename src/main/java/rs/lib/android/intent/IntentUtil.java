package rs.lib.android.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rs.lib.Logger;
import rs.lib.RsSystemContext;

public class IntentUtil {
	/**
	 * Opens url in the browser (or the app that handles it), from the application context.
	 */
	public static void openUrl(String url) {
		Context context = RsSystemContext.getInstance().getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Logger.logSevere("IntentUtil.openUrl(), no activity for url=" + url);
		}
	}
}
