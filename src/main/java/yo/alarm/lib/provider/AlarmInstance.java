/*
 * Reads and writes rows of the alarm instances table through a ContentResolver, one row per
 * concrete ring. The ring time is kept as separate fields down to the minute, with month
 * zero-based as in Calendar.MONTH, and getAlarmTime and setAlarmTime convert between those fields
 * and a Calendar in the device's default time zone. alarmId links the instance to its alarm row
 * and alarmState holds one of the state codes.
 */
package yo.alarm.lib.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One scheduled ring of an alarm, read from the alarm instances table.
 */
public class AlarmInstance {
	public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/" + AlarmProvider.INSTANCES_TABLE);

	/**
	 * Codes stored in alarm_state; new instances start silent.
	 */
	public static final int SILENT_STATE = 0;
	public static final int SNOOZE_STATE = 4;
	public static final int FIRED_STATE = 5;
	public static final int MISSED_STATE = 6;
	public static final int DISMISSED_STATE = 7;

	/**
	 * read takes columns by index, so this order and read must change together.
	 */
	private static final String[] COLUMNS = {"_id", "year", "month", "day", "hour", "minutes", "alarm_id", "alarm_state"};

	public long id = -1;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minutes;
	public long alarmId = -1;
	public int alarmState = SILENT_STATE;

	public AlarmInstance() {
	}

	/**
	 * Copies the time only down to the minute; seconds are dropped.
	 */
	public AlarmInstance(Calendar time) {
		setAlarmTime(time);
	}

	public static Uri getContentUri(long instanceId) {
		return ContentUris.withAppendedId(CONTENT_URI, instanceId);
	}

	/**
	 * Takes the trailing number of the URI, so .../alarm_instances/12 gives 12.
	 */
	public static long getId(Uri contentUri) {
		return ContentUris.parseId(contentUri);
	}

	/**
	 * Null when no row has that id; the cursor is closed on every path.
	 */
	public static AlarmInstance getInstance(ContentResolver cr, long instanceId) {
		try (Cursor c = cr.query(getContentUri(instanceId), COLUMNS, null, null, null)) {
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			return read(c);
		}
	}

	public static List<AlarmInstance> getInstances(ContentResolver cr, String selection) {
		List<AlarmInstance> result = new ArrayList<>();
		try (Cursor c = cr.query(CONTENT_URI, COLUMNS, selection, null, null)) {
			while (c != null && c.moveToNext()) {
				result.add(read(c));
			}
		}
		return result;
	}

	public static List<AlarmInstance> getInstancesByAlarmId(ContentResolver cr, long alarmId) {
		// The id is written straight into the selection, so alarmId 3 gives "alarm_id=3".
		return getInstances(cr, "alarm_id=" + alarmId);
	}

	public static AlarmInstance addInstance(ContentResolver cr, AlarmInstance instance) {
		Uri uri = cr.insert(CONTENT_URI, instance.toValues());
		instance.id = ContentUris.parseId(uri);
		return instance;
	}

	public static boolean updateInstance(ContentResolver cr, AlarmInstance instance) {
		return cr.update(getContentUri(instance.id), instance.toValues(), null, null) == 1;
	}

	public static boolean deleteInstance(ContentResolver cr, long instanceId) {
		return cr.delete(getContentUri(instanceId), null, null) == 1;
	}

	public Calendar getAlarmTime() {
		// Starts from now, then every field that matters is overwritten below.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, minutes, 0);
		// The six-argument set leaves milliseconds as they were in now; clearing them makes two
		// reads of the same instance give equal times.
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public void setAlarmTime(Calendar c) {
		year = c.get(Calendar.YEAR);
		// Zero-based, so January is stored as 0.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
	}

	private ContentValues toValues() {
		ContentValues v = new ContentValues();
		// Same rule as for alarms: a -1 id is left out so the database assigns one.
		if (id != -1) v.put("_id", id);
		v.put("year", year);
		v.put("month", month);
		v.put("day", day);
		v.put("hour", hour);
		v.put("minutes", minutes);
		v.put("alarm_id", alarmId);
		v.put("alarm_state", alarmState);
		return v;
	}

	private static AlarmInstance read(Cursor c) {
		AlarmInstance a = new AlarmInstance();
		a.id = c.getLong(0);
		a.year = c.getInt(1);
		a.month = c.getInt(2);
		a.day = c.getInt(3);
		a.hour = c.getInt(4);
		a.minutes = c.getInt(5);
		a.alarmId = c.getLong(6);
		a.alarmState = c.getInt(7);
		return a;
	}

	@Override
	public String toString() {
		// Month shown one-based for reading, so a stored 0 prints as 1.
		return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", " + year + "-" + (month + 1) + "-" + day
			+ " " + hour + ":" + minutes + ", state=" + alarmState + "}";
	}
}
