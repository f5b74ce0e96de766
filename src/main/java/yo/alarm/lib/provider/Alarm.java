/*
 * Reads and writes daily alarm rows through a ContentResolver against the provider's alarms table,
 * and turns an alarm into its next concrete AlarmInstance. The static methods map rows to objects
 * with read and objects to rows with toValues. An id of -1 marks an alarm not yet stored, and
 * addAlarm fills it in from the URI the insert returns.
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
 * A daily alarm: the time of day it rings at and whether it is on.
 */
public class Alarm {
	public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/" + AlarmProvider.ALARMS_TABLE);
	/**
	 * read takes columns by index 0 to 4, so this order and read must change together.
	 */
	private static final String[] COLUMNS = {"_id", "hour", "minutes", "enabled", "label"};

	/**
	 * While -1, toValues leaves _id out and the database assigns one on insert.
	 */
	public long id = -1;
	public int hour;
	public int minutes;
	public boolean enabled;
	public String label;

	public Alarm() {
	}

	/**
	 * Alarms made here start enabled; the empty constructor, used by read, leaves enabled false
	 * until the row sets it.
	 */
	public Alarm(int hour, int minutes) {
		this.hour = hour;
		this.minutes = minutes;
		this.enabled = true;
	}

	public static Uri getContentUri(long alarmId) {
		return ContentUris.withAppendedId(CONTENT_URI, alarmId);
	}

	/**
	 * Null when no row has that id; try-with-resources closes the cursor on every path.
	 */
	public static Alarm getAlarm(ContentResolver cr, long alarmId) {
		try (Cursor c = cr.query(getContentUri(alarmId), COLUMNS, null, null, null)) {
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			return read(c);
		}
	}

	/**
	 * The selection is raw SQL passed through, and null selects every row; rows come back ordered
	 * by time of day.
	 */
	public static List<Alarm> getAlarms(ContentResolver cr, String selection) {
		List<Alarm> result = new ArrayList<>();
		try (Cursor c = cr.query(CONTENT_URI, COLUMNS, selection, null, "hour, minutes")) {
			while (c != null && c.moveToNext()) {
				result.add(read(c));
			}
		}
		return result;
	}

	public static Alarm addAlarm(ContentResolver cr, Alarm alarm) {
		Uri uri = cr.insert(CONTENT_URI, alarm.toValues());
		alarm.id = ContentUris.parseId(uri);
		return alarm;
	}

	/**
	 * True only when exactly one row changed, so alarm.id must be that of a stored row.
	 */
	public static boolean updateAlarm(ContentResolver cr, Alarm alarm) {
		return cr.update(getContentUri(alarm.id), alarm.toValues(), null, null) == 1;
	}

	public static boolean deleteAlarm(ContentResolver cr, long alarmId) {
		return cr.delete(getContentUri(alarmId), null, null) == 1;
	}

	/**
	 * The first ring of this alarm strictly after the given time.
	 */
	public AlarmInstance createInstanceAfter(Calendar time) {
		// Cloned so the caller's calendar stays unchanged.
		Calendar next = (Calendar) time.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// For a 7:00 alarm, a time of exactly 7:00:00.000 is not strictly before it, so the ring
		// moves to the next day; at 6:59 it stays today.
		if (!next.after(time)) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		AlarmInstance instance = new AlarmInstance(next);
		// Links the instance back to this alarm; it stays -1 if this alarm was never stored.
		instance.alarmId = id;
		return instance;
	}

	private ContentValues toValues() {
		ContentValues v = new ContentValues();
		if (id != -1) v.put("_id", id);
		v.put("hour", hour);
		v.put("minutes", minutes);
		// Stored as 1 or 0; read treats only 1 as enabled.
		v.put("enabled", enabled ? 1 : 0);
		v.put("label", label);
		return v;
	}

	private static Alarm read(Cursor c) {
		Alarm a = new Alarm();
		a.id = c.getLong(0);
		a.hour = c.getInt(1);
		a.minutes = c.getInt(2);
		a.enabled = c.getInt(3) == 1;
		a.label = c.getString(4);
		return a;
	}

	@Override
	public String toString() {
		return "Alarm{id=" + id + ", " + hour + ":" + minutes + ", enabled=" + enabled + "}";
	}
}
