package yo.activity.subscription;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The active subscription, as the billing flow reports it, and the store page that manages it.
 */
public class ActivityHelper {
	private static SubscriptionInfo ourSubscriptionInfo;

	/**
	 * Null when the store reports no active subscription.
	 */
	public static SubscriptionInfo getSubscriptionInfo() {
		return ourSubscriptionInfo;
	}

	public static void setSubscriptionInfo(SubscriptionInfo info) {
		ourSubscriptionInfo = info;
	}

	public static Intent getSubscriptionSettingsIntent(Activity activity) {
		Uri.Builder builder = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
		if (ourSubscriptionInfo != null) {
			builder.appendQueryParameter("sku", ourSubscriptionInfo.sku);
			builder.appendQueryParameter("package", activity.getPackageName());
		}
		return new Intent(Intent.ACTION_VIEW, builder.build());
	}
}
