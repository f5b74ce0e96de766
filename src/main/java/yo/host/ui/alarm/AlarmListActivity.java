/*
 * Lists the alarms stored through the content resolver and lets the user add one or switch one on
 * or off. reload copies the stored alarms into myAlarms, the list the adapter reads, and then
 * tells the adapter to redraw. Adding inserts an alarm, schedules its next ring and reloads.
 * Toggling writes the alarm back and reschedules it without a reload, since the row already shows
 * the new switch state.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rs.lib.locale.Platform;

import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.Alarm;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;

/**
 * The user's alarms: each with its time and an on/off switch; new ones are added with a time
 * picker.
 */
public class AlarmListActivity extends BaseActivity {
	/**
	 * Shared with AlarmAdapter and handed out by getAlarms; refilled in place so the adapter keeps
	 * the same list.
	 */
	private final List<Alarm> myAlarms = new ArrayList<>();
	private AlarmAdapter myAdapter;

	public AlarmListActivity() {
		super(HostApp.getInstance());
	}

	public static void open(Activity activity) {
		activity.startActivity(new Intent(activity, AlarmListActivity.class));
	}

	public static void start(Activity activity) {
		open(activity);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Platform.translate("Alarm Clock"));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button add = new Button(this);
		add.setText(Platform.translate("Add"));
		add.setOnClickListener(v -> pickTime());
		root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(this);
		myAdapter = new AlarmAdapter();
		list.setAdapter(myAdapter);
		// Height 0 with weight 1 lets the list take all the height below the button.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		// Runs after the adapter is set so the first load is drawn.
		reload();
	}

	private void pickTime() {
		Calendar now = Calendar.getInstance();
		// Starts at the current time, in 12- or 24-hour style per the device setting.
		new TimePickerDialog(this, (view, hour, minute) -> addAlarm(hour, minute),
			now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
	}

	public Alarm addAlarm(int hour, int minute) {
		Alarm alarm = Alarm.addAlarm(getContentResolver(), new Alarm(hour, minute));
		// Scheduling needs the id that the insert returned, so it comes after Alarm.addAlarm.
		AlarmStateManager.scheduleNext(this, alarm.id, Calendar.getInstance());
		reload();
		return alarm;
	}

	public void setAlarmEnabled(Alarm alarm, boolean enabled) {
		// An unchanged state writes nothing and schedules nothing.
		if (alarm.enabled == enabled) return;
		alarm.enabled = enabled;
		Alarm.updateAlarm(getContentResolver(), alarm);
		AlarmStateManager.scheduleNext(this, alarm.id, Calendar.getInstance());
	}

	public List<Alarm> getAlarms() {
		return myAlarms;
	}

	private void reload() {
		myAlarms.clear();
		myAlarms.addAll(Alarm.getAlarms(getContentResolver(), null));
		// addAlarm is public and may run before doCreate has made the adapter.
		if (myAdapter != null) myAdapter.notifyDataSetChanged();
	}

	private class AlarmAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return myAlarms.size();
		}

		@Override
		public Object getItem(int position) {
			return myAlarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return myAlarms.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call; convertView is not reused.
			Context context = parent.getContext();
			Alarm alarm = myAlarms.get(position);
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView time = new TextView(context);
			time.setTextSize(24);
			// Today's date with the alarm's hour and minute; only the time part is formatted.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);
			time.setText(DateFormat.getTimeFormat(context).format(c.getTime()));
			row.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Switch enabled = new Switch(context);
			// The switch is checked before the listener is attached, so binding a row never calls
			// setAlarmEnabled.
			enabled.setChecked(alarm.enabled);
			enabled.setOnCheckedChangeListener((button, checked) -> setAlarmEnabled(alarm, checked));
			row.addView(enabled);
			return row;
		}
	}
}
