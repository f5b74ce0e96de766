/*
 * Serves the alarms and alarm instances tables as a ContentProvider, each under a whole-table URI
 * and a numeric item URI. Every call maps its URI through the matcher to a code, tableOf turns the
 * code into a table name, and appendId narrows item URIs to their _id. Writes call notifyChange on
 * the URI, and query registers its cursor for those notifications. DbHelper creates both tables
 * when "alarms.db" is first opened.
 */
package yo.alarm.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Alarms and their scheduled instances, kept in a private database. An alarm is the repeating
 * setting (time of day, enabled); an instance is its next concrete ring.
 */
public class AlarmProvider extends ContentProvider {
	public static final String AUTHORITY = "yo.app.alarms";
	public static final String ALARMS_TABLE = "alarms";
	public static final String INSTANCES_TABLE = "alarm_instances";

	/**
	 * Table codes are odd and item codes even; getType relies on that parity.
	 */
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final int INSTANCES = 3;
	private static final int INSTANCES_ID = 4;

	private static final UriMatcher ourMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		ourMatcher.addURI(AUTHORITY, ALARMS_TABLE, ALARMS);
		// "#" matches only a numeric last segment, so appendId can parse it.
		ourMatcher.addURI(AUTHORITY, ALARMS_TABLE + "/#", ALARMS_ID);
		ourMatcher.addURI(AUTHORITY, INSTANCES_TABLE, INSTANCES);
		ourMatcher.addURI(AUTHORITY, INSTANCES_TABLE + "/#", INSTANCES_ID);
	}

	private SQLiteOpenHelper myHelper;

	@Override
	public boolean onCreate() {
		// The database itself opens on the first getReadableDatabase or getWritableDatabase call.
		myHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = ourMatcher.match(uri);
		String where = appendId(match, uri, selection);
		Cursor c = myHelper.getReadableDatabase().query(tableOf(match), projection, where, selectionArgs, null, null, sortOrder);
		// The cursor's observers then hear of later notifyChange calls on this URI or below it, so
		// an insert notifying .../alarms/5 reaches a cursor of .../alarms.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// .../alarms/3 matches code 2, even, giving "vnd.android.cursor.item/alarms";
		// .../alarm_instances matches 3, odd, giving a dir type.
		return "vnd.android.cursor." + (ourMatcher.match(uri) % 2 == 0 ? "item" : "dir") + "/" + tableOf(ourMatcher.match(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = ourMatcher.match(uri);
		// Item URIs are refused, since the new row's id comes from the database.
		if (match != ALARMS && match != INSTANCES) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = myHelper.getWritableDatabase().insert(tableOf(match), null, values);
		// SQLiteDatabase.insert returns -1 on failure; the provider then returns null and notifies
		// nobody.
		if (id < 0) {
			return null;
		}
		// A new id of 7 on .../alarms gives .../alarms/7, which the model classes read back with
		// parseId.
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = ourMatcher.match(uri);
		int n = myHelper.getWritableDatabase().delete(tableOf(match), appendId(match, uri, selection), selectionArgs);
		// Notifies even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = ourMatcher.match(uri);
		// The count returned is what updateAlarm and updateInstance compare with 1.
		int n = myHelper.getWritableDatabase().update(tableOf(match), values, appendId(match, uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	private static String tableOf(int match) {
		switch (match) {
			case ALARMS:
			case ALARMS_ID:
				return ALARMS_TABLE;
			case INSTANCES:
			case INSTANCES_ID:
				return INSTANCES_TABLE;
		}
		// Reached for URIs the matcher rejected, so every operation fails fast on an unknown URI.
		throw new IllegalArgumentException("Unknown uri, match=" + match);
	}

	private static String appendId(int match, Uri uri, String selection) {
		if (match != ALARMS_ID && match != INSTANCES_ID) {
			return selection;
		}
		String where = "_id=" + ContentUris.parseId(uri);
		// The brackets keep an OR in the caller's selection inside the id filter: id 4 with "a=1
		// OR b=2" gives "_id=4 AND (a=1 OR b=2)".
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// Schema version 1; a null factory gives default cursors.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ALARMS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "hour INTEGER NOT NULL, minutes INTEGER NOT NULL, enabled INTEGER NOT NULL, label TEXT)");
			db.execSQL("CREATE TABLE " + INSTANCES_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "year INTEGER NOT NULL, month INTEGER NOT NULL, day INTEGER NOT NULL, hour INTEGER NOT NULL, "
				+ "minutes INTEGER NOT NULL, alarm_id INTEGER REFERENCES " + ALARMS_TABLE + "(_id) ON UPDATE CASCADE ON DELETE CASCADE, "
				+ "alarm_state INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
