/*
 * Builds intents that open the app through its proxy activity and reuse an instance already on top
 * instead of stacking a new one; the alarm variant adds location id, date and time extras.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class AlarmIntents {
	public static Intent createAlarmIntent(Context context, String id, String date, String time) {
		Intent I = createMainIntent(context);
		I.putExtra("locationId", id);
		I.putExtra("date", date);
		I.putExtra("time", time);
		return I;
	}
	
	public static Intent createMainIntent(Context context) {	
		Intent I = new Intent(context, MainProxyActivity.class);
		I.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return I;
	}
}
