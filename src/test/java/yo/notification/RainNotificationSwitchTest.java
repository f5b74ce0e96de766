/*
 * Checks that the rain switch in the notification settings stops and restarts the scheduled rain
 * check. Making a place home schedules an alarm aimed at RainCheckAlarmReceiver. Turning the
 * switch off must clear both the feature flag and that alarm, and turning it on again must
 * schedule the alarm once more. After each click the main looper is idled so the options listener
 * has run before the alarms are read.
 */
package yo.notification;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rain notification's switch in the notification settings (its own JVM: the rain controller
 * keeps its options listener for the process's life).
 */
@RunWith(RobolectricTestRunner.class)
public class RainNotificationSwitchTest {
	@Test
	public void theRainSwitchStopsTheMorningRainCheckAndStartsItAgain() throws Exception {
		ModelTestSupport.setUp();
		Context context = RuntimeEnvironment.getApplication();
		// a fixed home, as the first location found makes it
		LocationManager locationManager = HostApp.geti().getModel().getLocationManager();
		locationManager.selectHomeLocation(ModelTestSupport.putLocation("2643743"));
		locationManager.apply();
		// Idling lets the app react to the new home and schedule its rain check alarm, which the
		// next assertion relies on.
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		assertTrue(hasRainCheck(alarms));
		NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		SwitchPreferenceCompat rain = ((PreferenceFragmentCompat) settings.getFragment()).findPreference("rain_notification");
		// The switch starts checked, so the first click turns it off and the second turns it back
		// on.
		assertTrue(rain.isChecked());
		rain.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the stored flag and the alarm must be off; the assertion fails if either remains.
		assertFalse(WidgetFeatures.isRainNotificationEnabled() || hasRainCheck(alarms));
		rain.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hasRainCheck(alarms));
	}

	private boolean hasRainCheck(AlarmManager alarms) {
		// Alarms set without a PendingIntent are skipped; the rest match on the component class of
		// the intent saved in their PendingIntent.
		return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null && RainCheckAlarmReceiver.class.getName().equals(
				shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
	}
}
