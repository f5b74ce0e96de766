package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The entry that notifications and alarms open: passes its intent, with action, data and extras,
 * on to MainActivity, which it brings to the front, and closes. MainActivity is named by its class
 * name, as AlarmService does, so the notifications and alarms that open it build without the main
 * screen.
 */
public class MainProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getIntent());
		intent.setClassName(this, "yo.activity.MainActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
