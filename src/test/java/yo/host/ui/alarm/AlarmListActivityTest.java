/*
 * Drives AlarmListActivity through its views. The add button opens a TimePickerDialog, and
 * confirming it adds an alarm that the activity lists and schedules with AlarmManager. The row's
 * switch then cancels that schedule and restores it.
 */
package yo.host.ui.alarm;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import yo.alarm.lib.provider.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

	@Test
	public void anAddedAlarmIsListedAndRingsOnlyWhileSwitchedOn() {
		AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		// The activity's layout root: its first child is the add button and its second the alarm
		// list.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

		root.getChildAt(0).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 07:15 in the dialog; clicking the positive button then stores it.
		picker.updateTime(7, 15);
		((Button) picker.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
		// Lets the work posted by the click run before the alarm list is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, activity.getAlarms().size());
		Alarm alarm = activity.getAlarms().get(0);
		assertEquals(7, alarm.hour);
		assertEquals(15, alarm.minutes);
		// The shadow AlarmManager holds the alarm set for the new entry.
		assertNotNull(alarms.peekNextScheduledAlarm());

		ListView list = (ListView) root.getChildAt(1);
		// A ListView creates its rows only in layout, so it is measured and laid out before its
		// first row is read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// The second child of the row is its on/off switch.
		Switch enabled = (Switch) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertTrue(enabled.isChecked());
		enabled.performClick();
		assertFalse(alarm.enabled);
		assertNull(alarms.peekNextScheduledAlarm());
		enabled.performClick();
		assertNotNull(alarms.peekNextScheduledAlarm());
	}
}
