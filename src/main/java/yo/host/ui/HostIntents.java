package yo.host.ui;

import android.content.Context;
import android.content.Intent;

public class HostIntents {
	/**
	 * Opens the app's main screen (its launcher activity); origin tells what opened it.
	 */
	public static Intent createIntent(Context context, int origin) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("origin", origin);
		return intent;
	}
}
